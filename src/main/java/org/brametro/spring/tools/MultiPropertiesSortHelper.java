/*
 * Builds the body of an SQL ORDER BY list from a user sort plus fallback properties, turning each
 * property into SQL through a function supplied by the caller.
 */
package org.brametro.spring.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.springframework.beans.support.MutableSortDefinition;

/**
 * Multi property sort helper to build multi-property SQL sort clauses
 */
public class MultiPropertiesSortHelper {

	private static final Logger logger = Logger.getLogger(MultiPropertiesSortHelper.class);

    private MultiPropertiesSortHelper() {
    }

    public static String generateSQLSortClause(
			MultiPropertiesSortDefinition sort,
			String[] defaultSortProperties,
			Function<MutableSortDefinition,String> sortDefToSQL) {
		List<MutableSortDefinition> sortDefinitions;
		if(sort == null) {
			sortDefinitions = new ArrayList<MutableSortDefinition>(defaultSortProperties.length);
			for(String prop : defaultSortProperties) {
				// Fallback entries are case-sensitive and ascending.
				sortDefinitions.add(new MutableSortDefinition(prop, false, true));
			}
		} else {
			// Copies the user list so appending defaults leaves the caller's definition unchanged;
			// defaults the user already chose keep the user's position and direction.
			sortDefinitions = new ArrayList<MutableSortDefinition>(sort.getSortDefinitions());
			// Add missing default sort properties AFTER to user sort properties
			for(String defSortProp : defaultSortProperties) {
				boolean found = false;
				for(MutableSortDefinition sd : sortDefinitions) {
					if(sd.getProperty().equals(defSortProp)) {
						found = true;
						break;
					}
				}
				if(!found) {
					sortDefinitions.add(new MutableSortDefinition(defSortProp, false, true));
				}
			}
		}

		// Entries that map to SQL are joined with commas, with " DESC" after descending ones; a
		// null mapping is logged and skipped. For example, user [-date], defaults {id, date} and a
		// mapping to t.<name> give "t.date DESC,t.id".
		StringBuilder sb = new StringBuilder();
		for(MutableSortDefinition sortDef : sortDefinitions) {
			String sql = sortDefToSQL.apply(sortDef);
			if(sql==null) {
				logger.warn("Unexpected sort property [" + sortDef.getProperty() + "]");
			} else {
				if(sb.length()>0) {
					sb.append(',');
				}
				sb.append(sql);
				if(!sortDef.isAscending()) {
					sb.append(" DESC");
				}
			}
		}
		return sb.toString();
	}
}
