/*
 * Stand-in for Play Billing's product query (com.android.billingclient): the asked products, each
 * an id with a product type.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Keeps only product ids: setProductType is ignored here, while the library stores each product's
 * type.
 */
public final class QueryProductDetailsParams {
    final List<Product> products;
    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;
        public Builder setProductList(List<Product> list) { products = list; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id;
        private Product(String id) { this.id = id; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id;
            public Builder setProductId(String id) { this.id = id; return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(id); }
        }
    }
}
