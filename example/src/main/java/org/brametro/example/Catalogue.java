/*
 * Builds 75 items once at class load and serves them to both list controllers. filter keeps the
 * names that contain the filter text, ignoring case, and count reruns it. page filters, sorts that
 * fresh list and cuts a range, so the shared list is never reordered.
 */
package org.brametro.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.brametro.spring.tools.MultiPropertiesComparator;
import org.brametro.spring.tools.MultiPropertiesSortDefinition;

/** The example's data: 75 items in memory, and the provider methods both controllers call. */
public final class Catalogue {

    private static final String[] NAMES = {"Apple", "Banana", "Cherry", "Crème brûlée", "Date", "Fig", "Grape", "Kiwi"};

    private static final List<Item> ITEMS = new ArrayList<Item>();

    static {
        for (int i = 1; i <= 75; i++) {
            // For i = 8: NAMES[0] gives "Apple 08", 8*37 % 100 = 96 gives price 96.50, and 56 % 20
            // gives quantity 16.
            ITEMS.add(new Item(String.format("%s %02d", NAMES[i % NAMES.length], i), new BigDecimal(i * 37 % 100 + ".50"), i * 7 % 20));
        }
    }

    private Catalogue() {
    }

    static List<Item> filter(ItemFilter filter) {
        List<Item> items = new ArrayList<Item>();
        // A null text becomes blank, which every name contains, so a missing text keeps every
        // item.
        String text = filter.getText() == null ? "" : filter.getText().trim().toLowerCase(Locale.ROOT);
        for (Item item : ITEMS) {
            if (item.getName().toLowerCase(Locale.ROOT).contains(text)) {
                items.add(item);
            }
        }
        return items;
    }

    static int count(ItemFilter filter) {
        return filter(filter).size();
    }

    /** The filtered items, sorted, from offset (included) to bound (excluded). */
    static List<Item> page(ItemFilter filter, MultiPropertiesSortDefinition sort, int offset, int bound) {
        List<Item> items = filter(filter);
        MultiPropertiesComparator.sort(items, sort);
        // The offset must not exceed the filtered count, or subList throws; a bound past the end
        // is cut to the size.
        return items.subList(offset, Math.min(bound, items.size()));
    }
}
