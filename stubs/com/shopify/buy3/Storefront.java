// Stand-in for the Buy SDK 3 Storefront schema classes (not served): the query builders the product
// fetchers chain, which write the GraphQL text of the query, and the response types whose getters
// ProductMapper reads, filled from the answer's JSON with Gson.
package com.shopify.buy3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.shopify.graphql.support.ID;

import java.math.BigDecimal;
import java.util.List;

public final class Storefront {

    /**
     * Picks the Node type from __typename: Collection, or Product for any other value, whereas the
     * real Storefront gives an UnknownNode for types it does not know.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ID.class, (JsonDeserializer<ID>) (json, type, context) -> new ID(json.getAsString()))
            .registerTypeAdapter(Node.class, (JsonDeserializer<Node>) (json, type, context) -> context.deserialize(json,
                    "Collection".equals(json.getAsJsonObject().get("__typename").getAsString()) ? Collection.class : Product.class))
            .create();

    /** Writes GraphQL string literals. */
    private static final Gson LITERAL = new GsonBuilder().disableHtmlEscaping().create();

    private Storefront() {
    }

    /** The root query. */
    public static QueryRootQuery query(QueryRootQueryDefinition definition) {
        QueryRootQuery query = new QueryRootQuery(new StringBuilder("query {"));
        definition.define(query);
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
        void define(QueryRootQuery query);
    }

    public static final class QueryRootQuery extends Query<QueryRootQuery> {
        QueryRootQuery(StringBuilder text) {
            super(text);
        }

        public QueryRootQuery node(ID id, NodeQueryDefinition definition) {
            return nest("node(id:" + LITERAL.toJson(id.toString()) + ")", () -> definition.define(new NodeQuery(text)));
        }

        public QueryRootQuery nodes(List<ID> ids, NodeQueryDefinition definition) {
            StringBuilder list = new StringBuilder();
            for (ID id : ids) {
                list.append(list.length() == 0 ? "" : ",").append(LITERAL.toJson(id.toString()));
            }
            return nest("nodes(ids:[" + list + "])", () -> definition.define(new NodeQuery(text)));
        }

        public QueryRootQuery shop(ShopQueryDefinition definition) {
            return nest("shop", () -> definition.define(new ShopQuery(text)));
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    public interface NodeQueryDefinition {
        void define(NodeQuery query);
    }

    public static final class NodeQuery extends Query<NodeQuery> {
        NodeQuery(StringBuilder text) {
            super(text);
            field("__typename").field("id");
        }

        public NodeQuery onProduct(ProductQueryDefinition definition) {
            return nest("... on Product", () -> definition.define(new ProductQuery(text)));
        }

        public NodeQuery onCollection(CollectionQueryDefinition definition) {
            return nest("... on Collection", () -> definition.define(new CollectionQuery(text)));
        }
    }

    public interface ShopQueryDefinition {
        void define(ShopQuery query);
    }

    public static final class ShopQuery extends Query<ShopQuery> {
        ShopQuery(StringBuilder text) {
            super(text);
        }

        public ShopQuery products(ProductsArgumentsDefinition arguments, ProductConnectionQueryDefinition definition) {
            ProductsArguments args = new ProductsArguments();
            arguments.define(args);
            return nest("products" + args, () -> definition.define(new ProductConnectionQuery(text)));
        }

        public interface ProductsArgumentsDefinition {
            void define(ProductsArguments arguments);
        }

        public static final class ProductsArguments extends Arguments {
            public ProductsArguments first(Integer first) {
                add("first", first);
                return this;
            }

            /** The cursor of the last product already had. */
            public ProductsArguments after(String after) {
                add("after", after);
                return this;
            }

            /** The search text. */
            public ProductsArguments query(String query) {
                add("query", query);
                return this;
            }
        }
    }

    public interface CollectionQueryDefinition {
        void define(CollectionQuery query);
    }

    public static final class CollectionQuery extends Query<CollectionQuery> {
        CollectionQuery(StringBuilder text) {
            super(text);
        }

        public CollectionQuery products(ProductsArgumentsDefinition arguments, ProductConnectionQueryDefinition definition) {
            ProductsArguments args = new ProductsArguments();
            arguments.define(args);
            return nest("products" + args, () -> definition.define(new ProductConnectionQuery(text)));
        }

        public CollectionQuery description() {
            return field("description");
        }

        public CollectionQuery handle() {
            return field("handle");
        }

        public CollectionQuery title() {
            return field("title");
        }

        public interface ProductsArgumentsDefinition {
            void define(ProductsArguments arguments);
        }

        public static final class ProductsArguments extends Arguments {
            public ProductsArguments first(Integer first) {
                add("first", first);
                return this;
            }

            public ProductsArguments after(String after) {
                add("after", after);
                return this;
            }

            public ProductsArguments sortKey(ProductCollectionSortKeys sortKey) {
                add("sortKey", sortKey);
                return this;
            }

            public ProductsArguments reverse(Boolean reverse) {
                add("reverse", reverse);
                return this;
            }
        }
    }

    public enum ProductCollectionSortKeys {
        TITLE, PRICE, CREATED, BEST_SELLING, MANUAL
    }

    public interface ProductConnectionQueryDefinition {
        void define(ProductConnectionQuery query);
    }

    public static final class ProductConnectionQuery extends Query<ProductConnectionQuery> {
        ProductConnectionQuery(StringBuilder text) {
            super(text);
        }

        public ProductConnectionQuery pageInfo(PageInfoQueryDefinition definition) {
            return nest("pageInfo", () -> definition.define(new PageInfoQuery(text)));
        }

        public ProductConnectionQuery edges(ProductEdgeQueryDefinition definition) {
            return nest("edges", () -> definition.define(new ProductEdgeQuery(text)));
        }
    }

    public interface PageInfoQueryDefinition {
        void define(PageInfoQuery query);
    }

    public static final class PageInfoQuery extends Query<PageInfoQuery> {
        PageInfoQuery(StringBuilder text) {
            super(text);
        }

        public PageInfoQuery hasNextPage() {
            return field("hasNextPage");
        }
    }

    public interface ProductEdgeQueryDefinition {
        void define(ProductEdgeQuery query);
    }

    public static final class ProductEdgeQuery extends Query<ProductEdgeQuery> {
        ProductEdgeQuery(StringBuilder text) {
            super(text);
        }

        public ProductEdgeQuery cursor() {
            return field("cursor");
        }

        public ProductEdgeQuery node(ProductQueryDefinition definition) {
            return nest("node", () -> definition.define(new ProductQuery(text)));
        }
    }

    public interface ProductQueryDefinition {
        void define(ProductQuery query);
    }

    /** The id is always selected. */
    public static final class ProductQuery extends Query<ProductQuery> {
        ProductQuery(StringBuilder text) {
            super(text);
            field("id");
        }

        public ProductQuery createdAt() {
            return field("createdAt");
        }

        public ProductQuery description() {
            return field("description");
        }

        public ProductQuery handle() {
            return field("handle");
        }

        public ProductQuery onlineStoreUrl() {
            return field("onlineStoreUrl");
        }

        public ProductQuery publishedAt() {
            return field("publishedAt");
        }

        public ProductQuery tags() {
            return field("tags");
        }

        public ProductQuery title() {
            return field("title");
        }

        public ProductQuery updatedAt() {
            return field("updatedAt");
        }

        public ProductQuery vendor() {
            return field("vendor");
        }

        public ProductQuery images(ImagesArgumentsDefinition arguments, ImageConnectionQueryDefinition definition) {
            ImagesArguments args = new ImagesArguments();
            arguments.define(args);
            return nest("images" + args, () -> definition.define(new ImageConnectionQuery(text)));
        }

        public ProductQuery options(ProductOptionQueryDefinition definition) {
            return nest("options", () -> definition.define(new ProductOptionQuery(text)));
        }

        public ProductQuery variants(VariantsArgumentsDefinition arguments, ProductVariantConnectionQueryDefinition definition) {
            VariantsArguments args = new VariantsArguments();
            arguments.define(args);
            return nest("variants" + args, () -> definition.define(new ProductVariantConnectionQuery(text)));
        }

        public interface ImagesArgumentsDefinition {
            void define(ImagesArguments arguments);
        }

        public interface VariantsArgumentsDefinition {
            void define(VariantsArguments arguments);
        }

        public static final class ImagesArguments extends Arguments {
            public ImagesArguments first(Integer first) {
                add("first", first);
                return this;
            }
        }

        public static final class VariantsArguments extends Arguments {
            public VariantsArguments first(Integer first) {
                add("first", first);
                return this;
            }
        }
    }

    public interface ProductOptionQueryDefinition {
        void define(ProductOptionQuery query);
    }

    /** The id is always selected. */
    public static final class ProductOptionQuery extends Query<ProductOptionQuery> {
        ProductOptionQuery(StringBuilder text) {
            super(text);
            field("id");
        }

        public ProductOptionQuery name() {
            return field("name");
        }

        public ProductOptionQuery values() {
            return field("values");
        }
    }

    public interface ImageConnectionQueryDefinition {
        void define(ImageConnectionQuery query);
    }

    public static final class ImageConnectionQuery extends Query<ImageConnectionQuery> {
        ImageConnectionQuery(StringBuilder text) {
            super(text);
        }

        public ImageConnectionQuery edges(ImageEdgeQueryDefinition definition) {
            return nest("edges", () -> definition.define(new ImageEdgeQuery(text)));
        }
    }

    public interface ImageEdgeQueryDefinition {
        void define(ImageEdgeQuery query);
    }

    public static final class ImageEdgeQuery extends Query<ImageEdgeQuery> {
        ImageEdgeQuery(StringBuilder text) {
            super(text);
        }

        public ImageEdgeQuery node(ImageQueryDefinition definition) {
            return nest("node", () -> definition.define(new ImageQuery(text)));
        }
    }

    public interface ImageQueryDefinition {
        void define(ImageQuery query);
    }

    public static final class ImageQuery extends Query<ImageQuery> {
        ImageQuery(StringBuilder text) {
            super(text);
        }

        public ImageQuery altText() {
            return field("altText");
        }

        public ImageQuery id() {
            return field("id");
        }

        public ImageQuery src() {
            return field("src");
        }
    }

    public interface ProductVariantConnectionQueryDefinition {
        void define(ProductVariantConnectionQuery query);
    }

    public static final class ProductVariantConnectionQuery extends Query<ProductVariantConnectionQuery> {
        ProductVariantConnectionQuery(StringBuilder text) {
            super(text);
        }

        public ProductVariantConnectionQuery edges(ProductVariantEdgeQueryDefinition definition) {
            return nest("edges", () -> definition.define(new ProductVariantEdgeQuery(text)));
        }
    }

    public interface ProductVariantEdgeQueryDefinition {
        void define(ProductVariantEdgeQuery query);
    }

    public static final class ProductVariantEdgeQuery extends Query<ProductVariantEdgeQuery> {
        ProductVariantEdgeQuery(StringBuilder text) {
            super(text);
        }

        public ProductVariantEdgeQuery node(ProductVariantQueryDefinition definition) {
            return nest("node", () -> definition.define(new ProductVariantQuery(text)));
        }
    }

    public interface ProductVariantQueryDefinition {
        void define(ProductVariantQuery query);
    }

    /** The id is always selected. */
    public static final class ProductVariantQuery extends Query<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder text) {
            super(text);
            field("id");
        }

        public ProductVariantQuery available() {
            return field("available");
        }

        public ProductVariantQuery compareAtPrice() {
            return field("compareAtPrice");
        }

        public ProductVariantQuery price() {
            return field("price");
        }

        public ProductVariantQuery sku() {
            return field("sku");
        }

        public ProductVariantQuery title() {
            return field("title");
        }

        public ProductVariantQuery weight() {
            return field("weight");
        }

        public ProductVariantQuery weightUnit() {
            return field("weightUnit");
        }

        public ProductVariantQuery selectedOptions(SelectedOptionQueryDefinition definition) {
            return nest("selectedOptions", () -> definition.define(new SelectedOptionQuery(text)));
        }

        public ProductVariantQuery product(ProductQueryDefinition definition) {
            return nest("product", () -> definition.define(new ProductQuery(text)));
        }

        public ProductVariantQuery image(ImageArgumentsDefinition arguments, ImageQueryDefinition definition) {
            ImageArguments args = new ImageArguments();
            arguments.define(args);
            return nest("image" + args, () -> definition.define(new ImageQuery(text)));
        }

        public interface ImageArgumentsDefinition {
            void define(ImageArguments arguments);
        }

        /** The image's size arguments; the app passes none. */
        public static final class ImageArguments extends Arguments {
        }
    }

    public interface SelectedOptionQueryDefinition {
        void define(SelectedOptionQuery query);
    }

    public static final class SelectedOptionQuery extends Query<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder text) {
            super(text);
        }

        public SelectedOptionQuery name() {
            return field("name");
        }

        public SelectedOptionQuery value() {
            return field("value");
        }
    }

    // ---- Response types: fields named as in the answer's JSON

    public static final class QueryRoot {
        private Node node;
        private List<Node> nodes;
        private Shop shop;

        public Node getNode() {
            return node;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        public Shop getShop() {
            return shop;
        }
    }

    /** A Product or a Collection. */
    public interface Node {
    }

    public static final class Shop {
        private ProductConnection products;

        public ProductConnection getProducts() {
            return products;
        }
    }

    /**
     * Only products can be read back here; the real Collection also has getters for the
     * description, handle and title that CollectionQuery can select.
     */
    public static final class Collection implements Node {
        private ProductConnection products;

        public ProductConnection getProducts() {
            return products;
        }
    }

    public static final class ProductConnection {
        private List<ProductEdge> edges;
        private PageInfo pageInfo;

        public List<ProductEdge> getEdges() {
            return edges;
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }
    }

    public static final class PageInfo {
        private Boolean hasNextPage;

        public Boolean getHasNextPage() {
            return hasNextPage;
        }
    }

    public static final class ProductEdge {
        private String cursor;
        private Product node;

        public String getCursor() {
            return cursor;
        }

        public Product getNode() {
            return node;
        }
    }

    public static final class Product implements Node {
        /**
         * Dates stay raw strings in this stub, whereas the real Product getters for createdAt,
         * publishedAt and updatedAt return parsed DateTime values.
         */
        private String createdAt;
        private String description;
        private String handle;
        private ID id;
        private ImageConnection images;
        private String onlineStoreUrl;
        private List<ProductOption> options;
        private String publishedAt;
        private List<String> tags;
        private String title;
        private String updatedAt;
        private ProductVariantConnection variants;
        private String vendor;

        public String getCreatedAt() {
            return createdAt;
        }

        public String getDescription() {
            return description;
        }

        public String getHandle() {
            return handle;
        }

        public ID getId() {
            return id;
        }

        public ImageConnection getImages() {
            return images;
        }

        public String getOnlineStoreUrl() {
            return onlineStoreUrl;
        }

        public List<ProductOption> getOptions() {
            return options;
        }

        public String getPublishedAt() {
            return publishedAt;
        }

        public List<String> getTags() {
            return tags;
        }

        public String getTitle() {
            return title;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public ProductVariantConnection getVariants() {
            return variants;
        }

        public String getVendor() {
            return vendor;
        }
    }

    public static final class ImageConnection {
        private List<ImageEdge> edges;

        public List<ImageEdge> getEdges() {
            return edges;
        }
    }

    public static final class ImageEdge {
        private Image node;

        public Image getNode() {
            return node;
        }
    }

    /**
     * Only id and src can be read back; the real Image also has getAltText for the altText that
     * ImageQuery can select.
     */
    public static final class Image {
        private ID id;
        private String src;

        public ID getId() {
            return id;
        }

        public String getSrc() {
            return src;
        }
    }

    public static final class ProductOption {
        private ID id;
        private String name;
        private List<String> values;

        public ID getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<String> getValues() {
            return values;
        }
    }

    public static final class ProductVariantConnection {
        private List<ProductVariantEdge> edges;

        public List<ProductVariantEdge> getEdges() {
            return edges;
        }
    }

    public static final class ProductVariantEdge {
        private ProductVariant node;

        public ProductVariant getNode() {
            return node;
        }
    }

    public static final class ProductVariant {
        private Boolean available;
        private BigDecimal compareAtPrice;
        private ID id;
        private Image image;
        private BigDecimal price;
        private Product product;
        private List<SelectedOption> selectedOptions;
        private String sku;
        private String title;
        private Double weight;
        /**
         * A plain string here, where the real getWeightUnit returns the WeightUnit enum.
         */
        private String weightUnit;

        public Boolean getAvailable() {
            return available;
        }

        public BigDecimal getCompareAtPrice() {
            return compareAtPrice;
        }

        public ID getId() {
            return id;
        }

        public Image getImage() {
            return image;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public Product getProduct() {
            return product;
        }

        public List<SelectedOption> getSelectedOptions() {
            return selectedOptions;
        }

        public String getSku() {
            return sku;
        }

        public String getTitle() {
            return title;
        }

        public Double getWeight() {
            return weight;
        }

        public String getWeightUnit() {
            return weightUnit;
        }
    }

    /**
     * Only the name can be read back here; the real SelectedOption also has getValue for the value
     * that SelectedOptionQuery can select.
     */
    public static final class SelectedOption {
        private String name;

        public String getName() {
            return name;
        }
    }
}
