// Stand-in for Google Analytics (com.google.android.gms.analytics): builds the hits the app makes and sends nothing.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * A product of an e-commerce hit.
 */
public class Product {

    private final Map<String, String> values = new HashMap<String, String>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        values.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        values.put("qt", String.valueOf(quantity));
        return this;
    }

    /**
     * Its values as hit parameters under the given prefix.
     */
    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> e : values.entrySet()) params.put(prefix + e.getKey(), e.getValue());
        return params;
    }
}
