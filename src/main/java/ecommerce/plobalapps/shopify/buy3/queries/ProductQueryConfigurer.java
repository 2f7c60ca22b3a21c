package ecommerce.plobalapps.shopify.buy3.queries;

import com.shopify.buy3.Storefront;

/**
 * Selects the product fields requested by every fetcher, so a field dropped here is missing from
 * every mapped product.
 */
public class ProductQueryConfigurer implements Storefront.bw {

    @Override
    public void a(Storefront.bv query) {

        query
            .g()
            .b()
            .f()
                .a((Storefront.bv.b_2) args -> args.a(250),
                    (Storefront.al) imageConnection -> imageConnection.a(imageEdges -> imageEdges.a(image -> image.b().c().a())))
            .a(options ->
                options
                    .a()
                    .b()
            )
            .a()
            .e()
            .i()
            .c()
            .d()
            .h()
                .a((Storefront.bv.f) args -> args.a(250),
                    (Storefront.cb) variantConnection -> variantConnection.a(variantEdges -> variantEdges.a(variant ->
                        variant
                            .e()
                            .a()
                            .a((Storefront.cn) selectedOptions -> selectedOptions
                                .a()
                                .b()
                            )
                            .a((Storefront.bw) productQuery -> productQuery.g())
                            .c()
                            .b()
                            .d()
                            .f()
                            .g()
                            .a(args -> {}, image -> image
                                .b()
                                .a()
                                .c()
                            ))))
        ;
    }

}
