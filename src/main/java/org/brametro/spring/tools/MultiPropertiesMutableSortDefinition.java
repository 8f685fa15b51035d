/*
 * Holds an ordered list of Spring MutableSortDefinition entries, where index 0 is the primary sort
 * key, and offers two text forms of it. setProperty adds or moves a property to the front, and the
 * single-property SortDefinition getters read only that front entry. code and the one-argument
 * decode use comma separators, while encode and the decode overloads taking valid properties use
 * '&' and drop names outside the allowed set. Equality and hash code depend only on the
 * definitions list.
 */
package org.brametro.spring.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.SortDefinition;
import org.springframework.util.StringUtils;

public class MultiPropertiesMutableSortDefinition implements MultiPropertiesSortDefinition, Serializable {

    private static final Logger logger = Logger.getLogger(MultiPropertiesMutableSortDefinition.class);

    public static final long serialVersionUID = 1L;
    private List<MutableSortDefinition> sortDefinitions;
    /**
     * Toggle flag given to properties added later through setProperty;
     * setToggleAscendingOnProperty keeps it in step with the existing entries.
     */
    private boolean defaultToggleAscendingOnProperty = false;

    public MultiPropertiesMutableSortDefinition() {
        sortDefinitions = new ArrayList<MutableSortDefinition>();
    }

    /**
     * Copies each entry into a new MutableSortDefinition so edits here do not reach the source;
     * the toggle default is not carried over and stays false.
     */
    public MultiPropertiesMutableSortDefinition(MultiPropertiesSortDefinition source) {
        List<MutableSortDefinition> sortDefs = source.getSortDefinitions();
        sortDefinitions = new ArrayList<MutableSortDefinition>(sortDefs.size());
        for (MutableSortDefinition sortDef : sortDefs) {
            sortDefinitions.add(new MutableSortDefinition(sortDef));
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it are seen on both sides.
     */
    public MultiPropertiesMutableSortDefinition(List<MutableSortDefinition> sortDefinitions) {
        this.sortDefinitions = sortDefinitions;
    }

    /**
     * The three lists are parallel: entry i takes its property, ignore-case flag and ascending
     * flag from index i; differing sizes throw IllegalArgumentException before anything is built.
     */
    public MultiPropertiesMutableSortDefinition(List<String> properties, List<Boolean> ascendings, List<Boolean> ignoresCase) {
        int nbProps = properties.size();
        if (ascendings.size() != nbProps) {
            throw new IllegalArgumentException("ascendings.size() != properties.size()");
        }
        if (ignoresCase.size() != nbProps) {
            throw new IllegalArgumentException("ignoresCase.size() != properties.size()");
        }
        sortDefinitions = new ArrayList<MutableSortDefinition>(nbProps);
        for (int i = 0; i < nbProps; i++) {
            sortDefinitions.add(new MutableSortDefinition(properties.get(i), ignoresCase.get(i), ascendings.get(i)));
        }
    }

    /**
     * A leading '-' marks a token descending; each token goes through setProperty, so a property
     * named twice is moved rather than duplicated, and it then gets that token's direction.
     */
    public static MultiPropertiesMutableSortDefinition decode(String sortCode) {
        MultiPropertiesMutableSortDefinition sort = new MultiPropertiesMutableSortDefinition();
        String[] tokens = sortCode.split(",");
        for (int i = 0; i < tokens.length; i++) {
            String property = tokens[i];
            boolean ascending = true;
            if (property.startsWith("-")) {
                ascending = false;
                property = property.substring(1);
            }
            sort.setProperty(property);
            sort.setAscending(property, ascending);
        }
        return sort;
    }

    /**
     * Comma form read by decode(String): for [name ascending, date descending] it returns
     * "name,-date".
     */
    public String code() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (MutableSortDefinition sortDef : sortDefinitions) {
            if (!first) {
                sb.append(',');
            }
            if (!sortDef.isAscending()) {
                sb.append('-');
            }
            sb.append(sortDef.getProperty());
            first = false;
        }
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MultiPropertiesSortDefinition)) {
            return false;
        }
        MultiPropertiesSortDefinition otherSd = (MultiPropertiesSortDefinition) other;
        // Accepts any MultiPropertiesSortDefinition, not just this class, and compares the lists,
        // so order and each entry's own equals decide.
        return (getSortDefinitions().equals(otherSd.getSortDefinitions()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return getSortDefinitions().hashCode();
    }

    public void setSortDefinitions(List<MutableSortDefinition> sortDefinitions) {
        this.sortDefinitions = sortDefinitions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MutableSortDefinition> getSortDefinitions() {
        return sortDefinitions;
    }

    /**
     * Linear scan returning the first matching index, or -1 when absent; every by-property query
     * and update below relies on it.
     */
    public int getPropertyIndex(String property) {
        int index = 0;
        for (MutableSortDefinition sortDef : sortDefinitions) {
            if (sortDef.getProperty().equals(property)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public void setProperty(String property) {
        if (StringUtils.hasLength(property)) {
            int idx = getPropertyIndex(property);
            if (idx < 0) {
                // Add new property to the sorts
                MutableSortDefinition newSortDef = new MutableSortDefinition(property, true, true);
                newSortDef.setToggleAscendingOnProperty(defaultToggleAscendingOnProperty);
                // Constructor arguments are ignore-case then ascending, so the new entry is
                // case-insensitive and ascending; inserting at index 0 makes it the primary key
                // and shifts the others down.
                sortDefinitions.add(0, newSortDef);
            } else if (idx == 0) {
                // Setting the leading property again lets Spring's MutableSortDefinition flip its
                // direction when its toggle flag is on; entries at other positions are only moved.
                sortDefinitions.get(idx).setProperty(property);
            } else {
                // An entry further down moves to the front with its direction and case flags kept;
                // for example [a,b,c] with b becomes [b,a,c].
                MutableSortDefinition sortDef = sortDefinitions.get(idx);
                sortDefinitions.remove(idx);
                sortDefinitions.add(0, sortDef);
            }
        }
    }

    /**
     * Changes only a property already in the list; unknown or empty names are ignored, so
     * setProperty must add a property first.
     */
    public void setAscending(String property, boolean ascending) {
        if (StringUtils.hasLength(property)) {
            int idx = getPropertyIndex(property);
            if (idx >= 0) {
                MutableSortDefinition sortDef = sortDefinitions.get(idx);
                sortDef.setAscending(ascending);
            }
        }
    }

    @Override
    public boolean isSortingAgainst(String property) {
        return getPropertyIndex(property) >= 0;
    }

    @Override
    public boolean isAscending(String property) {
        int index = getPropertyIndex(property);
        if (index >= 0) {
            return sortDefinitions.get(index).isAscending();
        }
        // Unknown properties report false here and in the two checks below.
        return false;
    }

    @Override
    public boolean isIgnoreCase(String property) {
        int index = getPropertyIndex(property);
        if (index >= 0) {
            return sortDefinitions.get(index).isIgnoreCase();
        }
        return false;
    }

    @Override
    public boolean isToggleAscendingOnProperty(String property) {
        int index = getPropertyIndex(property);
        if (index >= 0) {
            return sortDefinitions.get(index).isToggleAscendingOnProperty();
        }
        return false;
    }

    public void setToggleAscendingOnProperty(boolean toggleAscendingOnProperty) {
        for (MutableSortDefinition sortDef : sortDefinitions) {
            sortDef.setToggleAscendingOnProperty(toggleAscendingOnProperty);
        }
        defaultToggleAscendingOnProperty = toggleAscendingOnProperty;
    }

    /**
     * These single-property getters read only the front entry and need at least one definition,
     * since get(0) throws on an empty list.
     */
    @Override
    public String getProperty() {
        return sortDefinitions.get(0).getProperty();
    }

    @Override
    public boolean isAscending() {
        return sortDefinitions.get(0).isAscending();
    }

    public boolean isIgnoreCase() {
        return sortDefinitions.get(0).isIgnoreCase();
    }

    /**
     * '&'-separated form read back by the decode overloads below: [name ascending, date
     * descending] gives "name&-date".
     */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (SortDefinition sd : sortDefinitions) {
            sb.append(sb.length() > 0 ? "&" : "");
            sb.append(sd.isAscending() ? "" : "-");
            sb.append(sd.getProperty());
        }
        return sb.toString();
    }

    public static MultiPropertiesMutableSortDefinition decode(String str, Object[] validProperties) {
        // Convert to lower-case property names
        String[] validPropertiesStr = new String[validProperties.length];
        for (int i = 0; i < validProperties.length; i++) {
            // Allowed names are lower-cased, while the String[] overload matches exactly, so a
            // token "Name" is rejected even when Name was allowed.
            validPropertiesStr[i] = String.valueOf(validProperties[i]).toLowerCase();
        }
        return decode(str, validPropertiesStr);
    }

    public static MultiPropertiesMutableSortDefinition decode(String str, String[] validProperties) {
        List<MutableSortDefinition> sortDefs = new ArrayList<MutableSortDefinition>();
        // StringTokenizer skips empty pieces, so "a&&b" reads as two tokens; a lone "-" still
        // reaches the empty check and throws.
        StringTokenizer st = new StringTokenizer(str, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            boolean ascending = true;
            String property = token;
            if (token.startsWith("-")) {
                ascending = false;
                property = property.substring(1);
            }
            if (property.length() <= 0) {
                throw new IllegalArgumentException("Empty token");
            }
            boolean found = false;
            for (int i = 0; i < validProperties.length; i++) {
                if (property.equals(validProperties[i])) {
                    found = true;
                    break;
                }
            }
            // Unknown names are logged and dropped instead of failing; accepted ones keep their
            // input order and the default case flag of a no-argument MutableSortDefinition.
            if (found) {
                MutableSortDefinition sd = new MutableSortDefinition();
                sd.setProperty(property);
                sd.setAscending(ascending);
                sortDefs.add(sd);

            } else {
                logger.warn("Invalid property : [" + property + "]");
            }
        }

        // Wraps the new list directly; an input with no valid tokens yields an empty definition.
        return new MultiPropertiesMutableSortDefinition(sortDefs);
    }

}
