/*
 * Checks the multi-property sort helpers: MultiPropertiesComparator ordering beans by several
 * properties, MultiPropertiesMutableSortDefinition codes and property toggling, SQL ORDER BY
 * generation, and logging of Spring validation errors to a captured log4j logger.
 */
package org.brametro.spring.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.brametro.TestSupport.Logs;
import org.junit.jupiter.api.Test;
import org.springframework.validation.MapBindingResult;

class ToolsTest {

    /**
     * Bean whose properties the comparator reads by name, through getName and getN.
     */
    public static class Row {
        private final String name;
        private final int n;

        Row(String name, int n) {
            this.name = name;
            this.n = n;
        }

        public String getName() {
            return name;
        }

        public int getN() {
            return n;
        }

        @Override
        public String toString() {
            return name + n;
        }
    }

    @Test
    void comparatorBreaksTiesWithLaterProperties() {
        List<Row> rows = new ArrayList<Row>(Arrays.asList(new Row("b", 1), new Row("A", 1), new Row("a", 2)));
        // As the result shows, the flag lists give per-property ascending and ignore-case
        // settings. Name sorts ascending ignoring case and n descending, so a2 precedes A1 (tied
        // on name) and b1 comes last.
        rows.sort(new MultiPropertiesComparator<Row>(Arrays.asList("name", "n"), Arrays.asList(true, false), Arrays.asList(true, true)));
        assertEquals("[a2, A1, b1]", rows.toString());
        // decode lets the last listed property lead, so n sorts first and name breaks ties: the
        // n=1 rows give A1 then b1, and a2 follows.
        MultiPropertiesComparator.sort(rows, MultiPropertiesMutableSortDefinition.decode("name,n"));
        assertEquals("[A1, b1, a2]", rows.toString());
    }

    @Test
    void sortCodes() {
        MultiPropertiesMutableSortDefinition sort = MultiPropertiesMutableSortDefinition.decode("a,-b");
        // The one-argument decode applies the comma list left to right, each property moving to
        // the front, so "a,-b" reads back as "-b,a". encode joins the same codes with '&'.
        assertEquals("-b,a", sort.code());
        assertEquals("-b&a", sort.encode());
        // The '&' form keeps its order, and "zz" does not appear in the result.
        assertEquals("-b,a", MultiPropertiesMutableSortDefinition.decode("-b&zz&a", new Object[] {"A", "B"}).code());

        // Without toggle, choosing a property moves it to the front unchanged, and choosing it
        // again changes nothing. With toggle, choosing the first property flips its direction. A
        // new property enters ascending, so picking c twice gives "-c".
        sort.setProperty("a");
        assertEquals("a,-b", sort.code());
        sort.setProperty("a");
        assertEquals("a,-b", sort.code());
        sort.setToggleAscendingOnProperty(true);
        sort.setProperty("a");
        assertEquals("-a,-b", sort.code());
        sort.setProperty("c");
        sort.setProperty("c");
        assertEquals("-c,-a,-b", sort.code());
    }

    @Test
    void sqlClauseAppendsDefaults() {
        Map<String, String> columns = new HashMap<String, String>();
        columns.put("a", "t.a");
        columns.put("b", "t.b");
        columns.put("c", "t.c");
        String[] defaults = {"a", "c"};
        // decode yields "-b,a,x". x maps to no column and is skipped, a is already present, and
        // only the default c is appended. A null sort gives just the defaults.
        assertEquals("t.b DESC,t.a,t.c", MultiPropertiesSortHelper.generateSQLSortClause(
                MultiPropertiesMutableSortDefinition.decode("x,a,-b"), defaults, sd -> columns.get(sd.getProperty())));
        assertEquals("t.a,t.c", MultiPropertiesSortHelper.generateSQLSortClause(null, defaults, sd -> columns.get(sd.getProperty())));
    }

    @Test
    void validationErrorsAreLogged() {
        MapBindingResult errors = new MapBindingResult(new HashMap<String, Object>(), "form");
        errors.rejectValue("name", "required", new Object[] {"Name"}, null);
        Logger logger = Logger.getLogger("validation");
        try (Logs logs = new Logs(logger)) {
            LogValidationErrors.log(logger, errors);
            // One INFO count line, then one INFO line per error code, then DEBUG lines for each
            // message code the error resolves to, from most to least specific, and for its
            // arguments.
            assertEquals(Arrays.asList("INFO 1 validation errors:", "INFO   required.form.name", "DEBUG   -> required.form.name",
                    "DEBUG   -> required.name", "DEBUG   -> required", "DEBUG   args[0]=[Name]"), logs.lines());
        }
    }
}
