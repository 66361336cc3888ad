/*
 * Builds DOM documents and elements, copies map entries onto an element as attributes, and adds
 * CDATA text. It serializes a document through a JAXP Transformer to a string, or to bytes in a
 * chosen TextEncodingTypeEnum. toXMLBytes encodes the text from toXMLString with the same charset
 * that the declaration names. Configuration and transform failures become AssertionError, so
 * callers handle no checked exception for them.
 */
package com.weldezo.is.util;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
            // Rethrown unchecked, so callers need not handle a parser configuration failure.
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
            // setAttribute replaces any attribute of the same name already on the element.
            element.setAttribute(attribute.getKey(), attribute.getValue());
        }
    }

    public static void appendCDATASection(@NotNull Document doc, @NotNull Element element, @NotNull String text) {
        // The CDATA node is created by doc, so element must belong to doc, or appendChild throws a
        // DOMException.
        element.appendChild(doc.createCDATASection(text));
    }

    /**
     * The document as text, its XML declaration naming the encoding.
     */
    @NotNull
    public static String toXMLString(@NotNull Document doc, @NotNull TextEncodingTypeEnum encoding, boolean indent) {
        try {
            // Each call makes its own identity Transformer, which copies the DOM unchanged; no
            // instance is shared between calls.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // This only names the encoding in the declaration; the text stays as Java characters
            // in the StringWriter until toXMLBytes encodes it.
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding.toString());
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            final StringWriter result = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(result));
            return result.toString();
        } catch (TransformerException e) {
            // a DOM in memory always serializes
            throw new AssertionError(e);
        }
    }

    @NotNull
    public static byte[] toXMLBytes(@NotNull Document doc, @NotNull TextEncodingTypeEnum encoding, boolean indent)
            throws UnsupportedEncodingException {
        // Both charsets of the enum are ones every Java platform must support.
        return toXMLString(doc, encoding, indent).getBytes(encoding.toString());
    }

    private XMLUtil() {
    }
}
