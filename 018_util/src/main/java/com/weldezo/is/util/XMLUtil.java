package com.weldezo.is.util;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DOM helpers.
 */
public class XMLUtil {

    @NotNull
    public static Document createDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new AssertionError(e);
        }
    }

    @NotNull
    public static Element createElement(@NotNull Document doc, @NotNull String name) {
        return doc.createElement(name);
    }

    /**
     * Sets each entry of the map as an attribute of the element.
     */
    public static void appendAsAttributes(@NotNull Element element, @NotNull Map<String, String> attributes) {
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            element.setAttribute(attribute.getKey(), attribute.getValue());
        }
    }

    private XMLUtil() {
    }
}
