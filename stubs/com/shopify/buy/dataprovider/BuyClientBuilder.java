// Stand-in for the Shopify Buy SDK v2 BuyClientBuilder (not served): collects the shop, keys and retry policy.
package com.shopify.buy.dataprovider;

import com.shopify.buy.model.CustomerToken;

public class BuyClientBuilder {

    String shopDomain;
    String apiKey;
    String appId;
    String applicationName;
    CustomerToken customerToken;
    int maxRetries;
    long retryDelayMs;
    float backoffMultiplier = 1f;

    public BuyClientBuilder shopDomain(String shopDomain) {
        this.shopDomain = shopDomain;
        return this;
    }

    public BuyClientBuilder apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public BuyClientBuilder appId(String appId) {
        this.appId = appId;
        return this;
    }

    public BuyClientBuilder applicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public BuyClientBuilder customerToken(CustomerToken customerToken) {
        this.customerToken = customerToken;
        return this;
    }

    /** A request that can't reach the shop is tried again up to maxRetries times, waiting longer each time. */
    public BuyClientBuilder networkRequestRetryPolicy(int maxRetries, long retryDelayMs, float backoffMultiplier) {
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
        this.backoffMultiplier = backoffMultiplier;
        return this;
    }

    public BuyClient build() {
        return new BuyClient(this);
    }
}
