/*
 * Keeps images in a concurrent map keyed by view id, with one counter handing out both view ids
 * and state ids, so the two never share a number. register builds the instance, adds one handler
 * per request type to the server, then passes the instance to ImageServerSaving. Creating a view
 * takes two numbers from the counter. Each op builds a new ARGB image through draw, drawOver, copy
 * or convolve, then stores it under the same view id with a fresh state id through change.
 * ReqImageRect is refused once its state id no longer matches the stored view, so a client must
 * read pixels of the latest state.
 */
package com.weldezo.is.stubs;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.IppImageAnchorPath;
import com.weldezo.is.ipp.messages.IppImageAnchorUrl;
import com.weldezo.is.ipp.messages.IppImageRect;
import com.weldezo.is.ipp.messages.IppMat3x2;
import com.weldezo.is.ipp.messages.IppPixel;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropPixel;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.IppRaster;
import com.weldezo.is.ipp.messages.IppRect;
import com.weldezo.is.ipp.messages.ReqImageContentBbox;
import com.weldezo.is.ipp.messages.ReqImageOpAffine;
import com.weldezo.is.ipp.messages.ReqImageOpBlur;
import com.weldezo.is.ipp.messages.ReqImageOpClip;
import com.weldezo.is.ipp.messages.ReqImageOpColorConvert;
import com.weldezo.is.ipp.messages.ReqImageOpCrop;
import com.weldezo.is.ipp.messages.ReqImageOpExtractAlpha;
import com.weldezo.is.ipp.messages.ReqImageOpInvert;
import com.weldezo.is.ipp.messages.ReqImageOpMask;
import com.weldezo.is.ipp.messages.ReqImageOpMerge;
import com.weldezo.is.ipp.messages.ReqImageOpOpacity;
import com.weldezo.is.ipp.messages.ReqImageOpRemoveAlpha;
import com.weldezo.is.ipp.messages.ReqImageOpRotate;
import com.weldezo.is.ipp.messages.ReqImageOpScaleWithPrefilter;
import com.weldezo.is.ipp.messages.ReqImageOpSetResolution;
import com.weldezo.is.ipp.messages.ReqImageOpSharpen;
import com.weldezo.is.ipp.messages.ReqImageOpText;
import com.weldezo.is.ipp.messages.ReqImageRect;
import com.weldezo.is.ipp.messages.ReqImageVersionKey;
import com.weldezo.is.ipp.messages.ReqImageViewCopy;
import com.weldezo.is.ipp.messages.ReqImageViewCreate;
import com.weldezo.is.ipp.messages.ReqImageViewCreateSolid;
import com.weldezo.is.ipp.messages.ReqImageViewDispose;
import com.weldezo.is.ipp.messages.ReqImageViewProps;
import com.weldezo.is.ipp.messages.ResImageNamedPathsBbox;
import com.weldezo.is.ipp.messages.ResImageOp;
import com.weldezo.is.ipp.messages.ResImageRect;
import com.weldezo.is.ipp.messages.ResImageVersionKey;
import com.weldezo.is.ipp.messages.ResImageViewCreate;
import com.weldezo.is.ipp.messages.ResImageViewDispose;
import com.weldezo.is.ipp.messages.ResImageViewProps;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ipp.IppFormatMap;
import com.weldezo.is.stubs.ImageServerStandIn.Failure;
import com.weldezo.is.stubs.ImageServerStandIn.Handler;
import com.weldezo.is.util.geom.ClipPathParser;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the rendering of the image server (the frame is ImageServerStandIn): views of
 * images opened from files under the root folder or from URLs, of SVG documents (ImageServerSvg), or
 * filled with one colour, each an ARGB image that every op replaces with a new state; the view props
 * and version keys the client reads; crop and extend, scale and flip, rotate, affine, merge,
 * opacity, mask, alpha extraction and removal, inversion, blur, sharpening, plain text, plain
 * conversion to gray or RGB, clip paths and the bounds of the content done with java.awt; the
 * resolution kept with the view; ReqImageRect answered with the rectangle asked for, encoded as
 * PNG, JPEG or GIF by ImageIO. Views are shared by all connections until disposed. Other requests
 * (perspective, named paths, unsharp mask, hue, brightness and colour ops, noise, dilation, CMYK,
 * ICC profiles) have no handler and are answered with an ErrMessage; image rendering is
 * ImageServerImageRendering's.
 */
final class ImageServerRendering {

    private static final int RGB = 0x00020002;
    private static final int GRAY = 0x00020001;
    private static final int UNDER = 0x00020001;
    private static final int NORMAL = 0x00020000;
    private static final int POINT_TEXT = 0x00020000;

    static final class View {
        final BufferedImage image;
        final int stateId;
        final double xDpi;
        final double yDpi;

        View(BufferedImage image, int stateId, double xDpi, double yDpi) {
            this.image = image;
            this.stateId = stateId;
            this.xDpi = xDpi;
            this.yDpi = yDpi;
        }
    }

    private final ImageServerStandIn server;
    private final Map<Integer, View> views = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    static ImageServerRendering register(ImageServerStandIn server) {
        ImageServerRendering result = new ImageServerRendering(server);
        result.registerHandlers();
        ImageServerSaving.register(server, result);
        return result;
    }

    private ImageServerRendering(ImageServerStandIn server) {
        this.server = server;
    }

    private void registerHandlers() {
        server.register(ReqImageViewCreate.class, new Handler<ReqImageViewCreate>() {
            @Override
            public InMessage handle(ReqImageViewCreate request) throws Exception {
                return open(request);
            }
        });
        server.register(ReqImageVersionKey.class, new Handler<ReqImageVersionKey>() {
            @Override
            public InMessage handle(ReqImageVersionKey request) throws Failure {
                return new ResImageVersionKey(0, versionKey(request), 0);
            }
        });
        server.register(ReqImageViewCreateSolid.class, new Handler<ReqImageViewCreateSolid>() {
            @Override
            public InMessage handle(ReqImageViewCreateSolid request) {
                BufferedImage image = new BufferedImage(request.width(), request.height(), BufferedImage.TYPE_INT_ARGB);
                fill(image, toColor(request.color()));
                return created(image, 72, 72);
            }
        });
        server.register(ReqImageViewCopy.class, new Handler<ReqImageViewCopy>() {
            @Override
            public InMessage handle(ReqImageViewCopy request) throws Failure {
                View view = view(request.viewId());
                return created(draw(view.image.getWidth(), view.image.getHeight(), null, view.image, new AffineTransform()),
                               view.xDpi, view.yDpi);
            }
        });
        server.register(ReqImageViewDispose.class, new Handler<ReqImageViewDispose>() {
            @Override
            public InMessage handle(ReqImageViewDispose request) throws Failure {
                view(request.viewId());
                views.remove(request.viewId());
                return new ResImageViewDispose(0, 0);
            }
        });
        server.register(ReqImageViewProps.class, new Handler<ReqImageViewProps>() {
            @Override
            public InMessage handle(ReqImageViewProps request) throws Failure {
                View view = view(request.viewId());
                return new ResImageViewProps(0, new IppProp[]{
                        new IppPropInt(IppPropId.XDim, view.image.getWidth()),
                        new IppPropInt(IppPropId.YDim, view.image.getHeight()),
                        new IppPropDouble(IppPropId.XDpi, view.xDpi),
                        new IppPropDouble(IppPropId.YDpi, view.yDpi),
                        new IppPropInt(IppPropId.ColorModel, RGB),
                        new IppPropInt(IppPropId.HasAlpha, hasAlpha(view.image) ? 1 : 0),
                        new IppPropInt(IppPropId.HasEmbeddedPhotoshopPaths, 0),
                        new IppPropInt(IppPropId.HasEmbeddedXmpData, 0)}, 0);
            }
        });
        server.register(ReqImageOpCrop.class, new Handler<ReqImageOpCrop>() {
            @Override
            public InMessage handle(ReqImageOpCrop request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                return change(request.viewId(), draw(size(request.width()), size(request.height()), toColor(request.fill()), image,
                                                     AffineTransform.getTranslateInstance(-request.x(), -request.y())));
            }
        });
        server.register(ReqImageOpScaleWithPrefilter.class, new Handler<ReqImageOpScaleWithPrefilter>() {
            @Override
            public InMessage handle(ReqImageOpScaleWithPrefilter request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                int width = (int) Math.max(1, Math.round(Math.abs(image.getWidth() * request.xFactor())));
                int height = (int) Math.max(1, Math.round(Math.abs(image.getHeight() * request.yFactor())));
                // a negative factor flips the axis about the image's middle
                AffineTransform transform = new AffineTransform();
                transform.translate(request.xFactor() < 0 ? width : 0, request.yFactor() < 0 ? height : 0);
                transform.scale(Math.signum(request.xFactor()) * width / image.getWidth(),
                                Math.signum(request.yFactor()) * height / image.getHeight());
                return change(request.viewId(), draw(width, height, null, image, transform));
            }
        });
        server.register(ReqImageOpRotate.class, new Handler<ReqImageOpRotate>() {
            @Override
            public InMessage handle(ReqImageOpRotate request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                AffineTransform rotation = AffineTransform.getRotateInstance(Math.toRadians(request.angle()));
                Rectangle2D bounds = rotation.createTransformedShape(new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()))
                                             .getBounds2D();
                AffineTransform transform = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
                transform.concatenate(rotation);
                return change(request.viewId(), draw(size(Math.round(bounds.getWidth())), size(Math.round(bounds.getHeight())),
                                                     toColor(request.fill()), image, transform));
            }
        });
        server.register(ReqImageOpAffine.class, new Handler<ReqImageOpAffine>() {
            @Override
            public InMessage handle(ReqImageOpAffine request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                IppMat3x2 m = request.matrix();
                return change(request.viewId(), draw(image.getWidth(), image.getHeight(), toColor(request.background()), image,
                                                     new AffineTransform(m.a(), m.b(), m.c(), m.d(), m.tx(), m.ty())));
            }
        });
        server.register(ReqImageOpMerge.class, new Handler<ReqImageOpMerge>() {
            @Override
            public InMessage handle(ReqImageOpMerge request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                BufferedImage source = view(request.sourceViewId()).image;
                if (request.blendMode() != NORMAL) {
                    throw new Failure(ErrMessage.StatusUnsupported, "Blend mode " + Integer.toHexString(request.blendMode()) + " is not supported");
                }
                AffineTransform at = AffineTransform.getTranslateInstance(request.x(), request.y());
                BufferedImage merged;
                if (request.order() == UNDER) {
                    merged = draw(image.getWidth(), image.getHeight(), null, source, at);
                    drawOver(merged, image, new AffineTransform(), 1);
                } else {
                    merged = draw(image.getWidth(), image.getHeight(), null, image, new AffineTransform());
                    drawOver(merged, source, at, 1);
                }
                return change(request.viewId(), merged);
            }
        });
        server.register(ReqImageOpOpacity.class, new Handler<ReqImageOpOpacity>() {
            @Override
            public InMessage handle(ReqImageOpOpacity request) throws Failure {
                BufferedImage image = view(request.viewId()).image;
                BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                drawOver(result, image, new AffineTransform(), (float) request.opacity());
                return change(request.viewId(), result);
            }
        });
        server.register(ReqImageOpExtractAlpha.class, new Handler<ReqImageOpExtractAlpha>() {
            @Override
            public InMessage handle(ReqImageOpExtractAlpha request) throws Failure {
                BufferedImage image = copy(view(request.viewId()).image);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int alpha = image.getRGB(x, y) >>> 24;
                        image.setRGB(x, y, 0xff000000 | alpha << 16 | alpha << 8 | alpha);
                    }
                }
                return change(request.viewId(), image);
            }
        });
        server.register(ReqImageOpRemoveAlpha.class, new Handler<ReqImageOpRemoveAlpha>() {
            @Override
            public InMessage handle(ReqImageOpRemoveAlpha request) throws Failure {
                BufferedImage image = copy(view(request.viewId()).image);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, image.getRGB(x, y) | 0xff000000);
                    }
                }
                return change(request.viewId(), image);
            }
        });
        server.register(ReqImageOpInvert.class, new Handler<ReqImageOpInvert>() {
            @Override
            public InMessage handle(ReqImageOpInvert request) throws Failure {
                // the mask of ALL is the colour components, of ALPHA the alpha
                int mask = request.component() == 0 ? 0x00ffffff : 0xff000000;
                BufferedImage image = copy(view(request.viewId()).image);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, image.getRGB(x, y) ^ mask);
                    }
                }
                return change(request.viewId(), image);
            }
        });
        server.register(ReqImageOpMask.class, new Handler<ReqImageOpMask>() {
            @Override
            public InMessage handle(ReqImageOpMask request) throws Failure {
                BufferedImage image = copy(view(request.viewId()).image);
                BufferedImage mask = view(request.maskViewId()).image;
                int dx = (int) Math.round(request.x());
                int dy = (int) Math.round(request.y());
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // outside the mask it is black
                        int mx = x - dx;
                        int my = y - dy;
                        int gray = mx >= 0 && my >= 0 && mx < mask.getWidth() && my < mask.getHeight()
                                   ? gray(mask.getRGB(mx, my)) : 0;
                        if (request.invert()) {
                            gray = 255 - gray;
                        }
                        int argb = image.getRGB(x, y);
                        image.setRGB(x, y, ((argb >>> 24) * gray / 255) << 24 | argb & 0x00ffffff);
                    }
                }
                return change(request.viewId(), image);
            }
        });
        server.register(ReqImageOpBlur.class, new Handler<ReqImageOpBlur>() {
            @Override
            public InMessage handle(ReqImageOpBlur request) throws Failure {
                // a box blur of the radius
                int size = 2 * (int) Math.ceil(request.radius()) + 1;
                float[] kernel = new float[size * size];
                Arrays.fill(kernel, 1f / kernel.length);
                return change(request.viewId(), convolve(view(request.viewId()).image, new Kernel(size, size, kernel)));
            }
        });
        server.register(ReqImageOpSharpen.class, new Handler<ReqImageOpSharpen>() {
            @Override
            public InMessage handle(ReqImageOpSharpen request) throws Failure {
                float a = (float) request.amount() / 4;
                return change(request.viewId(), convolve(view(request.viewId()).image,
                                                         new Kernel(3, 3, new float[]{0, -a, 0, -a, 1 + 4 * a, -a, 0, -a, 0})));
            }
        });
        server.register(ReqImageOpColorConvert.class, new Handler<ReqImageOpColorConvert>() {
            @Override
            public InMessage handle(ReqImageOpColorConvert request) throws Failure {
                if (request.profile() != null || request.colorModel() != RGB && request.colorModel() != GRAY) {
                    throw new Failure(ErrMessage.StatusUnsupported, "Only plain conversions to gray and RGB are supported");
                }
                BufferedImage image = copy(view(request.viewId()).image);
                for (int y = 0; y < image.getHeight() && request.colorModel() == GRAY; y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int argb = image.getRGB(x, y);
                        image.setRGB(x, y, argb & 0xff000000 | gray(argb) * 0x010101);
                    }
                }
                return change(request.viewId(), image);
            }
        });
        server.register(ReqImageOpSetResolution.class, new Handler<ReqImageOpSetResolution>() {
            @Override
            public InMessage handle(ReqImageOpSetResolution request) throws Failure {
                return change(request.viewId(), view(request.viewId()).image, request.xDpi(), request.yDpi());
            }
        });
        server.register(ReqImageOpClip.class, new Handler<ReqImageOpClip>() {
            @Override
            public InMessage handle(ReqImageOpClip request) throws Exception {
                BufferedImage image = view(request.viewId()).image;
                IppMat3x2 m = request.transform();
                Area area = new Area(new AffineTransform(m.a(), m.b(), m.c(), m.d(), m.tx(), m.ty())
                                             .createTransformedShape(ClipPathParser.clipPathParser().parse(request.path())));
                if (request.invert()) {
                    Area outside = new Area(new Rectangle(image.getWidth(), image.getHeight()));
                    outside.subtract(area);
                    area = outside;
                }
                BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = result.createGraphics();
                g.setClip(area);
                g.drawImage(image, 0, 0, null);
                g.dispose();
                return change(request.viewId(), result);
            }
        });
        server.register(ReqImageContentBbox.class, new Handler<ReqImageContentBbox>() {
            @Override
            public InMessage handle(ReqImageContentBbox request) throws Failure {
                // an image clear throughout has its first pixel
                BufferedImage image = view(request.viewId()).image;
                Rectangle bounds = new Rectangle(-1, -1);
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        if (image.getRGB(x, y) >>> 24 != 0) {
                            bounds.add(new Rectangle(x, y, 1, 1));
                        }
                    }
                }
                bounds = bounds.isEmpty() ? new Rectangle(1, 1) : bounds;
                return new ResImageNamedPathsBbox(0, bounds.x, bounds.y, bounds.width, bounds.height, 0);
            }
        });
        server.register(ReqImageOpText.class, new Handler<ReqImageOpText>() {
            @Override
            public InMessage handle(ReqImageOpText request) throws Failure {
                return change(request.viewId(), text(view(request.viewId()).image, request));
            }
        });
        server.register(ReqImageRect.class, new Handler<ReqImageRect>() {
            @Override
            public InMessage handle(ReqImageRect request) throws Exception {
                return pixels(request);
            }
        });
    }

    InMessage open(ReqImageViewCreate request) throws Failure, IOException {
        String path;
        BufferedImage image;
        Map<Integer, Object> props = new HashMap<>();
        for (IppProp prop : request.props()) {
            props.put(prop.id(), prop.getValue());
        }
        double xDpi = props.containsKey(IppPropId.XDpi) ? (Double) props.get(IppPropId.XDpi) : 72;
        double yDpi = props.containsKey(IppPropId.YDpi) ? (Double) props.get(IppPropId.YDpi) : 72;
        if (props.containsKey(IppPropId.SvgDocument)) {
            // the anchor is the document's id
            return created(ImageServerSvg.render((byte[]) props.get(IppPropId.SvgDocument), (Integer) props.get(IppPropId.XDim),
                                                 (Integer) props.get(IppPropId.YDim), xDpi, yDpi), xDpi, yDpi);
        } else if (request.image() instanceof IppImageAnchorUrl) {
            path = ((IppImageAnchorUrl) request.image()).url();
            image = ImageIO.read(new URL(path));
        } else if (request.image() instanceof IppImageAnchorPath) {
            path = ((IppImageAnchorPath) request.image()).path();
            File file = new File(server.getRootFolder(), path);
            image = file.isFile() ? ImageIO.read(file) : null;
        } else {
            throw new Failure(ErrMessage.StatusUnsupported, "Only images of the root folder and URLs are opened");
        }
        if (image == null) {
            throw new Failure(ErrMessage.StatusBadImageAnchor, "Unable to open image " + path, new IppPropString(IppPropId.FilePath, path));
        }
        return created(draw(image.getWidth(), image.getHeight(), null, image, new AffineTransform()), xDpi, yDpi);
    }

    /**
     * The text's characters (RTF stripped of its control words; \\fsN sets the size in half points,
     * 12 points otherwise) drawn line by line in SansSerif in TextColor on TextBgColor, scaled by
     * xScale and yScale. Point text (FreeType text, which has no frame, or a point frame) takes the
     * size of the text, other text the size of the view.
     */
    private static BufferedImage text(BufferedImage view, ReqImageOpText request) {
        String rtf = request.text();
        Matcher size = Pattern.compile("\\\\fs(\\d+)").matcher(rtf);
        float points = size.find() ? Integer.parseInt(size.group(1)) / 2f : 12;
        String plain = rtf.replaceAll("\\{\\\\(fonttbl|colortbl|stylesheet|\\*)[^{}]*(\\{[^{}]*\\}[^{}]*)*\\}", "")
                          .replaceAll("\\\\(par|line)\\b ?", "\n")
                          .replaceAll("\\\\([{}\\\\])|\\\\[a-zA-Z]+-?\\d* ?|[{}]", "$1");
        Color color = Color.BLACK;
        Color background = new Color(0, 0, 0, 0);
        for (IppProp prop : request.attributes()) {
            if (prop.id() == IppPropId.TextColor) {
                color = toColor(((IppPropPixel) prop).value());
            } else if (prop.id() == IppPropId.TextBgColor) {
                background = toColor(((IppPropPixel) prop).value());
            }
        }
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(points);
        String[] lines = plain.split("\n", -1);
        Graphics2D measure = view.createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        measure.dispose();
        int width = 1;
        for (String line : lines) {
            width = Math.max(width, metrics.stringWidth(line));
        }
        boolean point = request.frame() == null || request.frame().flowType() == POINT_TEXT;
        BufferedImage image = point
                ? new BufferedImage(size(width * request.xScale()), size(lines.length * metrics.getHeight() * request.yScale()),
                                    BufferedImage.TYPE_INT_ARGB)
                : new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_ARGB);
        fill(image, background);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.scale(request.xScale(), request.yScale());
        g.setFont(font);
        g.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 0, i * metrics.getHeight() + metrics.getAscent());
        }
        g.dispose();
        return image;
    }

    /**
     * The file's modification time and length.
     */
    private String versionKey(ReqImageVersionKey request) throws Failure {
        if (!(request.anchor() instanceof IppImageAnchorPath)) {
            throw new Failure(ErrMessage.StatusUnsupported, "Only images of the root folder have versions");
        }
        String path = ((IppImageAnchorPath) request.anchor()).path();
        File file = new File(server.getRootFolder(), path);
        if (!file.isFile()) {
            throw new Failure(ErrMessage.StatusBadImageAnchor, "Unable to open image " + path, new IppPropString(IppPropId.FilePath, path));
        }
        return file.lastModified() + "-" + file.length();
    }

    /**
     * The rectangle is in output pixels, each scale source pixels wide, encoded as the props say.
     */
    private InMessage pixels(ReqImageRect request) throws Failure, IOException {
        View view = view(request.viewId());
        if (view.stateId != request.stateId()) {
            throw new Failure(ErrMessage.StatusError, "State " + request.stateId() + " of view " + request.viewId() + " is gone");
        }
        IppRect rect = request.addr().rect();
        double scale = request.addr().scale();
        AffineTransform transform = AffineTransform.getTranslateInstance(-rect.x(), -rect.y());
        transform.scale(1 / scale, 1 / scale);
        BufferedImage image = draw(rect.width(), rect.height(), null, view.image, transform);
        return new ResImageRect(0, new IppImageRect(request.addr(), new IppRaster(encode(image, request.props()))), 0);
    }

    /**
     * PNG unless ImageFormat says JPEG or GIF. Without DoAlpha, or in JPEG, the pixels are laid on
     * ViewBackgroundPixel (white when not given).
     */
    static byte[] encode(BufferedImage image, IppProp[] props) throws Failure, IOException {
        String format = "png";
        boolean alpha = true;
        Color background = Color.WHITE;
        float quality = 0.75f;
        for (IppProp prop : props) {
            if (prop.id() == IppPropId.ImageFormat) {
                format = format((Integer) prop.getValue());
            } else if (prop.id() == IppPropId.DoAlpha) {
                alpha = (Integer) prop.getValue() != 0;
            } else if (prop.id() == IppPropId.ViewBackgroundPixel) {
                background = toColor(((IppPropPixel) prop).value());
            } else if (prop.id() == IppPropId.JpegQuality) {
                quality = (Integer) prop.getValue() / 100f;
            }
        }
        if (!alpha || format.equals("jpeg")) {
            BufferedImage flat = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            fill(flat, background);
            drawOver(flat, image, new AffineTransform(), 1);
            image = flat;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (format.equals("jpeg")) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
        }
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static String format(int code) throws Failure {
        if (code == IppFormatMap.slengToIpp(ResponseFormatEnum.PNG)) {
            return "png";
        } else if (code == IppFormatMap.slengToIpp(ResponseFormatEnum.JPEG)) {
            return "jpeg";
        } else if (code == IppFormatMap.slengToIpp(ResponseFormatEnum.GIF)) {
            return "gif";
        }
        throw new Failure(ErrMessage.StatusUnsupported, "Image format " + Integer.toHexString(code) + " is not supported");
    }

    View view(int viewId) throws Failure {
        View view = views.get(viewId);
        if (view == null) {
            throw new Failure(ErrMessage.StatusError, "No view " + viewId);
        }
        return view;
    }

    private ResImageViewCreate created(BufferedImage image, double xDpi, double yDpi) {
        int viewId = ids.incrementAndGet();
        int stateId = ids.incrementAndGet();
        views.put(viewId, new View(image, stateId, xDpi, yDpi));
        return new ResImageViewCreate(0, viewId, stateId, image.getWidth(), image.getHeight(), xDpi, yDpi, 0);
    }

    /**
     * The view's image is replaced by the op's result, under a new state.
     */
    ResImageOp change(int viewId, BufferedImage image) throws Failure {
        View view = view(viewId);
        return change(viewId, image, view.xDpi, view.yDpi);
    }

    private ResImageOp change(int viewId, BufferedImage image, double xDpi, double yDpi) {
        int stateId = ids.incrementAndGet();
        views.put(viewId, new View(image, stateId, xDpi, yDpi));
        return new ResImageOp(0, stateId, image.getWidth(), image.getHeight(), 0);
    }

    /**
     * A new image of the size, filled with the colour (clear when null), with the source drawn
     * through the transform.
     */
    private static BufferedImage draw(int width, int height, Color fill, BufferedImage source, AffineTransform transform) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (fill != null) {
            fill(image, fill);
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setComposite(AlphaComposite.Src);
        g.setClip(transform.createTransformedShape(new Rectangle2D.Double(0, 0, source.getWidth(), source.getHeight())));
        g.drawImage(source, transform, null);
        g.dispose();
        return image;
    }

    private static BufferedImage copy(BufferedImage source) {
        return draw(source.getWidth(), source.getHeight(), null, source, new AffineTransform());
    }

    /**
     * The edges take the nearest pixels of the image.
     */
    private static BufferedImage convolve(BufferedImage source, Kernel kernel) {
        int xPad = kernel.getWidth() / 2;
        int yPad = kernel.getHeight() / 2;
        BufferedImage padded = new BufferedImage(source.getWidth() + 2 * xPad, source.getHeight() + 2 * yPad,
                                                 BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < padded.getHeight(); y++) {
            for (int x = 0; x < padded.getWidth(); x++) {
                padded.setRGB(x, y, source.getRGB(Math.min(Math.max(x - xPad, 0), source.getWidth() - 1),
                                                  Math.min(Math.max(y - yPad, 0), source.getHeight() - 1)));
            }
        }
        return new ConvolveOp(kernel).filter(padded, null).getSubimage(xPad, yPad, source.getWidth(), source.getHeight());
    }

    static int gray(int argb) {
        return ((argb >> 16 & 0xff) * 299 + (argb >> 8 & 0xff) * 587 + (argb & 0xff) * 114) / 1000;
    }

    private static void drawOver(BufferedImage image, BufferedImage source, AffineTransform transform, float opacity) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g.drawImage(source, transform, null);
        g.dispose();
    }

    private static void fill(BufferedImage image, Color color) {
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    private static boolean hasAlpha(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) >>> 24 != 0xff) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A crop size: whole pixels, at least one.
     */
    private static int size(double length) {
        return Math.max(1, (int) Math.ceil(length - 1e-9));
    }

    /**
     * Gray and RGB pixels with alpha; CMYK is turned into RGB plainly.
     */
    private static Color toColor(IppPixel pixel) {
        byte[] c = pixel.comps();
        switch (pixel.pixelType()) {
            case GRAY:
                return new Color(c[0] & 0xff, c[0] & 0xff, c[0] & 0xff, c[1] & 0xff);
            case RGB:
                return new Color(c[0] & 0xff, c[1] & 0xff, c[2] & 0xff, c[3] & 0xff);
            default:
                int k = c[3] & 0xff;
                return new Color((255 - (c[0] & 0xff)) * (255 - k) / 255, (255 - (c[1] & 0xff)) * (255 - k) / 255,
                                 (255 - (c[2] & 0xff)) * (255 - k) / 255, c[4] & 0xff);
        }
    }
}
