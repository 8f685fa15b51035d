/*
 * Immutable value with a name, a price and a quantity; Catalogue creates every instance, and
 * filtering by name and the three sort properties read these getters.
 */
package org.brametro.example;

import java.math.BigDecimal;

/** One element of the example's list. */
public class Item {

    private final String name;
    private final BigDecimal price;
    private final int quantity;

    public Item(String name, BigDecimal price, int quantity) {
        this.name = name;
        this.price = price;
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }
}
