/*
 * Extends Spring's single-property SortDefinition with an ordered list of definitions and
 * per-property queries, so one object can describe a multi-key sort and its leading key.
 */
package org.brametro.spring.tools;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.support.MutableSortDefinition;
import org.springframework.beans.support.SortDefinition;

public interface MultiPropertiesSortDefinition extends SortDefinition, Serializable {

    List<MutableSortDefinition> getSortDefinitions();

    void setProperty(String property);

    boolean isSortingAgainst(String property);

    boolean isAscending(String property);

    boolean isIgnoreCase(String property);

    boolean isToggleAscendingOnProperty(String property);

}
