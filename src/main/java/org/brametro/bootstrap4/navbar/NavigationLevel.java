/*
 * A node of a navigation tree holding an icon name, a label, an optional relative URL, an optional
 * access predicate and child levels. getSubLevels gives the children a session may see,
 * getMatchingLevel finds the level whose URL is the longest prefix of a path, and
 * isDescendantOrSelf tests containment. Containment uses equals, which compares the label field
 * and the URL. The navbar renderer combines these three calls to decide which items appear and
 * which are active.
 */
package org.brametro.bootstrap4.navbar;

import java.util.Arrays;

import javax.servlet.http.HttpSession;

import org.springframework.util.ObjectUtils;

/**
 * A level of the navigation.
 * <p>This class can be extended if different labels than a constant
 * should be used depending on properties of the user-specific
 * session. In that case, {@link #getLabel(HttpSession)} has to be
 * changed accordingly.
 */
public class NavigationLevel {

    private final String fontAwesomeIcon;

    private final String label;

    private final String relativeUrl;

    /**
     * A null predicate means the level is visible to every session.
     */
    private final PredicateAccess predicateAccess;

    private final NavigationLevel[] sublevels;

    public NavigationLevel(
        String fontAwesomeIcon, String label, String relativeUrl, 
        PredicateAccess predicateAccess,
        NavigationLevel... sublevels) {
        this.fontAwesomeIcon = fontAwesomeIcon;
        this.label = label;
        this.relativeUrl = relativeUrl;
        this.predicateAccess = predicateAccess;
        this.sublevels = sublevels;
    }

    public NavigationLevel(
        String fontAwesomeIcon, String label, String relativeUrl, 
        NavigationLevel... sublevels) {
        this (fontAwesomeIcon, label, relativeUrl, null, sublevels);
    }

    public NavigationLevel(
        String fontAwesomeIcon, String label, 
        NavigationLevel... sublevels) {
        this (fontAwesomeIcon, label, null, null, sublevels);
    }

    public String getFontAwesomeIcon() { return fontAwesomeIcon; }

    public String getLabel(HttpSession session) { 
        return label;
    }

    public String getRelativeUrl() { return relativeUrl; }

    public PredicateAccess getPredicateAccess() { return predicateAccess; }

    /**
     * Keeps a child only if its predicate is null or grants access, and if it either has no
     * children or has at least one visible child. A menu whose items are all hidden therefore
     * disappears too. Example: of three leaf children one is denied, so iFiltered ends at 2 and
     * copyOf trims the array to length 2. No visible children give an empty array.
     */
    public NavigationLevel[] getSubLevels(HttpSession session) { 
        NavigationLevel[] filtered = new NavigationLevel[sublevels.length];
        int iFiltered = 0;
        for (int i = 0; i < sublevels.length; i++) {
          NavigationLevel lvl = sublevels[i];
          PredicateAccess pred = lvl.predicateAccess;
          if ((pred == null || pred.hasAccess (session))
            && (lvl.sublevels.length == 0 || lvl.getSubLevels (session).length > 0)) {
              filtered[iFiltered++] = lvl;
          }
        }
        return Arrays.copyOf (filtered, iFiltered);
    }

    @Override public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (! (obj instanceof NavigationLevel)) {
            return false;
        }
        NavigationLevel other = (NavigationLevel) obj;
        // Equality rests on the label field and the relative URL only; icon, predicate and
        // children are ignored, and hashCode uses the same two values.
        return this.label.equals(other.label)
            && ObjectUtils.nullSafeEquals (this.relativeUrl, other.relativeUrl);
    }

    @Override public int hashCode() {
        return label.hashCode()
          + 19 * ObjectUtils.nullSafeHashCode (relativeUrl);
    }

    /**
     * Walks the full children array, not the session-filtered one, and returns false for a null
     * level, such as when no level matched the current path.
     */
    public boolean isDescendantOrSelf (NavigationLevel level) {
        if (level == null) {
            return false;
        }
        if (this.equals (level)) {
            return true;
        }
        for (NavigationLevel child : sublevels) {
            if (child.isDescendantOrSelf (level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A level matches when its URL is a prefix of relUrl, and a deeper match replaces a shallower
     * one only if its URL is strictly longer. Example: "/admin" and its child "/admin/users" both
     * match "/admin/users/5", and the child wins. On equal length the earlier match is kept. A
     * result always has a non-null URL, so the length comparison is well defined.
     */
    public NavigationLevel getMatchingLevel (String relUrl) {
        NavigationLevel bestLevel = null;
        if (relativeUrl != null 
            && relUrl.startsWith(relativeUrl)) {
            bestLevel = this;
        }
        for (NavigationLevel child : sublevels) {
            NavigationLevel childBest = child.getMatchingLevel (relUrl);
            if (childBest != null) {
                if (bestLevel == null) {
                    bestLevel = childBest;
                }
                else if (childBest.getRelativeUrl().length() > bestLevel.getRelativeUrl().length()) {
                    bestLevel = childBest;
                }
            }
        }
        return bestLevel;
    }
}
