/*
 * Parses the bytes with the JDK's DOM parser and sets a Graphics2D that maps the viewBox onto the
 * image, then walks the elements recursively; each element saves and restores the transform and
 * passes its fill, stroke and stroke-width down to its children.
 */
package com.weldezo.is.stubs;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.stubs.ImageServerStandIn.Failure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plain stand-in for the native image server's SVG rendering: the SVG document of a view
 * (ImageServerRendering opens it) rasterized with java.awt at the width and height asked, or at the
 * document's width and height (else its viewBox's) taken as points at the ppi asked, the viewBox
 * scaled to fill it. It draws rect, circle, ellipse, line, polygon, polyline, path (M, L, H, V, C,
 * Q and Z, absolute and relative), text (SansSerif at font-size) and g, with the transforms
 * translate and scale, and fill, stroke and stroke-width as attributes or in style (colours by
 * name or #hex); anything else is skipped.
 */
final class ImageServerSvg {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|" + NUMBER.pattern());
    private static final Pattern TRANSFORM = Pattern.compile("(translate|scale)\\s*\\(([^)]*)\\)");
    private static final Map<String, Color> NAMES = new HashMap<>();

    static {
        String[] names = ("black 000000 white ffffff red ff0000 lime 00ff00 green 008000 blue 0000ff yellow ffff00 cyan 00ffff "
                          + "aqua 00ffff magenta ff00ff fuchsia ff00ff gray 808080 grey 808080 silver c0c0c0 maroon 800000 "
                          + "olive 808000 navy 000080 purple 800080 teal 008080 orange ffa500").split(" ");
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
        }
    }

    private ImageServerSvg() {
    }

    static BufferedImage render(byte[] document, int width, int height, double xPpi, double yPpi) throws Failure {
        Element svg;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            svg = factory.newDocumentBuilder().parse(new ByteArrayInputStream(document)).getDocumentElement();
        } catch (Exception e) {
            throw new Failure(ErrMessage.StatusError, "Unable to read the SVG document: " + e.getMessage());
        }
        double[] box = numbers(svg.getAttribute("viewBox"));
        // A unit is dropped, so width="2in" gives 2, rendered as 2 points; SVG converts it first
        // (2in is 192 user units).
        double documentWidth = number(svg, "width", box.length == 4 ? box[2] : 100);
        double documentHeight = number(svg, "height", box.length == 4 ? box[3] : 100);
        if (box.length != 4) {
            box = new double[]{0, 0, documentWidth, documentHeight};
        }
        BufferedImage image = new BufferedImage(width > 0 ? width : (int) Math.max(1, Math.round(documentWidth * xPpi / 72)),
                                                height > 0 ? height : (int) Math.max(1, Math.round(documentHeight * yPpi / 72)),
                                                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The x and y scales are set apart, so a viewBox of another aspect ratio is stretched;
        // SVG's default preserveAspectRatio keeps the ratio and centres the content instead.
        g.scale(image.getWidth() / box[2], image.getHeight() / box[3]);
        g.translate(-box[0], -box[1]);
        draw(g, svg, Color.BLACK, null, 1);
        g.dispose();
        return image;
    }

    /**
     * The element with the paint it inherits (null: none), and its children.
     */
    private static void draw(Graphics2D g, Element element, Color fill, Color stroke, double strokeWidth) {
        AffineTransform saved = g.getTransform();
        // Only translate and scale are applied; rotate, skewX, skewY and matrix are skipped here,
        // whereas SVG applies them.
        Matcher transform = TRANSFORM.matcher(element.getAttribute("transform"));
        while (transform.find()) {
            double[] v = numbers(transform.group(2));
            if (transform.group(1).equals("translate")) {
                g.translate(v[0], v.length > 1 ? v[1] : 0);
            } else {
                g.scale(v[0], v.length > 1 ? v[1] : v[0]);
            }
        }
        // Opacity, fill-opacity and stroke-opacity are not read, and rgb() or currentColor values
        // fall back to the inherited paint, while SVG honours all of these.
        fill = color(style(element, "fill"), fill);
        stroke = color(style(element, "stroke"), stroke);
        double[] width = numbers(style(element, "stroke-width"));
        strokeWidth = width.length > 0 ? width[0] : strokeWidth;
        Shape shape = null;
        switch (element.getTagName()) {
            case "svg":
            case "g":
                for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        draw(g, (Element) child, fill, stroke, strokeWidth);
                    }
                }
                break;
            case "rect":
                shape = new Rectangle2D.Double(number(element, "x", 0), number(element, "y", 0), number(element, "width", 0),
                                               number(element, "height", 0));
                break;
            case "circle":
                double r = number(element, "r", 0);
                shape = new Ellipse2D.Double(number(element, "cx", 0) - r, number(element, "cy", 0) - r, 2 * r, 2 * r);
                break;
            case "ellipse":
                double rx = number(element, "rx", 0);
                double ry = number(element, "ry", 0);
                shape = new Ellipse2D.Double(number(element, "cx", 0) - rx, number(element, "cy", 0) - ry, 2 * rx, 2 * ry);
                break;
            case "line":
                shape = new Line2D.Double(number(element, "x1", 0), number(element, "y1", 0), number(element, "x2", 0),
                                          number(element, "y2", 0));
                break;
            case "polygon":
            case "polyline":
                double[] points = numbers(element.getAttribute("points"));
                Path2D.Double polygon = new Path2D.Double();
                for (int i = 0; i + 1 < points.length; i += 2) {
                    if (i == 0) {
                        polygon.moveTo(points[i], points[i + 1]);
                    } else {
                        polygon.lineTo(points[i], points[i + 1]);
                    }
                }
                if (element.getTagName().equals("polygon") && points.length > 1) {
                    polygon.closePath();
                }
                shape = polygon;
                break;
            case "path":
                shape = path(element.getAttribute("d"));
                break;
            case "text":
                if (fill != null) {
                    // font-size is read only as an attribute, not from style as stroke-width is,
                    // and text-anchor is ignored; SVG takes both.
                    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont((float) number(element, "font-size", 16)));
                    g.setColor(fill);
                    g.drawString(element.getTextContent().trim(), (float) number(element, "x", 0), (float) number(element, "y", 0));
                }
                break;
            default:
                break;
        }
        if (shape != null && fill != null) {
            g.setColor(fill);
            g.fill(shape);
        }
        if (shape != null && stroke != null) {
            g.setColor(stroke);
            g.setStroke(new BasicStroke((float) strokeWidth));
            g.draw(shape);
        }
        g.setTransform(saved);
    }

    /**
     * The commands M, L, H, V, C, Q and Z, relative in lower case; a command's numbers may repeat
     * it (after M, as L); the path ends at any other command.
     */
    private static Path2D path(String d) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = PATH_TOKEN.matcher(d);
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        Path2D.Double path = new Path2D.Double();
        char command = 'M';
        double x = 0;
        double y = 0;
        for (int i = 0; i < tokens.size(); ) {
            boolean read = Character.isLetter(tokens.get(i).charAt(0));
            if (read) {
                command = tokens.get(i++).charAt(0);
            }
            double[] v = new double[6];
            int count = "Zz".indexOf(command) >= 0 ? 0 : "HhVv".indexOf(command) >= 0 ? 1 : "Cc".indexOf(command) >= 0 ? 6
                        : "Qq".indexOf(command) >= 0 ? 4 : 2;
            if (count == 0 && !read) {
                return path;
            }
            for (int j = 0; j < count; j++) {
                v[j] = Double.parseDouble(tokens.get(i++));
            }
            double dx = Character.isLowerCase(command) ? x : 0;
            double dy = Character.isLowerCase(command) ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    path.moveTo(x = dx + v[0], y = dy + v[1]);
                    command = Character.isLowerCase(command) ? 'l' : 'L';
                    break;
                case 'L':
                    path.lineTo(x = dx + v[0], y = dy + v[1]);
                    break;
                case 'H':
                    path.lineTo(x = dx + v[0], y);
                    break;
                case 'V':
                    path.lineTo(x, y = dy + v[0]);
                    break;
                case 'C':
                    path.curveTo(dx + v[0], dy + v[1], dx + v[2], dy + v[3], x = dx + v[4], y = dy + v[5]);
                    break;
                case 'Q':
                    path.quadTo(dx + v[0], dy + v[1], x = dx + v[2], y = dy + v[3]);
                    break;
                case 'Z':
                    path.closePath();
                    x = path.getCurrentPoint().getX();
                    y = path.getCurrentPoint().getY();
                    break;
                default:
                    return path;
            }
        }
        return path;
    }

    /**
     * The attribute, or the property of that name in the style attribute; "" for neither.
     */
    private static String style(Element element, String name) {
        Matcher matcher = Pattern.compile("(^|;)\\s*" + name + "\\s*:([^;]*)").matcher(element.getAttribute("style"));
        return matcher.find() ? matcher.group(2).trim() : element.getAttribute(name).trim();
    }

    /**
     * A colour by name or #rgb or #rrggbb, null for none, the inherited one for any other value.
     */
    private static Color color(String value, Color inherited) {
        if (value.equals("none")) {
            return null;
        } else if (value.matches("#[0-9a-fA-F]{6}")) {
            return new Color(Integer.parseInt(value.substring(1), 16));
        } else if (value.matches("#[0-9a-fA-F]{3}")) {
            return new Color(Integer.parseInt(value.substring(1).replaceAll("(.)", "$1$1"), 16));
        }
        return NAMES.containsKey(value.toLowerCase()) ? NAMES.get(value.toLowerCase()) : inherited;
    }

    /**
     * The attribute's first number (a unit after it is left out), the default without one.
     */
    private static double number(Element element, String name, double defaultValue) {
        double[] values = numbers(element.getAttribute(name));
        return values.length > 0 ? values[0] : defaultValue;
    }

    private static double[] numbers(String text) {
        Matcher matcher = NUMBER.matcher(text);
        List<Double> values = new ArrayList<>();
        while (matcher.find()) {
            values.add(Double.parseDouble(matcher.group()));
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
