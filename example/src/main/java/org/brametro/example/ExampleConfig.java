/*
 * Spring configuration that resolves view names to JSPs and builds the navigation bar model, with
 * a left menu and a session-dependent label on the right. It also registers the form-mode list
 * controller under a URL-like bean name, while the component scan finds the link-mode controller.
 */
package org.brametro.example;

import javax.servlet.http.HttpSession;

import org.brametro.bootstrap4.navbar.Navigation;
import org.brametro.bootstrap4.navbar.NavigationLevel;
import org.brametro.bootstrap4.navbar.NavigationLevelDyn;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/** The DispatcherServlet's configuration: views, the navigation bean and the two controllers. */
@Configuration
@ComponentScan
public class ExampleConfig {

    @Bean
    public ViewResolver viewResolver() {
        // A view name such as "list2" resolves to /WEB-INF/jsp/list2.jsp.
        return new InternalResourceViewResolver("/WEB-INF/jsp/", ".jsp");
    }

    /** The bean that the navigation tag names. */
    @Bean
    public Navigation navigation() {
        // The Administration entry gets a session predicate that is true only when a session
        // exists and holds an "admin" attribute; the tests show that an entry whose predicate is
        // false is left out of the bar.
        NavigationLevel left = new NavigationLevel(null, "left",
                new NavigationLevel("list", "List", "/list.html"),
                new NavigationLevel("list-alt", "List (form)", "/list2.html"),
                new NavigationLevel("sort", "Sorted",
                        new NavigationLevel(null, "By price", "/list.html?sort.property=price"),
                        new NavigationLevel(null, "By quantity, descending", "/list2.html?sort.property=-quantity")),
                new NavigationLevel("lock", "Administration", "/admin.html",
                        (HttpSession session) -> session != null && session.getAttribute("admin") != null));
        // The right-side label is computed for each session: "No session" when there is none,
        // otherwise "Session " followed by the hex hash of the session id.
        NavigationLevel right = new NavigationLevel(null, "right",
                new NavigationLevelDyn("user", (HttpSession session) -> session == null ? "No session" : "Session "
                        + Integer.toHexString(session.getId().hashCode())));
        return new Navigation(Navigation.Style.STATIC_TOP, Navigation.ColorSchemeText.DARK, "bg-dark", false,
                null, "brametro-web", left, right, null);
    }

    /** Mapped by its bean name. */
    @Bean(name = "/list2.html")
    public List2Controller list2Controller() {
        List2Controller controller = new List2Controller();
        controller.setListView("list2");
        return controller;
    }
}
