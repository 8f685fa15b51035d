/*
 * Checks that BeanComparator walks two objects' properties and reports each differing path with
 * both values, across nested beans, lists, sets, maps, arrays and BigDecimal. It also checks that
 * its options drop trailing-zero and class differences.
 */
package org.brametro.spring.beancomparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class BeanComparatorTest {

    public static class Address {
        private final String zip;

        Address(String zip) {
            this.zip = zip;
        }

        public String getZip() {
            return zip;
        }
    }

    /**
     * Same properties as Address but a different class, so that a class difference is the only
     * one.
     */
    public static class OtherAddress extends Address {
        OtherAddress(String zip) {
            super(zip);
        }
    }

    public static class Person {
        private final Address address;
        private final List<String> tags;
        private final Set<String> roles;
        private final Map<String, Integer> scores = new TreeMap<String, Integer>();
        private final int[] codes;
        private final BigDecimal amount;

        /**
         * scores takes key and value pairs, for example "k", 1, "m", 3; codes always starts with
         * 1, so only its second element can differ.
         */
        Person(String zip, List<String> tags, String role, int code, String amount, Object... scores) {
            this.address = new Address(zip);
            this.tags = tags;
            this.roles = Collections.singleton(role);
            this.codes = new int[] {1, code};
            this.amount = new BigDecimal(amount);
            for (int i = 0; i < scores.length; i += 2) {
                this.scores.put((String) scores[i], (Integer) scores[i + 1]);
            }
        }

        public Address getAddress() {
            return address;
        }

        public List<String> getTags() {
            return tags;
        }

        public Set<String> getRoles() {
            return roles;
        }

        public Map<String, Integer> getScores() {
            return scores;
        }

        public int[] getCodes() {
            return codes;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }

    @Test
    void listsChangedPropertyPaths() {
        Person left = new Person("1", Arrays.asList("a", "b", "c"), "r1", 2, "1.0", "k", 1);
        Person right = new Person("2", Arrays.asList("a", "x"), "r2", 3, "1.00", "k", 2, "m", 3);
        // roles holds different singletons, which yields two changes, one with each side null.
        // tags differ at index 1, and the left has an extra element at index 2.
        assertEquals(Arrays.asList("address.zip left: 1, right: 2", "amount left: 1.0, right: 1.00",
                "codes left: [1, 2], right: [1, 3]", "roles left: r1, right: null", "roles left: null, right: r2",
                "scores[k] left: 1, right: 2", "scores[m] left: null, right: 3",
                "tags[1] left: b, right: x", "tags[2] left: c, right: null"), strings(new BeanComparator().compare(left, right)));
        // Ignoring trailing zeroes removes only the 1.0 versus 1.00 amount change, leaving 8 of
        // the 9.
        assertEquals(8, new BeanComparator().ignoreTrailingZeroes().compare(left, right).size());
    }

    @Test
    void classDifferences() {
        // A class difference is reported once, on the empty path, with the two Class objects as
        // values.
        assertEquals(Arrays.asList(" left: " + Address.class + ", right: " + OtherAddress.class),
                strings(new BeanComparator().compare(new Address("1"), new OtherAddress("1"))));
        // With that option, and equal zips, nothing is reported.
        assertEquals(Collections.emptyList(), new BeanComparator().ignoreClassDifferences().compare(new Address("1"), new OtherAddress("1")));
    }

    /**
     * Turns each change into its toString so that whole lists compare in one assertion.
     */
    static List<String> strings(List<BeanChange> changes) {
        String[] strings = new String[changes.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = changes.get(i).toString();
        }
        return Arrays.asList(strings);
    }
}
