// Stand-in for the Buy SDK 3 GraphClient (not served): posts Storefront GraphQL queries
// to the shop's /api/graphql (answered here by stubs/storeserver) with OkHttp and reads the answers with Gson.
package com.shopify.buy3;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class GraphClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final String accessToken;
    private final OkHttpClient http;

    private GraphClient(Builder builder) {
        // Builds a plain http endpoint in this stub, while the real GraphClient always builds an
        // https one.
        url = "http://" + builder.shopDomain + "/api/graphql";
        accessToken = builder.accessToken;
        OkHttpClient.Builder http = builder.http.newBuilder();
        if (builder.cacheDir != null) {
            http.cache(new Cache(builder.cacheDir, builder.cacheSize));
        }
        this.http = http.build();
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public QueryGraphCall queryGraph(Storefront.QueryRootQuery query) {
        return new QueryGraphCall(this, query.toString());
    }

    GraphResponse<Storefront.QueryRoot> execute(String query) throws GraphError {
        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        Request request = new Request.Builder().url(url).header("X-Shopify-Storefront-Access-Token", String.valueOf(accessToken))
                .post(RequestBody.create(JSON, body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new GraphError("HTTP " + response.code() + ": " + text, null);
            }
            JsonObject answer = JsonParser.parseString(text).getAsJsonObject();
            // Any GraphQL errors list fails the whole call with a GraphError in this stub, unlike
            // the real SDK, which returns such errors inside the GraphResponse next to the data.
            if (answer.has("errors")) {
                throw new GraphError(answer.get("errors").toString(), null);
            }
            return new GraphResponse<>(Storefront.GSON.fromJson(answer.get("data"), Storefront.QueryRoot.class));
        } catch (IOException | RuntimeException e) {
            throw new GraphError(e.toString(), e);
        }
    }

    public static final class Builder {

        private String shopDomain;
        private String accessToken;
        private OkHttpClient http = new OkHttpClient();
        private File cacheDir;
        private long cacheSize;

        public Builder shopDomain(String shopDomain) {
            this.shopDomain = shopDomain;
            return this;
        }

        /** The Storefront API key. */
        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder httpClient(OkHttpClient http) {
            this.http = http;
            return this;
        }

        public Builder httpCache(File cacheDir, long cacheSize) {
            this.cacheDir = cacheDir;
            this.cacheSize = cacheSize;
            return this;
        }

        public GraphClient build() {
            return new GraphClient(this);
        }
    }
}
