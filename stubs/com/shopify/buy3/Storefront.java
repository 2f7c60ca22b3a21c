// Stand-in for the Buy SDK 3 Storefront schema classes (not served; nested types obfuscated):
// the query builders the product fetchers chain, which write the GraphQL text of the query, and the
// response types whose getters ProductMapper reads, filled from the answer's JSON with Gson.
// Obfuscated names are the ones the project calls; types the project never names have readable names.
package com.shopify.buy3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.shopify.graphql.support.ID;

import java.math.BigDecimal;
import java.util.List;

public final class Storefront {

    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ID.class, (JsonDeserializer<ID>) (json, type, context) -> new ID(json.getAsString()))
            .registerTypeAdapter(au.class, (JsonDeserializer<au>) (json, type, context) -> context.deserialize(json,
                    "Collection".equals(json.getAsJsonObject().get("__typename").getAsString()) ? r.class : bj.class))
            .create();

    /** Writes GraphQL string literals. */
    private static final Gson LITERAL = new GsonBuilder().disableHtmlEscaping().create();

    private Storefront() {
    }

    /** query(definition): the root query. */
    public static cj a(QueryRootQueryDefinition definition) {
        cj query = new cj(new StringBuilder("query {"));
        definition.a(query);
        query.text.append(" }");
        return query;
    }

    // ---- Query builders: each selection appends its field, arguments and nested selections to the text

    abstract static class Query<Q extends Query<Q>> {
        final StringBuilder text;

        Query(StringBuilder text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        Q field(String name) {
            text.append(' ').append(name);
            return (Q) this;
        }

        Q nest(String field, Runnable selection) {
            Q self = field(field);
            text.append(" {");
            selection.run();
            text.append(" }");
            return self;
        }
    }

    /** Arguments of one field, written as (name:value,...); null values are left out. */
    abstract static class Arguments {
        private final StringBuilder text = new StringBuilder();

        void add(String name, Object value) {
            if (value != null) {
                text.append(text.length() == 0 ? "" : ",").append(name).append(':')
                        .append(value instanceof String ? LITERAL.toJson(value) : value);
            }
        }

        @Override
        public String toString() {
            return text.length() == 0 ? "" : "(" + text + ")";
        }
    }

    public interface QueryRootQueryDefinition {
        void a(cj query);
    }

    /** QueryRootQuery. */
    public static final class cj extends Query<cj> {
        cj(StringBuilder text) {
            super(text);
        }

        /** node(id). */
        public cj a(ID id, NodeQueryDefinition definition) {
            return nest("node(id:" + LITERAL.toJson(id.toString()) + ")", () -> definition.a(new NodeQuery(text)));
        }

        /** nodes(ids). */
        public cj a(List<ID> ids, NodeQueryDefinition definition) {
            StringBuilder list = new StringBuilder();
            for (ID id : ids) {
                list.append(list.length() == 0 ? "" : ",").append(LITERAL.toJson(id.toString()));
            }
            return nest("nodes(ids:[" + list + "])", () -> definition.a(new NodeQuery(text)));
        }

        /** shop. */
        public cj a(ShopQueryDefinition definition) {
            return nest("shop", () -> definition.a(new ShopQuery(text)));
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    public interface NodeQueryDefinition {
        void a(NodeQuery query);
    }

    public static final class NodeQuery extends Query<NodeQuery> {
        NodeQuery(StringBuilder text) {
            super(text);
            field("__typename").field("id");
        }

        /** onProduct. */
        public NodeQuery a(bw definition) {
            return nest("... on Product", () -> definition.a(new bv(text)));
        }

        /** onCollection. */
        public NodeQuery a(v definition) {
            return nest("... on Collection", () -> definition.a(new CollectionQuery(text)));
        }
    }

    public interface ShopQueryDefinition {
        void a(ShopQuery query);
    }

    public static final class ShopQuery extends Query<ShopQuery> {
        ShopQuery(StringBuilder text) {
            super(text);
        }

        /** products(arguments). */
        public ShopQuery a(ShopProductsArgumentsDefinition arguments, ProductConnectionQueryDefinition definition) {
            ShopProductsArguments args = new ShopProductsArguments();
            arguments.a(args);
            return nest("products" + args, () -> definition.a(new ProductConnectionQuery(text)));
        }
    }

    public interface ShopProductsArgumentsDefinition {
        void a(ShopProductsArguments arguments);
    }

    public static final class ShopProductsArguments extends Arguments {
        /** first. */
        public ShopProductsArguments a(Integer first) {
            add("first", first);
            return this;
        }

        /** after: the cursor of the last product already had. */
        public ShopProductsArguments a(String after) {
            add("after", after);
            return this;
        }

        /** query: the search text. */
        public ShopProductsArguments b(String query) {
            add("query", query);
            return this;
        }
    }

    /** CollectionQueryDefinition. */
    public interface v {
        void a(CollectionQuery query);
    }

    public static final class CollectionQuery extends Query<CollectionQuery> {
        CollectionQuery(StringBuilder text) {
            super(text);
        }

        /** products(arguments). */
        public CollectionQuery a(CollectionProductsArgumentsDefinition arguments, ProductConnectionQueryDefinition definition) {
            CollectionProductsArguments args = new CollectionProductsArguments();
            arguments.a(args);
            return nest("products" + args, () -> definition.a(new ProductConnectionQuery(text)));
        }

        /** description. */
        public CollectionQuery a() {
            return field("description");
        }

        /** handle. */
        public CollectionQuery b() {
            return field("handle");
        }

        /** title. */
        public CollectionQuery c() {
            return field("title");
        }
    }

    public interface CollectionProductsArgumentsDefinition {
        void a(CollectionProductsArguments arguments);
    }

    public static final class CollectionProductsArguments extends Arguments {
        /** first. */
        public CollectionProductsArguments a(Integer first) {
            add("first", first);
            return this;
        }

        /** after. */
        public CollectionProductsArguments a(String after) {
            add("after", after);
            return this;
        }

        /** sortKey. */
        public CollectionProductsArguments a(bk sortKey) {
            add("sortKey", sortKey);
            return this;
        }

        /** reverse. */
        public CollectionProductsArguments a(Boolean reverse) {
            add("reverse", reverse);
            return this;
        }
    }

    /** ProductCollectionSortKeys. */
    public enum bk {
        TITLE, PRICE, CREATED, BEST_SELLING, MANUAL
    }

    public interface ProductConnectionQueryDefinition {
        void a(ProductConnectionQuery query);
    }

    public static final class ProductConnectionQuery extends Query<ProductConnectionQuery> {
        ProductConnectionQuery(StringBuilder text) {
            super(text);
        }

        /** pageInfo. */
        public ProductConnectionQuery a(bg definition) {
            return nest("pageInfo", () -> definition.a(new PageInfoQuery(text)));
        }

        /** edges. */
        public ProductConnectionQuery a(bq definition) {
            return nest("edges", () -> definition.a(new ProductEdgeQuery(text)));
        }
    }

    /** PageInfoQueryDefinition. */
    public interface bg {
        void a(PageInfoQuery query);
    }

    public static final class PageInfoQuery extends Query<PageInfoQuery> {
        PageInfoQuery(StringBuilder text) {
            super(text);
        }

        /** hasNextPage. */
        public PageInfoQuery a() {
            return field("hasNextPage");
        }
    }

    /** ProductEdgeQueryDefinition. */
    public interface bq {
        void a(ProductEdgeQuery query);
    }

    public static final class ProductEdgeQuery extends Query<ProductEdgeQuery> {
        ProductEdgeQuery(StringBuilder text) {
            super(text);
        }

        /** cursor. */
        public ProductEdgeQuery a() {
            return field("cursor");
        }

        /** node. */
        public ProductEdgeQuery a(bw definition) {
            return nest("node", () -> definition.a(new bv(text)));
        }
    }

    /** ProductQueryDefinition. */
    public interface bw {
        void a(bv query);
    }

    /** ProductQuery; the id is always selected. */
    public static final class bv extends Query<bv> {
        bv(StringBuilder text) {
            super(text);
            field("id");
        }

        /** createdAt. */
        public bv a() {
            return field("createdAt");
        }

        /** description. */
        public bv b() {
            return field("description");
        }

        /** handle. */
        public bv c() {
            return field("handle");
        }

        /** onlineStoreUrl. */
        public bv d() {
            return field("onlineStoreUrl");
        }

        /** publishedAt. */
        public bv e() {
            return field("publishedAt");
        }

        /** tags. */
        public bv f() {
            return field("tags");
        }

        /** title. */
        public bv g() {
            return field("title");
        }

        /** updatedAt. */
        public bv h() {
            return field("updatedAt");
        }

        /** vendor. */
        public bv i() {
            return field("vendor");
        }

        /** images(arguments). */
        public bv a(b_2 arguments, al definition) {
            ImagesArguments args = new ImagesArguments();
            arguments.a(args);
            return nest("images" + args, () -> definition.a(new ImageConnectionQuery(text)));
        }

        /** options. */
        public bv a(ProductOptionQueryDefinition definition) {
            return nest("options", () -> definition.a(new ProductOptionQuery(text)));
        }

        /** variants(arguments). */
        public bv a(f arguments, cb definition) {
            VariantsArguments args = new VariantsArguments();
            arguments.a(args);
            return nest("variants" + args, () -> definition.a(new ProductVariantConnectionQuery(text)));
        }

        /** ImagesArgumentsDefinition. */
        public interface b_2 {
            void a(ImagesArguments arguments);
        }

        /** VariantsArgumentsDefinition. */
        public interface f {
            void a(VariantsArguments arguments);
        }
    }

    public static final class ImagesArguments extends Arguments {
        /** first. */
        public ImagesArguments a(Integer first) {
            add("first", first);
            return this;
        }
    }

    public static final class VariantsArguments extends Arguments {
        /** first. */
        public VariantsArguments a(Integer first) {
            add("first", first);
            return this;
        }
    }

    public interface ProductOptionQueryDefinition {
        void a(ProductOptionQuery query);
    }

    /** ProductOptionQuery; the id is always selected. */
    public static final class ProductOptionQuery extends Query<ProductOptionQuery> {
        ProductOptionQuery(StringBuilder text) {
            super(text);
            field("id");
        }

        /** name. */
        public ProductOptionQuery a() {
            return field("name");
        }

        /** values. */
        public ProductOptionQuery b() {
            return field("values");
        }
    }

    /** ImageConnectionQueryDefinition. */
    public interface al {
        void a(ImageConnectionQuery query);
    }

    public static final class ImageConnectionQuery extends Query<ImageConnectionQuery> {
        ImageConnectionQuery(StringBuilder text) {
            super(text);
        }

        /** edges. */
        public ImageConnectionQuery a(ImageEdgeQueryDefinition definition) {
            return nest("edges", () -> definition.a(new ImageEdgeQuery(text)));
        }
    }

    public interface ImageEdgeQueryDefinition {
        void a(ImageEdgeQuery query);
    }

    public static final class ImageEdgeQuery extends Query<ImageEdgeQuery> {
        ImageEdgeQuery(StringBuilder text) {
            super(text);
        }

        /** node. */
        public ImageEdgeQuery a(ImageQueryDefinition definition) {
            return nest("node", () -> definition.a(new ImageQuery(text)));
        }
    }

    public interface ImageQueryDefinition {
        void a(ImageQuery query);
    }

    public static final class ImageQuery extends Query<ImageQuery> {
        ImageQuery(StringBuilder text) {
            super(text);
        }

        /** altText. */
        public ImageQuery a() {
            return field("altText");
        }

        /** id. */
        public ImageQuery b() {
            return field("id");
        }

        /** src. */
        public ImageQuery c() {
            return field("src");
        }
    }

    /** ProductVariantConnectionQueryDefinition. */
    public interface cb {
        void a(ProductVariantConnectionQuery query);
    }

    public static final class ProductVariantConnectionQuery extends Query<ProductVariantConnectionQuery> {
        ProductVariantConnectionQuery(StringBuilder text) {
            super(text);
        }

        /** edges. */
        public ProductVariantConnectionQuery a(ProductVariantEdgeQueryDefinition definition) {
            return nest("edges", () -> definition.a(new ProductVariantEdgeQuery(text)));
        }
    }

    public interface ProductVariantEdgeQueryDefinition {
        void a(ProductVariantEdgeQuery query);
    }

    public static final class ProductVariantEdgeQuery extends Query<ProductVariantEdgeQuery> {
        ProductVariantEdgeQuery(StringBuilder text) {
            super(text);
        }

        /** node. */
        public ProductVariantEdgeQuery a(ProductVariantQueryDefinition definition) {
            return nest("node", () -> definition.a(new ProductVariantQuery(text)));
        }
    }

    public interface ProductVariantQueryDefinition {
        void a(ProductVariantQuery query);
    }

    /** ProductVariantQuery; the id is always selected. */
    public static final class ProductVariantQuery extends Query<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder text) {
            super(text);
            field("id");
        }

        /** available. */
        public ProductVariantQuery a() {
            return field("available");
        }

        /** compareAtPrice. */
        public ProductVariantQuery b() {
            return field("compareAtPrice");
        }

        /** price. */
        public ProductVariantQuery c() {
            return field("price");
        }

        /** sku. */
        public ProductVariantQuery d() {
            return field("sku");
        }

        /** title. */
        public ProductVariantQuery e() {
            return field("title");
        }

        /** weight. */
        public ProductVariantQuery f() {
            return field("weight");
        }

        /** weightUnit. */
        public ProductVariantQuery g() {
            return field("weightUnit");
        }

        /** selectedOptions. */
        public ProductVariantQuery a(cn definition) {
            return nest("selectedOptions", () -> definition.a(new SelectedOptionQuery(text)));
        }

        /** product. */
        public ProductVariantQuery a(bw definition) {
            return nest("product", () -> definition.a(new bv(text)));
        }

        /** image(arguments). */
        public ProductVariantQuery a(ImageArgumentsDefinition arguments, ImageQueryDefinition definition) {
            ImageArguments args = new ImageArguments();
            arguments.a(args);
            return nest("image" + args, () -> definition.a(new ImageQuery(text)));
        }
    }

    public interface ImageArgumentsDefinition {
        void a(ImageArguments arguments);
    }

    /** The image's size arguments; the app passes none. */
    public static final class ImageArguments extends Arguments {
    }

    /** SelectedOptionQueryDefinition. */
    public interface cn {
        void a(SelectedOptionQuery query);
    }

    public static final class SelectedOptionQuery extends Query<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder text) {
            super(text);
        }

        /** name. */
        public SelectedOptionQuery a() {
            return field("name");
        }

        /** value. */
        public SelectedOptionQuery b() {
            return field("value");
        }
    }

    // ---- Response types: fields named as in the answer's JSON

    /** QueryRoot. */
    public static final class ci {
        private au node;
        private List<au> nodes;
        private cp shop;

        /** node. */
        public au a() {
            return node;
        }

        /** nodes. */
        public List<au> b() {
            return nodes;
        }

        /** shop. */
        public cp c() {
            return shop;
        }
    }

    /** Node: a Product (bj) or a Collection (r). */
    public interface au {
    }

    /** Shop. */
    public static final class cp {
        private ProductConnection products;

        /** products. */
        public ProductConnection a() {
            return products;
        }
    }

    /** Collection. */
    public static final class r implements au {
        private ProductConnection products;

        /** products. */
        public ProductConnection a() {
            return products;
        }
    }

    public static final class ProductConnection {
        private List<bo> edges;
        private PageInfo pageInfo;

        /** edges. */
        public List<bo> a() {
            return edges;
        }

        /** pageInfo. */
        public PageInfo b() {
            return pageInfo;
        }
    }

    public static final class PageInfo {
        private Boolean hasNextPage;

        /** hasNextPage. */
        public Boolean a() {
            return hasNextPage;
        }
    }

    /** ProductEdge. */
    public static final class bo {
        private String cursor;
        private bj node;

        /** cursor. */
        public String a() {
            return cursor;
        }

        /** node. */
        public bj b() {
            return node;
        }
    }

    /** Product. */
    public static final class bj implements au {
        private String createdAt;
        private String description;
        private String handle;
        private ID id;
        private aj images;
        private String onlineStoreUrl;
        private List<bs> options;
        private String publishedAt;
        private List<String> tags;
        private String title;
        private String updatedAt;
        private bz variants;
        private String vendor;

        /** createdAt. */
        public String a() {
            return createdAt;
        }

        /** description. */
        public String b() {
            return description;
        }

        /** handle. */
        public String c() {
            return handle;
        }

        /** id. */
        public ID d() {
            return id;
        }

        /** images. */
        public aj e() {
            return images;
        }

        /** onlineStoreUrl. */
        public String f() {
            return onlineStoreUrl;
        }

        /** options. */
        public List<bs> g() {
            return options;
        }

        /** publishedAt. */
        public String h() {
            return publishedAt;
        }

        /** tags. */
        public List<String> i() {
            return tags;
        }

        /** title. */
        public String j() {
            return title;
        }

        /** updatedAt. */
        public String k() {
            return updatedAt;
        }

        /** variants. */
        public bz l() {
            return variants;
        }

        /** vendor. */
        public String m() {
            return vendor;
        }
    }

    /** ImageConnection. */
    public static final class aj {
        private List<am> edges;

        /** edges. */
        public List<am> a() {
            return edges;
        }
    }

    /** ImageEdge. */
    public static final class am {
        private ai node;

        /** node. */
        public ai a() {
            return node;
        }
    }

    /** Image. */
    public static final class ai {
        private ID id;
        private String src;

        /** id. */
        public ID a() {
            return id;
        }

        /** src. */
        public String b() {
            return src;
        }
    }

    /** ProductOption. */
    public static final class bs {
        private ID id;
        private String name;
        private List<String> values;

        /** id. */
        public ID a() {
            return id;
        }

        /** name. */
        public String b() {
            return name;
        }

        /** values. */
        public List<String> c() {
            return values;
        }
    }

    /** ProductVariantConnection. */
    public static final class bz {
        private List<cc> edges;

        /** edges. */
        public List<cc> a() {
            return edges;
        }
    }

    /** ProductVariantEdge. */
    public static final class cc {
        private by node;

        /** node. */
        public by a() {
            return node;
        }
    }

    /** ProductVariant. */
    public static final class by {
        private Boolean available;
        private BigDecimal compareAtPrice;
        private ID id;
        private ai image;
        private BigDecimal price;
        private bj product;
        private List<cl> selectedOptions;
        private String sku;
        private String title;
        private Double weight;
        private String weightUnit;

        /** available. */
        public Boolean a() {
            return available;
        }

        /** compareAtPrice. */
        public BigDecimal b() {
            return compareAtPrice;
        }

        /** id. */
        public ID c() {
            return id;
        }

        /** image. */
        public ai d() {
            return image;
        }

        /** price. */
        public BigDecimal e() {
            return price;
        }

        /** product. */
        public bj f() {
            return product;
        }

        /** selectedOptions. */
        public List<cl> g() {
            return selectedOptions;
        }

        /** sku. */
        public String h() {
            return sku;
        }

        /** title. */
        public String i() {
            return title;
        }

        /** weight. */
        public Double j() {
            return weight;
        }

        /** weightUnit. */
        public String k() {
            return weightUnit;
        }
    }

    /** SelectedOption. */
    public static final class cl {
        private String name;

        /** name. */
        public String a() {
            return name;
        }
    }
}
