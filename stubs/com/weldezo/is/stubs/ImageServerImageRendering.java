/*
 * Reads a vignette's objects when its view opens and keys them by view id, so a render state can
 * only be made for a view opened as a vignette. Render states live in a map under increasing ids
 * until DISPOSE. Each command and each render locks its state, so two connections that share one
 * state run them one at a time. Objects keep the order of their sidecar file, and the last
 * rectangle that contains a point is the object found there. So with "a=0,0,10,10" then
 * "b=5,5,10,10", the point (6,6) belongs to b. Only the MaterialColor prop of a material is read;
 * its colour may be "0xGGAA", "0xRRGGBBAA" or CMYK with a trailing "k". A texture is only tiled
 * from each object's top-left corner. Object props scale the sidecar rectangles by the view's
 * current width over its width when the state was made. So 1000 to 500 halves them.
 */
package com.weldezo.is.stubs;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.IppImageAnchorPath;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.ReqImageOpRenderState;
import com.weldezo.is.ipp.messages.ReqImageViewCreate;
import com.weldezo.is.ipp.messages.ReqRenderStateCommand;
import com.weldezo.is.ipp.messages.ReqRenderStateCreate;
import com.weldezo.is.ipp.messages.ReqRenderStateObjectPropsGet;
import com.weldezo.is.ipp.messages.ResImageViewCreate;
import com.weldezo.is.ipp.messages.ResRenderStateCommand;
import com.weldezo.is.ipp.messages.ResRenderStateCreate;
import com.weldezo.is.ipp.messages.ResRenderStateObjectPropsGet;
import com.weldezo.is.stubs.ImageServerStandIn.Failure;
import com.weldezo.is.stubs.ImageServerStandIn.Handler;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the image rendering of the image server (vignettes, render states). A vignette is
 * a plain image of the root folder whose objects are rectangles named in a sidecar file beside it,
 * the image's name plus ".objects", one "name=x,y,width,height" line (pixels) each, back to front
 * ('#' starts a comment). A render state holds the selected objects, the materials applied to
 * objects and the hidden objects (one made from a previous one starts with its materials and
 * hidden objects); a material is a colour (MaterialColor, 0xRRGGBBAA) or a texture
 * (a view made the texture and applied to the COLOR slot). Rendering a render state into its view
 * tints each object's rectangle with its material: the colour or the tiled texture times the
 * pixel's brightness; hidden objects become clear, and the OBJECT mask clears all but the selected
 * ones. An object's props are its index and its rectangle in the view. Commands it does not know (templates, materials embedded in vignettes, decals, maps,
 * texture placement) are answered with an ErrMessage.
 */
final class ImageServerImageRendering {

    private static final class Material {
        Color color = Color.WHITE;
        BufferedImage texture;
    }

    private static final class State {
        final Map<String, Rectangle> objects;
        final int width;
        final Set<String> selected = new LinkedHashSet<>();
        final Map<String, Material> materials = new LinkedHashMap<>();
        final Set<String> hidden = new LinkedHashSet<>();
        Material material;
        BufferedImage texture;

        State(Map<String, Rectangle> objects, int width) {
            this.objects = objects;
            this.width = width;
        }
    }

    private final ImageServerStandIn server;
    private final ImageServerRendering rendering;
    private final Map<Integer, Map<String, Rectangle>> vignettes = new ConcurrentHashMap<>();
    private final Map<Integer, State> states = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    static void register(ImageServerStandIn server, ImageServerRendering rendering) {
        new ImageServerImageRendering(server, rendering).registerHandlers();
    }

    private ImageServerImageRendering(ImageServerStandIn server, ImageServerRendering rendering) {
        this.server = server;
        this.rendering = rendering;
    }

    private void registerHandlers() {
        // views are opened as before; a vignette's objects are read with it
        server.register(ReqImageViewCreate.class, new Handler<ReqImageViewCreate>() {
            @Override
            public InMessage handle(ReqImageViewCreate request) throws Exception {
                ResImageViewCreate view = (ResImageViewCreate) rendering.open(request);
                if (request.image() instanceof IppImageAnchorPath && ((IppImageAnchorPath) request.image()).vignette()) {
                    vignettes.put(view.viewId(), objects(((IppImageAnchorPath) request.image()).path()));
                }
                return view;
            }
        });
        server.register(ReqRenderStateCreate.class, new Handler<ReqRenderStateCreate>() {
            @Override
            public InMessage handle(ReqRenderStateCreate request) throws Failure {
                Map<String, Rectangle> objects = vignettes.get(request.viewId());
                if (objects == null) {
                    throw new Failure(ErrMessage.StatusError, "View " + request.viewId() + " is no vignette");
                }
                State state = new State(objects, rendering.view(request.viewId()).image.getWidth());
                State previous = states.get(request.previousRenderStateId());
                if (previous != null) {
                    state.materials.putAll(previous.materials);
                    state.hidden.addAll(previous.hidden);
                }
                int id = ids.incrementAndGet();
                states.put(id, state);
                return new ResRenderStateCreate(0, id, 0);
            }
        });
        server.register(ReqRenderStateCommand.class, new Handler<ReqRenderStateCommand>() {
            @Override
            public InMessage handle(ReqRenderStateCommand request) throws Failure {
                return command(request);
            }
        });
        server.register(ReqRenderStateObjectPropsGet.class, new Handler<ReqRenderStateObjectPropsGet>() {
            @Override
            public InMessage handle(ReqRenderStateObjectPropsGet request) throws Failure {
                return objectProps(request);
            }
        });
        server.register(ReqImageOpRenderState.class, new Handler<ReqImageOpRenderState>() {
            @Override
            public InMessage handle(ReqImageOpRenderState request) throws Failure {
                return rendering.change(request.viewId(), render(rendering.view(request.viewId()).image,
                                                                 state(request.renderStateId()), request.mask() == 1));
            }
        });
    }

    private InMessage command(ReqRenderStateCommand request) throws Failure {
        State state = state(request.renderStateId());
        double[] numbers = request.numbers();
        List<String> names = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        synchronized (state) {
            switch (request.command()) {
                case ReqRenderStateCommand.SELECT_DEFAULT_OBJECT:
                    state.selected.clear();
                    if (!state.objects.isEmpty()) {
                        state.selected.add(state.objects.keySet().iterator().next());
                    }
                    break;
                case ReqRenderStateCommand.SELECT_OBJECT:
                    select(state, state.objects.containsKey(request.name()) ? request.name() : null, numbers[0], request.name());
                    break;
                case ReqRenderStateCommand.SELECT_OBJECT_XY:
                    select(state, objectAt(state, numbers[0], numbers[1]), numbers[3], numbers[0] + "," + numbers[1]);
                    break;
                case ReqRenderStateCommand.GET_SELECTED_OBJECT:
                    if (!state.selected.isEmpty()) {
                        names.add(state.selected.iterator().next());
                    }
                    break;
                case ReqRenderStateCommand.GET_OBJECTS:
                    names.addAll(state.objects.keySet());
                    break;
                case ReqRenderStateCommand.CREATE_MATERIAL:
                    state.material = new Material();
                    break;
                case ReqRenderStateCommand.SET_MATERIAL_PROPS:
                    for (IppProp prop : request.props()) {
                        if (prop.id() == IppPropId.MaterialColor) {
                            material(state).color = color((String) prop.getValue());
                        }
                    }
                    break;
                case ReqRenderStateCommand.CREATE_TEXTURE:
                    state.texture = rendering.view(request.viewId()).image;
                    break;
                case ReqRenderStateCommand.GET_ACTIVE_TEXTURE_SIZE:
                    if (state.texture != null) {
                        values.add((double) state.texture.getWidth());
                        values.add((double) state.texture.getHeight());
                    }
                    break;
                case ReqRenderStateCommand.APPLY_TEXTURE:
                    if (numbers[0] != 0 || state.texture == null) {
                        throw new Failure(ErrMessage.StatusUnsupported, "Only an active texture applies, to the COLOR slot");
                    }
                    material(state).texture = state.texture;
                    break;
                case ReqRenderStateCommand.APPLY_MATERIAL:
                    for (String object : state.selected) {
                        state.materials.put(object, material(state));
                    }
                    break;
                case ReqRenderStateCommand.SHOW_ALL_OBJECTS:
                    state.hidden.clear();
                    break;
                case ReqRenderStateCommand.CHANGE_OBJECT_VISIBILITY:
                    if (numbers[0] == 0) {
                        state.hidden.removeAll(state.selected);
                    } else {
                        state.hidden.addAll(state.selected);
                    }
                    break;
                case ReqRenderStateCommand.DISPOSE:
                    states.remove(request.renderStateId());
                    break;
                default:
                    throw new Failure(ErrMessage.StatusUnsupported,
                                      "Render state command " + request.command() + " is not supported by the image server stand-in");
            }
        }
        double[] numbersOut = new double[values.size()];
        for (int i = 0; i < numbersOut.length; i++) {
            numbersOut[i] = values.get(i);
        }
        return new ResRenderStateCommand(0, names.toArray(new String[names.size()]), numbersOut, 0);
    }

    /**
     * An object's index (ident and z order) and its rectangle in the view, which may have been
     * scaled since the render state was made.
     */
    private InMessage objectProps(ReqRenderStateObjectPropsGet request) throws Failure {
        State state = state(request.renderStateId());
        Rectangle area = state.objects.get(request.object());
        if (area == null) {
            throw new Failure(ErrMessage.StatusError, "No object " + request.object() + " in the vignette");
        }
        int index = new ArrayList<>(state.objects.keySet()).indexOf(request.object());
        double scale = (double) rendering.view(request.viewId()).image.getWidth() / state.width;
        return new ResRenderStateObjectPropsGet(0, new IppProp[]{
                new IppPropInt(IppPropId.VignetteViewObjectIdent, index),
                new IppPropInt(IppPropId.VignetteViewObjectZorder, index),
                new IppPropInt(IppPropId.VignetteViewObjectMaskX, (int) Math.round(area.x * scale)),
                new IppPropInt(IppPropId.VignetteViewObjectMaskY, (int) Math.round(area.y * scale)),
                new IppPropInt(IppPropId.VignetteViewObjectMaskWidth, (int) Math.round(area.width * scale)),
                new IppPropInt(IppPropId.VignetteViewObjectMaskHeight, (int) Math.round(area.height * scale))}, 0);
    }

    /**
     * The object (null for none) becomes the selection; none fails when the ObjectSelFailEnum is
     * ERROR and leaves the selection otherwise.
     */
    private static void select(State state, String object, double fail, String what) throws Failure {
        if (object != null) {
            state.selected.clear();
            state.selected.add(object);
        } else if (fail == 1) {
            throw new Failure(ErrMessage.StatusError, "No object " + what + " in the vignette");
        }
    }

    private static Material material(State state) throws Failure {
        if (state.material == null) {
            throw new Failure(ErrMessage.StatusError, "No material created");
        }
        return state.material;
    }

    private State state(int id) throws Failure {
        State state = states.get(id);
        if (state == null) {
            throw new Failure(ErrMessage.StatusError, "No render state " + id);
        }
        return state;
    }

    private static BufferedImage render(BufferedImage vignette, State state, boolean objectMask) {
        BufferedImage image = new BufferedImage(vignette.getWidth(), vignette.getHeight(), BufferedImage.TYPE_INT_ARGB);
        synchronized (state) {
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = vignette.getRGB(x, y);
                    String object = objectAt(state, x, y);
                    if (object == null ? objectMask : state.hidden.contains(object) || objectMask && !state.selected.contains(object)) {
                        argb = 0;
                    } else if (object != null && state.materials.containsKey(object)) {
                        Material material = state.materials.get(object);
                        Rectangle area = state.objects.get(object);
                        int tint = material.texture == null ? material.color.getRGB()
                                   : material.texture.getRGB((x - area.x) % material.texture.getWidth(),
                                                             (y - area.y) % material.texture.getHeight());
                        argb = shade(tint, argb);
                    }
                    image.setRGB(x, y, argb);
                }
            }
        }
        return image;
    }

    /**
     * The topmost object at the point, null for none.
     */
    private static String objectAt(State state, double x, double y) {
        String result = null;
        for (Map.Entry<String, Rectangle> object : state.objects.entrySet()) {
            if (object.getValue().contains(x, y)) {
                result = object.getKey();
            }
        }
        return result;
    }

    /**
     * The tint times the pixel's brightness, with the pixel's alpha.
     */
    private static int shade(int tint, int argb) {
        int brightness = ImageServerRendering.gray(argb);
        int result = argb & 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= (((tint >> shift) & 0xff) * brightness / 255) << shift;
        }
        return result;
    }

    /**
     * "0xGGAA", "0xRRGGBBAA" or "0xCCMMYYKKAAk".
     */
    private static Color color(String hex) throws Failure {
        String digits = hex.replaceFirst("^0x", "").replaceFirst("k$", "");
        long value = Long.parseLong(digits, 16);
        if (hex.endsWith("k") && digits.length() == 10) {
            int k = (int) (value >> 8) & 0xff;
            return new Color((255 - (int) (value >> 32 & 0xff)) * (255 - k) / 255,
                             (255 - (int) (value >> 24 & 0xff)) * (255 - k) / 255,
                             (255 - (int) (value >> 16 & 0xff)) * (255 - k) / 255, (int) value & 0xff);
        } else if (digits.length() == 8) {
            return new Color((int) (value >> 24) & 0xff, (int) (value >> 16) & 0xff, (int) (value >> 8) & 0xff, (int) value & 0xff);
        } else if (digits.length() == 4) {
            int gray = (int) (value >> 8) & 0xff;
            return new Color(gray, gray, gray, (int) value & 0xff);
        }
        throw new Failure(ErrMessage.StatusError, "Not a colour: " + hex);
    }

    /**
     * The objects of the sidecar file of a vignette, back to front.
     */
    private Map<String, Rectangle> objects(String path) throws Failure, IOException {
        File file = new File(server.getRootFolder(), path + ".objects");
        if (!file.isFile()) {
            throw new Failure(ErrMessage.StatusBadImageAnchor, "No objects for vignette " + path,
                              new IppPropString(IppPropId.FilePath, path));
        }
        Map<String, Rectangle> result = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            line = line.replaceFirst("#.*", "").trim();
            if (!line.isEmpty()) {
                String[] entry = line.split("\\s*=\\s*", 2);
                String[] rect = entry[1].split("\\s*,\\s*");
                result.put(entry[0], new Rectangle(Integer.parseInt(rect[0]), Integer.parseInt(rect[1]),
                                                   Integer.parseInt(rect[2]), Integer.parseInt(rect[3])));
            }
        }
        return result;
    }
}
