/*
 * A navigation level whose label is computed by a LabelSupplier each time getLabel is called with
 * the session. The four constructors mirror the base ones, passing an empty label in place of a
 * text.
 */
package org.brametro.bootstrap4.navbar;

import javax.servlet.http.HttpSession;

/**
 * A navigation level with a dynamic label, determined by function
 * that gets the session passed.
 *
 */
public class NavigationLevelDyn extends NavigationLevel {

    public interface LabelSupplier {
        
        /**
         * Called on every render of the level, with the session the renderer holds, which may be
         * null.
         */
        String getLabel(HttpSession session);

    }

    private final LabelSupplier labelSupplier;

    public NavigationLevelDyn(
        String fontAwesomeIcon, LabelSupplier labelSupplier, String relativeUrl, 
        PredicateAccess predicateAccess,
        NavigationLevel... sublevels) {
        // The base label is set to the same empty value here, and equals and hashCode read that
        // field rather than getLabel, so dynamic levels are told apart only by relative URL.
        super (fontAwesomeIcon, "", relativeUrl, predicateAccess, sublevels);
        this.labelSupplier = labelSupplier;
    }

    public NavigationLevelDyn(
        String fontAwesomeIcon, LabelSupplier labelSupplier, String relativeUrl, 
        NavigationLevel... sublevels) {
        super (fontAwesomeIcon, "", relativeUrl, sublevels);
        this.labelSupplier = labelSupplier;
    }

    public NavigationLevelDyn(
        String fontAwesomeIcon, LabelSupplier labelSupplier, PredicateAccess predicateAccess,
        NavigationLevel... sublevels) {
        super (fontAwesomeIcon, "", null, predicateAccess, sublevels);
        this.labelSupplier = labelSupplier;
    }

    public NavigationLevelDyn(
        String fontAwesomeIcon, LabelSupplier labelSupplier,
        NavigationLevel... sublevels) {
        super (fontAwesomeIcon, "", sublevels);
        this.labelSupplier = labelSupplier;
    }

    /**
     * Replaces the stored label with the supplier's result, so the text can differ per session and
     * per render.
     */
    @Override public String getLabel(HttpSession session) { 
        return labelSupplier.getLabel(session);
    }
}
