package org.brametro.bootstrap4.navbar;

/**
 * Parameterization of an entire navigation.
 */
public class Navigation {

    /**
     * Maps to the Bootstrap navbar position class.
     */
    public enum Style {
        
        FIXED_TOP ("fixed-top"), 
        STATIC_TOP ("static-top");

        private final String cssClass;

        Style (String cssClass) {
            this.cssClass = cssClass;
        }

        public String getCssClass() { return cssClass; }
    }

    public enum ColorSchemeText {
        DARK ("navbar-dark"), LIGHT ("navbar-light");
            
        private final String cssClass;

        ColorSchemeText (String cssClass) {
            this.cssClass = cssClass;
        }

        public String getCssClass() { return cssClass; }
    }

    private final Style style;

    private final ColorSchemeText colorSchemeText;

    /**
     * Appended verbatim after the text scheme class, e.g. "bg-dark".
     */
    private final String colorSchemeBackgroundClass;

    /** The flag controls whether the navbar is included in a container
     * Bootstrap 4 element or not.
     * <p>If in the container, the navbar is aligned properly together
     * with the main page content. On the other hand, the background
     * colors cannot be used properly for extending the color to the full width.
     * @see #colorSchemeBackgroundClass
     */
    private final boolean inContainer;

    /**
     * Appended directly to the context path, so it is expected to begin with "/".
     */
    private final String logoContextRelPath;

    private final String brand;

    /**
     * The root's own label and URL are not rendered, only its children; any of the three roots may
     * be null to omit that group.
     */
    private final NavigationLevel topLeft;

    private final NavigationLevel topRight;

    private final NavigationLevel side;

    /**
     * Nothing is checked here; style and colorSchemeText are dereferenced on every render.
     */
    public Navigation(
        Style style, ColorSchemeText colorSchemeText, 
        String colorSchemeBackgroundClass, boolean inContainer,
        String logoContextRelPath, String brand,
        NavigationLevel topLeft, NavigationLevel topRight, NavigationLevel side) {
        this.style = style;
        this.colorSchemeText = colorSchemeText;
        this.colorSchemeBackgroundClass = colorSchemeBackgroundClass;
        this.inContainer = inContainer;
        this.logoContextRelPath = logoContextRelPath;
        this.brand = brand;
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.side = side;
    }

    public Style getStyle() { return style; }

    public ColorSchemeText getColorSchemeText() { return colorSchemeText; }

    public String getColorSchemeBackgroundClass() { return colorSchemeBackgroundClass; }

    public boolean isInContainer() { return inContainer; }

    public String getLogoContextRelPath() {
        return logoContextRelPath;
    }

    public String getBrand() { return brand; }

    public NavigationLevel getTopLeft() { return topLeft; }

    public NavigationLevel getTopRight() { return topRight; }

    public NavigationLevel getSide() { return side; }

}
