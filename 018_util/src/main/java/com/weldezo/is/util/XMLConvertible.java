package com.weldezo.is.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A value that writes itself as an element of the given document.
 */
public interface XMLConvertible {

    Element toXMLElement(Document document);
}
