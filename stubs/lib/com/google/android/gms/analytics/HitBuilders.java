// Stand-in for Google Analytics (com.google.android.gms.analytics): builds the hits the app makes and sends nothing.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hits: each gives the hit's parameters as a map.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();
        private int products = 0;

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            params.put("&cd" + index, dimension);
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            products++;
            params.putAll(product.build("&pr" + products));
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            params.putAll(action.build());
            return this;
        }

        public Map<String, String> build() {
            params.put("&t", "screenview");
            return new HashMap<String, String>(params);
        }
    }
}
