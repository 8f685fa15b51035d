/*
 * Compares objects by several bean properties in turn, taking its keys from a
 * MultiPropertiesSortDefinition: the first property decides, and each later one only breaks ties
 * left by the earlier ones. Comparison of each property is delegated to Spring's
 * PropertyComparator instances, built on first use and cached. The static sort helpers wrap a list
 * or array sort with this comparator.
 */
package org.brametro.spring.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.PropertyComparator;
import org.springframework.util.StringUtils;

public class MultiPropertiesComparator<T> implements Comparator<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final MultiPropertiesSortDefinition multiSortDefinition;
    /**
     * Transient, so it is rebuilt after deserialization; once built, it ignores later changes to
     * the definition's list.
     */
    private transient List<PropertyComparator<T>> cachedPropertyComparators;

    public MultiPropertiesComparator(MultiPropertiesSortDefinition multiSortDefinition) {
        this.multiSortDefinition = multiSortDefinition;
    }

    public MultiPropertiesComparator(List<String> properties, List<Boolean> ascendings, List<Boolean> ignoresCase) {
        multiSortDefinition = new MultiPropertiesMutableSortDefinition(properties, ascendings, ignoresCase);
    }

    public final MultiPropertiesSortDefinition getSortDefinition() {
        return multiSortDefinition;
    }

    @Override
    public int compare(T o1, T o2) {
        lazy();
        for (PropertyComparator<T> pc : cachedPropertyComparators) {
            int r = pc.compare(o1, o2);
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * Builds one PropertyComparator per definition in list order; it runs on every compare but
     * fills the cache only while it is null.
     */
    private void lazy() {
        if (cachedPropertyComparators == null) {
            List<MutableSortDefinition> sortDefs = multiSortDefinition.getSortDefinitions();
            cachedPropertyComparators = new ArrayList<PropertyComparator<T>>(sortDefs.size());
            for (MutableSortDefinition sortDef : sortDefs) {
                PropertyComparator<T> pc = new PropertyComparator<T>(sortDef);
                cachedPropertyComparators.add(pc);
            }
        }
    }

    public static <T> void sort(List<T> source, MultiPropertiesSortDefinition sortDefinition) throws BeansException {
        // getProperty is the leading definition's property, so the input is sorted only when that
        // has text; otherwise it keeps its current order.
        if (StringUtils.hasText(sortDefinition.getProperty())) {
            Collections.sort(source, new MultiPropertiesComparator<T>(sortDefinition));
        }
    }

    public static <T> void sort(T[] source, MultiPropertiesSortDefinition sortDefinition) throws BeansException {
        if (StringUtils.hasText(sortDefinition.getProperty())) {
            Arrays.sort(source, new MultiPropertiesComparator<T>(sortDefinition));
        }
    }

}
