/*
 * Defines the product fields requested by all five fetchers, where it serves as the selection for
 * product nodes and edges; adding or removing a field here changes the responses that each of them
 * passes to ProductMapper.
 */
package ecommerce.plobalapps.shopify.buy3.queries;

import com.shopify.buy3.Storefront;

public class ProductQueryConfigurer implements Storefront.ProductQueryDefinition {

    @Override
    public void define(Storefront.ProductQuery query) {

        // Images and variants are each limited to the first 250, so a product with more gets only
        // those. Each variant also selects its parent product's title, and image(args -> {}) sets
        // no arguments.
        query
            .title()
            .description()
            .tags()
                .images(args -> args.first(250),
                    imageConnection -> imageConnection.edges(imageEdges -> imageEdges.node(image -> image.id().src().altText())))
            .options(options ->
                options
                    .name()
                    .values()
            )
            .createdAt()
            .publishedAt()
            .vendor()
            .handle()
            .onlineStoreUrl()
            .updatedAt()
                .variants(args -> args.first(250),
                    variantConnection -> variantConnection.edges(variantEdges -> variantEdges.node(variant ->
                        variant
                            .title()
                            .available()
                            .selectedOptions(selectedOptions -> selectedOptions
                                .name()
                                .value()
                            )
                            .product(productQuery -> productQuery.title())
                            .price()
                            .compareAtPrice()
                            .sku()
                            .weight()
                            .weightUnit()
                            .image(args -> {}, image -> image
                                .id()
                                .altText()
                                .src()
                            ))))
        ;
    }

}
