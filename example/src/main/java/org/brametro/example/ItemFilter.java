package org.brametro.example;

import java.io.Serializable;

/** The list filter: items whose name contains the text, ignoring case. */
public class ItemFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
