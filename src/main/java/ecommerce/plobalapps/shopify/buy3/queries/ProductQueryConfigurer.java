package ecommerce.plobalapps.shopify.buy3.queries;

import com.shopify.a.aa;

/**
 * Selects the product fields requested by every fetcher, so a field dropped here is missing from
 * every mapped product.
 */
public class ProductQueryConfigurer implements aa.bw {

    @Override
    public void a(aa.bv query) {

        query
            .g()
            .b()
            .f()
                .a((aa.bv.b_2) args -> args.a(250),
                    (aa.al) imageConnection -> imageConnection.a(imageEdges -> imageEdges.a(image -> image.b().c().a())))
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
                .a((aa.bv.f) args -> args.a(250),
                    (aa.cb) variantConnection -> variantConnection.a(variantEdges -> variantEdges.a(variant ->
                        variant
                            .e()
                            .a()
                            .a((aa.cn) selectedOptions -> selectedOptions
                                .a()
                                .b()
                            )
                            .a((aa.bw) productQuery -> productQuery.g())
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
