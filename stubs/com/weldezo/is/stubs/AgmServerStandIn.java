/*
 * Each request's query and form body are parsed into a Params, and the path picks the call. An
 * IllegalArgumentException becomes status 400 and any other exception 500, with the reply body
 * holding the error text. Rendering goes through merged, which splices posted embeds into the
 * Graphic document, and draw, which walks it onto a Canvas. raster implements that Canvas with
 * Java2D and pdf with a hand-built content stream. main starts the server and, where /proc lists
 * the parent pid, a daemon thread exits the JVM once that entry disappears.
 */
package com.weldezo.is.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the AGM server, the separate native FXG renderer that AgmServerRequest starts as
 * "command port pid" and AgmConnection calls; it is not part of this project. Plain HTTP on the port
 * (loopback), the parameters from the query and a form body (fxg, embed.ID, fmt, wid, hei, saveFile,
 * and for mergeAndSave output and file). /healthStatus answers "#S7Z OK" lines, the tenth the memory
 * in use in MB. The renders (render, renderAsRaster, renderAsPDF, renderAndSave, paginateAs*) draw the
 * document plainly: its Rect elements filled with their SolidColor, its text (RichText, TextGraphic,
 * Label, SimpleText) in SansSerif at fontSize in color, and its BitmapImage/BitmapGraphic sources
 * (@Embed of a posted embed, drawn as a nested document, or of an image URL or file), groups moved and
 * scaled; as PNG, JPEG or GIF of wid x hei pixels (else the document's size at dpi), or as a one-page
 * PDF of the document's size in points (rectangles and text; bitmaps are left out). merge and paginate
 * answer the document with its embeds merged in as groups; validate parses it; mergeAndSave writes the
 * pages of the PDF files into one PDF at output (or the merged document at saveFile). SWF is not made
 * (501). It exits when the process pid (the JVM that started it) is gone.
 * Run: java com.weldezo.is.stubs.AgmServerStandIn port [parentPid]
 */
public final class AgmServerStandIn implements HttpHandler {
    private static final Pattern EMBED = Pattern.compile("@Embed\\('(.*)'\\)");

    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private final AtomicInteger requests = new AtomicInteger();
    private final String parentPid;

    public AgmServerStandIn(int port, String parentPid) throws IOException {
        this.parentPid = parentPid;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A document's parameters: the last value of each name, all values of "file", the embeds by id.
     */
    private static final class Params {
        final Map<String, String> values = new HashMap<>();
        final List<String> files = new ArrayList<>();
        final Map<String, String> embeds = new HashMap<>();

        void parse(String text) throws IOException {
            for (String pair : text == null ? new String[0] : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (name.equals("file")) {
                    files.add(value);
                } else if (name.startsWith("embed.")) {
                    embeds.put(name.substring(6), value);
                } else {
                    values.put(name, value);
                }
            }
        }

        String get(String name, String defaultValue) {
            final String value = values.get(name);
            return value == null || value.isEmpty() ? defaultValue : value;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        final String api = exchange.getRequestURI().getPath().substring(1);
        final Params params = new Params();
        params.parse(exchange.getRequestURI().getRawQuery());
        params.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        int status = 200;
        String type = "text/plain";
        byte[] reply;
        try {
            if (api.equals("healthStatus")) {
                reply = health().getBytes(StandardCharsets.UTF_8);
            } else if (api.equals("validate") || api.equals("validatePagination")) {
                document(params.values.get("fxg"));
                for (String embed : params.embeds.values()) {
                    document(embed);
                }
                reply = "#S7Z OK\n".getBytes(StandardCharsets.UTF_8);
            } else if (api.equals("merge") || api.equals("paginate")) {
                reply = xml(merged(params));
                type = "text/xml";
            } else if (api.equals("mergeAndSave")) {
                save(params.files.isEmpty() ? xml(merged(params)) : mergePdfs(params.files),
                     params.get("output", params.get("saveFile", "")));
                reply = "#S7Z OK\n".getBytes(StandardCharsets.UTF_8);
            } else if (api.startsWith("render") || api.startsWith("paginateAs")) {
                final String fmt = api.endsWith("PDF") ? "pdf" : params.get("fmt", "png").split(",")[0].toLowerCase();
                if (api.endsWith("SWF") || fmt.equals("swf")) {
                    status = 501;
                    reply = "SWF is not made by the stand-in".getBytes(StandardCharsets.UTF_8);
                } else {
                    final Document doc = merged(params);
                    reply = fmt.equals("pdf") ? pdf(doc) : raster(doc, params, fmt);
                    type = fmt.equals("pdf") ? "application/pdf" : "image/" + (fmt.startsWith("jp") ? "jpeg" : fmt);
                    if (api.equals("renderAndSave")) {
                        save(reply, params.get("saveFile", params.get("output", "")));
                        reply = "#S7Z OK\n".getBytes(StandardCharsets.UTF_8);
                        type = "text/plain";
                    }
                }
            } else {
                status = 404;
                reply = ("No such call: " + api).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String health() {
        final Runtime runtime = Runtime.getRuntime();
        return "#S7Z OK\n#S7Z AGM server stand-in 1.0\ncopyright: none, a stand-in\nport=" + getPort() + "\npid="
               + ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + "\nparentPid=" + parentPid + "\nuptime="
               + (System.currentTimeMillis() - started) + "\nrequests=" + requests.get() + "\nmaxMemory="
               + runtime.maxMemory() / 1048576 + "M\n" + (runtime.totalMemory() - runtime.freeMemory()) / 1048576 + "M\n";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void save(byte[] data, String file) throws IOException {
        if (file.isEmpty()) {
            throw new IllegalArgumentException("No file to save to");
        }
        final File target = new File(file);
        target.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        }
    }

    private static Document document(String fxg) {
        if (fxg == null) {
            throw new IllegalArgumentException("No FXG document");
        }
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(fxg.getBytes(StandardCharsets.UTF_8)));
            if (!name(doc.getDocumentElement()).equals("Graphic")) {
                throw new IllegalArgumentException("Not an FXG document: " + doc.getDocumentElement().getTagName());
            }
            return doc;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid FXG document: " + e.getMessage(), e);
        }
    }

    private static String name(Element element) {
        final String tag = element.getTagName();
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static double number(Element element, String name, double defaultValue) {
        try {
            return element.hasAttribute(name) ? Double.parseDouble(element.getAttribute(name)) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static double width(Element root) {
        return number(root, "viewWidth", number(root, "width", 100));
    }

    private static double height(Element root) {
        return number(root, "viewHeight", number(root, "height", 100));
    }

    /**
     * The document with each bitmap whose source embeds a posted document replaced by a group of that
     * document, moved to the bitmap's place and scaled to its size.
     */
    private static Document merged(Params params) {
        final Document doc = document(params.values.get("fxg"));
        mergeEmbeds(doc, doc.getDocumentElement(), params.embeds, 0);
        return doc;
    }

    private static void mergeEmbeds(Document doc, Element element, Map<String, String> embeds, int depth) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            final Element bitmap = (Element) child;
            final Matcher embed = EMBED.matcher(bitmap.getAttribute("source"));
            if ((name(bitmap).equals("BitmapImage") || name(bitmap).equals("BitmapGraphic")) && embed.matches()
                && embeds.containsKey(embed.group(1)) && depth < 16) {
                final Element nested = document(embeds.get(embed.group(1))).getDocumentElement();
                final Element group = doc.createElement("Group");
                group.setAttribute("x", String.valueOf(number(bitmap, "x", 0)));
                group.setAttribute("y", String.valueOf(number(bitmap, "y", 0)));
                group.setAttribute("scaleX", String.valueOf(number(bitmap, "width", width(nested)) / width(nested)));
                group.setAttribute("scaleY", String.valueOf(number(bitmap, "height", height(nested)) / height(nested)));
                for (Node part = nested.getFirstChild(); part != null; part = part.getNextSibling()) {
                    group.appendChild(doc.importNode(part, true));
                }
                element.replaceChild(group, bitmap);
                mergeEmbeds(doc, group, embeds, depth + 1);
                child = group;
            } else {
                mergeEmbeds(doc, bitmap, embeds, depth);
            }
        }
    }

    private static byte[] xml(Document doc) throws Exception {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * What the document is drawn on: an image or a PDF page, in the document's coordinates.
     */
    private interface Canvas {
        void push(double x, double y, double scaleX, double scaleY);

        void pop();

        void rect(double x, double y, double width, double height, Color color);

        void text(double x, double y, double size, Color color, String text);

        void image(double x, double y, double width, double height, String source);
    }

    private static void draw(Element element, Canvas canvas) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            final Element e = (Element) child;
            final String name = name(e);
            final double x = number(e, "x", 0);
            final double y = number(e, "y", 0);
            if (name.equals("Group")) {
                canvas.push(x, y, number(e, "scaleX", 1), number(e, "scaleY", 1));
                draw(e, canvas);
                canvas.pop();
            } else if (name.equals("Rect")) {
                final Element fill = first(e, "SolidColor");
                if (fill != null) {
                    canvas.rect(x, y, number(e, "width", 0), number(e, "height", 0), color(fill, "color"));
                }
            } else if (name.equals("RichText") || name.equals("TextGraphic") || name.equals("Label") || name.equals("SimpleText")) {
                canvas.text(x, y, number(e, "fontSize", 12), color(e, "color"), e.getTextContent().trim());
            } else if (name.equals("BitmapImage") || name.equals("BitmapGraphic")) {
                final Matcher embed = EMBED.matcher(e.getAttribute("source"));
                canvas.image(x, y, number(e, "width", 0), number(e, "height", 0), embed.matches() ? embed.group(1) : e.getAttribute("source"));
            } else if (!name.equals("fill") && !name.equals("stroke")) {
                draw(e, canvas);
            }
        }
    }

    private static Element first(Element element, String name) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                final Element found = name(((Element) child)).equals(name) ? (Element) child : first((Element) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Color color(Element element, String name) {
        final String value = element.getAttribute(name).replace("#", "").replace("0x", "");
        final int alpha = (int) Math.round(255 * number(element, "alpha", 1));
        return new Color((value.isEmpty() ? 0 : Integer.parseInt(value, 16)) | alpha << 24, true);
    }

    private static byte[] raster(Document doc, Params params, String fmt) throws IOException {
        final Element root = doc.getDocumentElement();
        final double dpi = Double.parseDouble(params.get("dpi", "72"));
        final int width = Integer.parseInt(params.get("wid", String.valueOf(Math.round(width(root) * dpi / 72))));
        final int height = Integer.parseInt(params.get("hei", String.valueOf(Math.round(height(root) * dpi / 72))));
        final boolean alpha = fmt.equals("png") || fmt.equals("gif");
        final BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        if (!alpha) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
        }
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.scale(width / width(root), height / height(root));
        final List<AffineTransform> saved = new ArrayList<>();
        draw(root, new Canvas() {
            public void push(double x, double y, double scaleX, double scaleY) {
                saved.add(g.getTransform());
                g.translate(x, y);
                g.scale(scaleX, scaleY);
            }

            public void pop() {
                g.setTransform(saved.remove(saved.size() - 1));
            }

            public void rect(double x, double y, double w, double h, Color color) {
                g.setComposite(AlphaComposite.SrcOver);
                g.setColor(color);
                g.fill(new java.awt.geom.Rectangle2D.Double(x, y, w, h));
            }

            public void text(double x, double y, double size, Color color, String text) {
                g.setColor(color);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont((float) size));
                g.drawString(text, (float) x, (float) (y + size));
            }

            public void image(double x, double y, double w, double h, String source) {
                try {
                    final BufferedImage bitmap = source.contains("://") ? ImageIO.read(new URL(source)) : ImageIO.read(new File(source));
                    if (bitmap != null) {
                        g.drawImage(bitmap, (int) x, (int) y, (int) (w > 0 ? w : bitmap.getWidth()), (int) (h > 0 ? h : bitmap.getHeight()), null);
                    }
                } catch (IOException e) {
                    // a bitmap that cannot be read is left out
                }
            }
        });
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, fmt.startsWith("jp") ? "jpeg" : fmt.equals("gif") ? "gif" : "png", out);
        return out.toByteArray();
    }

    /**
     * One page of the document's size in points, its y axis turned downwards as the document's.
     */
    private static byte[] pdf(Document doc) {
        final Element root = doc.getDocumentElement();
        final StringBuilder content = new StringBuilder("1 0 0 -1 0 " + height(root) + " cm\n");
        draw(root, new Canvas() {
            public void push(double x, double y, double scaleX, double scaleY) {
                content.append("q ").append(scaleX).append(" 0 0 ").append(scaleY).append(' ').append(x).append(' ').append(y).append(" cm\n");
            }

            public void pop() {
                content.append("Q\n");
            }

            public void rect(double x, double y, double w, double h, Color color) {
                content.append(rgb(color)).append(" rg ").append(x).append(' ').append(y).append(' ').append(w).append(' ')
                       .append(h).append(" re f\n");
            }

            public void text(double x, double y, double size, Color color, String text) {
                content.append("BT /F1 ").append(size).append(" Tf ").append(rgb(color)).append(" rg 1 0 0 -1 ").append(x)
                       .append(' ').append(y + size).append(" Tm (").append(text.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj ET\n");
            }

            public void image(double x, double y, double w, double h, String source) {
            }
        });
        final List<String[]> pages = new ArrayList<>();
        pages.add(new String[]{width(root) + " " + height(root), content.toString()});
        return pdf(pages);
    }

    private static String rgb(Color color) {
        return color.getRed() / 255.0 + " " + color.getGreen() / 255.0 + " " + color.getBlue() / 255.0;
    }

    /**
     * A PDF of the pages (size in points, content stream), the text in Helvetica.
     */
    private static byte[] pdf(List<String[]> pages) {
        final List<String> objects = new ArrayList<>();
        final StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (String[] page : pages) {
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + "] /Contents " + (objects.size() + 2)
                        + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
            objects.add("<< /Length " + page[1].length() + " >>\nstream\n" + page[1] + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        final int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The pages of PDF files this stand-in wrote, in order, as one PDF.
     */
    private static byte[] mergePdfs(List<String> files) throws IOException {
        final List<String[]> pages = new ArrayList<>();
        final Pattern page = Pattern.compile("/MediaBox \\[0 0 ([^\\]]*)\\].*?stream\\n(.*?)\\nendstream", Pattern.DOTALL);
        for (String file : files) {
            final Matcher matcher = page.matcher(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.ISO_8859_1));
            while (matcher.find()) {
                pages.add(new String[]{matcher.group(1), matcher.group(2)});
            }
        }
        if (pages.isEmpty()) {
            throw new IllegalArgumentException("No pages in " + files);
        }
        return pdf(pages);
    }

    /**
     * Exits when the process of the pid is gone (where /proc tells).
     */
    private static void watch(final String pid) {
        final File process = new File("/proc/" + pid);
        if (pid.isEmpty() || !process.exists()) {
            return;
        }
        final Thread watcher = new Thread(new Runnable() {
            public void run() {
                while (process.exists()) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                System.exit(0);
            }
        }, "parent watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    public static void main(String[] args) throws IOException {
        final String pid = args.length > 1 ? args[1] : "";
        final AgmServerStandIn server = new AgmServerStandIn(Integer.parseInt(args[0]), pid);
        System.out.println("AGM server stand-in on port " + server.getPort());
        watch(pid);
    }
}
