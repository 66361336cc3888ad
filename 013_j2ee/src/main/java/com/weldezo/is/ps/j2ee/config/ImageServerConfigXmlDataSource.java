/*
 * Reads, edits and writes back an image server registry XML file through an in-memory DOM. load
 * parses the file twice. A validating SAX pass first rejects invalid files by turning parse errors
 * into exceptions. A validating DocumentBuilder then builds the DOM kept in doc and rootElement.
 * Attribute names map to the root's child elements by capitalising the first letter, and RootPath
 * holds several values as repeated elements joined with ';'. Edits change only the DOM until store
 * overwrites configFile. The constructor loads immediately, and if that first load fails, doc and
 * rootElement stay null.
 */
package com.weldezo.is.ps.j2ee.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

@SuppressWarnings({"JavaDoc"})
public class ImageServerConfigXmlDataSource {

    private static final Logger LOGGER = Logger.getLogger(ImageServerConfigXmlDataSource.class.getName());
    // Element names whose attribute value is a list spread over repeated elements.
    private static final Set<String> ATTRIBUTE_MULTIPLE_VALUES = new HashSet<>();
    // Pseudo attribute that reports and changes the file path instead of an element.
    private static final String ATTRIBUTE_CONFIG_FILE = "configFile";
    // The value Reader.read returns at the end of input.
    private static final int EOF = -1;
    private String configFile;
    // Replaced only by a load that succeeds. A failed load leaves the previous DOM in place.
    private Document doc;
    private Element rootElement;

    static {
        ATTRIBUTE_MULTIPLE_VALUES.add("RootPath");
    }

    public ImageServerConfigXmlDataSource(String configFile) {
        this.configFile = configFile;
        load();
    }

    public String getConfigFile() {
        return configFile;
    }

    // The path is changed even when the reload fails. setAttributeValue detects that case by
    // checking whether doc was replaced.
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
        load();
    }

    // Serves as the SAX content, entity, DTD and error handler. Errors and fatal errors are
    // rethrown, so a validation error aborts parsing and reaches load's SAXException catch.
    // Warnings are ignored.
    private class MyHandler extends DefaultHandler {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // Entities are resolved by their system id exactly as given.
            return new InputSource(systemId);
        }

        @Override
        public void notationDecl(String name, String publicId, String systemId) throws SAXException {
            System.out.println("A: name: " + name + ", publicId:" + publicId + ", systemId:" + systemId);
        }

        @Override
        public void unparsedEntityDecl(
            String name, String publicId, String systemId, String notationName) throws SAXException {
            System.out.println(
                "B: name: " + name + ", publicId:" + publicId + ", systemId:" + systemId +
                ", notationName:" + notationName);
        }

        @Override
        public void warning(SAXParseException e) {
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }

    }

    public void load() {
        LOGGER.log(Level.INFO, "Using Image Server config file: ''{0}''", configFile);
        try {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            // Validation on makes DTD violations reach error(), which rethrows them.
            xr.setFeature("http://xml.org/sax/features/validation", true);
            MyHandler handler = new MyHandler();
            xr.setContentHandler(handler);
            xr.setEntityResolver(handler);
            xr.setDTDHandler(handler);
            xr.setErrorHandler(handler);
            // The file is passed as a URI system id, so relative references in it resolve against
            // the file's location.
            String xml = new File(configFile).toURI().toASCIIString();
            // This pass only validates, because DefaultHandler discards the content events. If it
            // throws, the DOM parse below never runs.
            xr.parse(new InputSource(xml));

            // We use a DocumentBuilder that enables validation with a DTD
            // In the process it should resolve the entities in the XML file
            File file = new File(configFile);
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setValidating(true);
            DocumentBuilder docParser = docFactory.newDocumentBuilder();
            docParser.setEntityResolver(handler);
            // doc is assigned before rootElement. If the parse throws, both keep their previous
            // values.
            doc = docParser.parse(file);
            rootElement = doc.getDocumentElement();
            assert rootElement.getTagName().equals("imageserverregistry");
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to parse Image Server configuration", e);
        }
        catch (ParserConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Unable to parse Image Server configuration", e);
        }
        catch (SAXException e) {
            LOGGER.log(Level.SEVERE, "Unable to parse Image Server configuration", e);
        }
    }

    // Overwrites configFile with the whole DOM in UTF-8, with a system DOCTYPE of
    // "ImageServerRegistry.dtd". Failures are only logged.
    public void store() {
        try {
          TransformerFactory transformerFactory = TransformerFactory.newInstance();
          Transformer transformer = transformerFactory.newTransformer();
          transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "ImageServerRegistry.dtd");
          transformer.setOutputProperty(OutputKeys.METHOD, "xml");
          transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

          File file = new File(configFile);
          StreamResult result = new StreamResult(file);
          transformer.transform(new DOMSource(doc), result);

        }
        catch (TransformerConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Failed to store Image Server configuration", e);
        }
        catch (TransformerException e) {
            LOGGER.log(Level.SEVERE, "Failed to store Image Server configuration", e);
        }

    }

    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    @NotNull
    public Set<String> getAttributes() {
        // Names come from the root element's child elements with the first letter lowercased. configFile
        // is always included.
        Set<String> attributes = new HashSet<>();
        // The entity names declared in the doctype are only printed and add no attributes.
        DocumentType docType = doc.getDoctype();
        NamedNodeMap nodeMap = docType.getEntities();
        for (int i = 0; i < nodeMap.getLength(); i++) {
          System.out.println(nodeMap.item(i).getNodeName());
        }

        NodeList nodes = rootElement.getChildNodes();
        // Only direct children are scanned. Repeated RootPath elements collapse into one name
        // because the result is a set.
        for (int i = 0; i < nodes.getLength(); i++) {
          Node node = nodes.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            attributes.add(toAttributeName(node.getNodeName()));
          }
        }
        attributes.add(ATTRIBUTE_CONFIG_FILE);
        return attributes;
    }

    @Nullable
    public String getAttributeValue(String attributeName) {
        if (attributeName.equals(ATTRIBUTE_CONFIG_FILE)) {
            return getConfigFile();
        }

        // Map attribute name (rootPath) to XML element name (RootPath)
        String xmlName = toXmlName(attributeName);
        // Example: RootPath elements "a;b", "" and "c" give "a;;b;c". Empty elements are skipped
        // and literal semicolons are doubled.
        if (ATTRIBUTE_MULTIPLE_VALUES.contains(xmlName)) {
            StringBuilder value = new StringBuilder();
            boolean firstElement = true;
            NodeList nodes = rootElement.getElementsByTagName(xmlName);
            for (int i = 0; i < nodes.getLength(); i++) {
                String nodeValue = nodes.item(i).getTextContent();
                if (!nodeValue.isEmpty()) {
                    if (!firstElement) {
                      value.append(';');
                    }
                    value.append(nodeValue.replaceAll(";", ";;"));
                    firstElement = false;
                }
            }
            return value.toString();
        }
        else {
            // getElementsByTagName matches descendants at any depth. A missing element gives "".
            NodeList nodes = rootElement.getElementsByTagName(xmlName);
            if (nodes.getLength() > 0) {
                assert nodes.getLength() == 1;
                return nodes.item(0).getTextContent();
            }
            return "";
        }
    }

    // Returns false only when a new configFile fails to load, and the previous path is then kept.
    // Setting configFile reloads from the new path, and a successful load
    // replaces any edits not yet stored.
    public boolean setAttributeValue(@NotNull String attributeName, @NotNull String value) {
        if (attributeName.equals(ATTRIBUTE_CONFIG_FILE)) {
            String oldConfigFile = configFile;
            Document oldDoc = doc;
            setConfigFile(value);
            // load assigns doc only on success, so an unchanged reference means the new file
            // failed. The old path is then restored while the old DOM stays.
            if (doc == oldDoc) {
                configFile = oldConfigFile;
                return false;
            }
            return true;
        }

        String xmlName = toXmlName(attributeName);
        if (ATTRIBUTE_MULTIPLE_VALUES.contains(xmlName)) {
            // All existing elements are removed first, so the value replaces the list rather than
            // extending it.
            removeTags(xmlName);
            try {
                // Values are separated by ';', a literal ';' is escaped as ";;"
                Reader reader = new StringReader(value);
                StringBuilder sb = new StringBuilder(value.length());
                // True while a single ';' has been read and not yet resolved as a separator or as
                // the first half of ";;".
                boolean hitSemicolon = false;
                int c;
                while ((c = reader.read()) != EOF) {
                    // Example: "a;;b;c" is read as 'a', then ";;" adds ';', then 'b'. The ';'
                    // before 'c' flushes "a;b" as an element, and the end flushes "c".
                    if (c == ';' && hitSemicolon) {
                        sb.append(';');
                        hitSemicolon = false;
                    }
                    else if (c == ';') {
                        hitSemicolon = true;
                    }
                    else if (hitSemicolon) {
                        // Empty segments, as in ";b", create no element, which matches
                        // getAttributeValue skipping empty elements.
                        if (sb.length() > 0) {
                            Element tag = doc.createElement(xmlName);
                            tag.appendChild(doc.createTextNode(sb.toString()));
                            rootElement.appendChild(tag);
                        }
                        sb.setLength(0);
                        hitSemicolon = false;
                        sb.append((char) c);
                    }
                    else {
                        sb.append((char) c);
                    }
                }
                // Flushes the last segment. A lone trailing ';' is simply dropped.
                if (sb.length() > 0) {
                    Element tag = doc.createElement(xmlName);
                    tag.appendChild(doc.createTextNode(sb.toString()));
                    rootElement.appendChild(tag);
                }
            }
            catch (IOException e) {
                // A StringReader only throws IOException once closed, and this one never is.
                throw new AssertionError(e);
            }
        }
        else {
            NodeList nodes = rootElement.getElementsByTagName(xmlName);
            // A new single-valued element is appended at the end of the root.
            if (nodes.getLength() == 0) {
                Element tag = doc.createElement(xmlName);
                tag.appendChild(doc.createTextNode(value));
                rootElement.appendChild(tag);
            }
            else {
                assert nodes.getLength() == 1;
                nodes.item(0).setTextContent(value);
            }
        }
        return true;
    }

    // Every match must be a direct child of the root, because removeChild on rootElement rejects
    // any other node.
    private void removeTags(String name) {
        NodeList nodes = rootElement.getElementsByTagName(name);
        // The node list is live, so remove from the end
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            rootElement.removeChild(nodes.item(i));
        }
    }

    // Example: "rootPath" becomes "RootPath". An empty name throws at charAt(0).
    private static String toXmlName(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    // Example: "RootPath" becomes "rootPath".
    private static String toAttributeName(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    // Loads the file at a fixed path and prints each attribute name.
    public static void main(String[] args) {
        ImageServerConfigXmlDataSource cf = new ImageServerConfigXmlDataSource(
            "/home/user/projects/trunk/run/conf/ImageServerRegistry.xml");
        Set<String> attrs = cf.getAttributes();
        for (String a : attrs) {
            System.out.println(a);
        }
    }

}
