/*
 * Wraps a render state that the image server created for a vignette view, and turns each Java call
 * into one ReqRenderStateCommand. That command carries a command code, a view id or 0, an optional
 * name, a numbers array and a props array. createRenderState is the only way to get an instance,
 * since the constructor is private and needs the id the server answered. Every command goes
 * through the same private send. View ids come from the layer's IppImageAccess, and material or
 * texture props are converted from string maps. The query methods that return Option log failures
 * and return none, while the other methods pass failures to the caller.
 */
package com.weldezo.is.sleng.ipp.ir;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropPixel;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.ReqRenderStateCommand;
import com.weldezo.is.ipp.messages.ReqRenderStateCreate;
import com.weldezo.is.ipp.messages.ResRenderStateCommand;
import com.weldezo.is.ipp.messages.ResRenderStateCreate;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppImageAccess;
import com.weldezo.is.sleng.ipp.IppImageServer;
import com.weldezo.is.sleng.ipp.Util;
import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.sleng.ir.Texture;
import com.weldezo.is.sleng.ir.VisibilityEnum;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The render state of a vignette view on an image server: each call is a ReqRenderStateCommand on
 * it. Material and texture props go by their IppPropId names.
 */
public class IppRenderStateImpl extends IppRenderState {
  private static final Logger LOGGER = Logger.getLogger(IppRenderStateImpl.class.getName());
  /**
   * These shared empty arrays serve commands that carry no numbers or no props, so send never
   * receives null for them.
   */
  private static final double[] NO_NUMBERS = new double[0];
  private static final IppProp[] NO_PROPS = new IppProp[0];

  /**
   * The connection is fetched from the server on every command and not held, so each send uses
   * whatever getConnection returns at that moment.
   */
  @NotNull
  private final IppImageServer imageServer;

  /**
   * A new render state over the vignette layer's view, holding what the previous one held when one
   * is given.
   */
  @NotNull
  public static IppRenderStateImpl createRenderState(@NotNull IppImageServer imageServer, @NotNull Layer vignetteLayer,
                                                     @Nullable IppRenderState previous) throws ImageAccessException {
    // A null previous is sent as id 0. The id the server answers becomes this object's id.
    ResRenderStateCreate response = imageServer.getConnection().send(
        new ReqRenderStateCreate(0, viewId(vignetteLayer), previous == null ? 0 : previous.getRenderStateId(), 0));
    return new IppRenderStateImpl(imageServer, response.renderStateId());
  }

  /**
   * The names of the vignette's objects.
   */
  @NotNull
  public List<String> getObjects() throws IppAccessException {
    // The names array from the answer is wrapped as a fixed-size list, so callers cannot add or
    // remove entries.
    return Arrays.asList(send(ReqRenderStateCommand.GET_OBJECTS, 0, null, NO_NUMBERS, NO_PROPS).names());
  }

  public void selectDefaultObject() throws ImageAccessException {
    send(ReqRenderStateCommand.SELECT_DEFAULT_OBJECT, 0, null, NO_NUMBERS, NO_PROPS);
  }

  public void selectObject(@NotNull String object, @NotNull ObjectSelFailEnum fail) throws ImageAccessException {
    // The failure mode travels as its ordinal in the numbers array, so reordering
    // ObjectSelFailEnum changes the value sent.
    send(ReqRenderStateCommand.SELECT_OBJECT, 0, object, new double[]{fail.ordinal()}, NO_PROPS);
  }

  public void selectObjectXY(@NotNull Layer vignetteLayer, int x, int y, int zDepth, @NotNull ObjectSelFailEnum fail)
      throws ImageAccessException {
    // The numbers are x, y, zDepth and the failure ordinal, in that order. For example, 12, 30, 0
    // and ordinal 1 send {12.0, 30.0, 0.0, 1.0}.
    send(ReqRenderStateCommand.SELECT_OBJECT_XY, viewId(vignetteLayer), null, new double[]{x, y, zDepth, fail.ordinal()},
         NO_PROPS);
  }

  @NotNull
  public Option<String> getSelectedObject() {
    try {
      String[] names = send(ReqRenderStateCommand.GET_SELECTED_OBJECT, 0, null, NO_NUMBERS, NO_PROPS).names();
      // An empty answer gives none, and any names past the first are ignored.
      return names.length == 0 ? Option.<String>none() : Option.some(names[0]);
    } catch (IppAccessException e) {
      // Failures are logged and reported as none, so a caller cannot tell a failed request from no
      // selection.
      LOGGER.log(Level.WARNING, "Failed to get the selected object of render state " + getRenderStateId(), e);
      return Option.none();
    }
  }

  public void createMaterial(@NotNull String name) throws ImageAccessException {
    send(ReqRenderStateCommand.CREATE_MATERIAL, 0, name, NO_NUMBERS, NO_PROPS);
  }

  public void loadTemplateDefault(@NotNull Layer vignetteLayer, @NotNull Material material) throws ImageAccessException {
    // The material's string props are converted to IppProps keyed by IppPropId names, as done in
    // props.
    send(ReqRenderStateCommand.LOAD_TEMPLATE_DEFAULT, viewId(vignetteLayer), null, NO_NUMBERS, props(material.props));
  }

  public void loadTemplateName(@NotNull Layer vignetteLayer, @NotNull String name) throws ImageAccessException {
    send(ReqRenderStateCommand.LOAD_TEMPLATE_NAME, viewId(vignetteLayer), name, NO_NUMBERS, NO_PROPS);
  }

  public void loadTemplateId(@NotNull Layer vignetteLayer, int id) throws ImageAccessException {
    send(ReqRenderStateCommand.LOAD_TEMPLATE_ID, viewId(vignetteLayer), null, new double[]{id}, NO_PROPS);
  }

  public void loadMaterialName(@NotNull Layer vignetteLayer, @NotNull String name) throws ImageAccessException {
    send(ReqRenderStateCommand.LOAD_MATERIAL_NAME, viewId(vignetteLayer), name, NO_NUMBERS, NO_PROPS);
  }

  public void loadMaterialId(@NotNull Layer vignetteLayer, int id) throws ImageAccessException {
    send(ReqRenderStateCommand.LOAD_MATERIAL_ID, viewId(vignetteLayer), null, new double[]{id}, NO_PROPS);
  }

  public void setMaterialProps(@NotNull Material material) throws ImageAccessException {
    // This command sends view id 0, and only the props are carried.
    send(ReqRenderStateCommand.SET_MATERIAL_PROPS, 0, null, NO_NUMBERS, props(material.props));
  }

  public void applyMaterial(int instanceId) throws ImageAccessException {
    send(ReqRenderStateCommand.APPLY_MATERIAL, 0, null, new double[]{instanceId}, NO_PROPS);
  }

  public void moveDecal(@NotNull Layer vignetteLayer, double x, double y, boolean physical) throws ImageAccessException {
    // physical is sent as 1 or 0, because the numbers array holds only doubles.
    send(ReqRenderStateCommand.MOVE_DECAL, viewId(vignetteLayer), null, new double[]{x, y, physical ? 1 : 0}, NO_PROPS);
  }

  public void applyMap(@NotNull MapSlotEnum slot, @NotNull MapSlotEnum remap, @NotNull Color color, @NotNull Color bgColor)
      throws ImageAccessException {
    // The two slots go as ordinals, and the two colours go as pixel props named MaterialColor and
    // MaterialBgc.
    send(ReqRenderStateCommand.APPLY_MAP, 0, null, new double[]{slot.ordinal(), remap.ordinal()},
         new IppProp[]{new IppPropPixel(IppPropId.MaterialColor, Util.toIppPixel(color)),
                       new IppPropPixel(IppPropId.MaterialBgc, Util.toIppPixel(bgColor))});
  }

  public void createTexture(@NotNull String name, @NotNull Layer layer) throws ImageAccessException {
    // The view id sent is that of the given layer, which need not be the vignette layer.
    send(ReqRenderStateCommand.CREATE_TEXTURE, viewId(layer), name, NO_NUMBERS, NO_PROPS);
  }

  @NotNull
  public Option<Size> getActiveTextureSize() {
    try {
      double[] size = send(ReqRenderStateCommand.GET_ACTIVE_TEXTURE_SIZE, 0, null, NO_NUMBERS, NO_PROPS).numbers();
      // An answer with fewer than two numbers gives none. Otherwise the first two are width and
      // height, so {300, 200} gives a 300 by 200 size.
      return size.length < 2 ? Option.<Size>none() : Option.some(Size.size(size[0], size[1]));
    } catch (IppAccessException e) {
      LOGGER.log(Level.WARNING, "Failed to get the texture size of render state " + getRenderStateId(), e);
      return Option.none();
    }
  }

  public void setTextureAnchor(double x, double y) throws ImageAccessException {
    send(ReqRenderStateCommand.SET_TEXTURE_ANCHOR, 0, null, new double[]{x, y}, NO_PROPS);
  }

  public void setTextureModelSize(double width, double height, double dpi) throws ImageAccessException {
    send(ReqRenderStateCommand.SET_TEXTURE_MODEL_SIZE, 0, null, new double[]{width, height, dpi}, NO_PROPS);
  }

  public void setTextureProps(@NotNull Texture texture) throws ImageAccessException {
    send(ReqRenderStateCommand.SET_TEXTURE_PROPS, 0, null, NO_NUMBERS, props(texture.props));
  }

  public void applyTexture(@NotNull MapSlotEnum slot) throws ImageAccessException {
    send(ReqRenderStateCommand.APPLY_TEXTURE, 0, null, new double[]{slot.ordinal()}, NO_PROPS);
  }

  public void showAllObjects() throws ImageAccessException {
    send(ReqRenderStateCommand.SHOW_ALL_OBJECTS, 0, null, NO_NUMBERS, NO_PROPS);
  }

  public void changeObjectVisibility(@NotNull VisibilityEnum visibility) throws ImageAccessException {
    send(ReqRenderStateCommand.CHANGE_OBJECT_VISIBILITY, 0, null, new double[]{visibility.ordinal()}, NO_PROPS);
  }

  /**
   * A failure is logged, as for the views of an image access.
   */
  public void dispose() {
    try {
      send(ReqRenderStateCommand.DISPOSE, 0, null, NO_NUMBERS, NO_PROPS);
    } catch (IppAccessException e) {
      LOGGER.log(Level.SEVERE, "Failed to dispose render state " + getRenderStateId(), e);
    }
  }

  private IppRenderStateImpl(@NotNull IppImageServer imageServer, int renderStateId) {
    super(renderStateId);
    this.imageServer = imageServer;
  }

  /**
   * Every command goes through here. It stamps the request with this state's id and sends it over
   * the image server's current connection, and the two 0 arguments are the same for every command.
   */
  @NotNull
  private ResRenderStateCommand send(int command, int viewId, @Nullable String name, @NotNull double[] numbers,
                                     @NotNull IppProp[] props) throws IppAccessException {
    return imageServer.getConnection().send(
        new ReqRenderStateCommand(0, getRenderStateId(), command, viewId, name, numbers, props, 0));
  }

  private static int viewId(@NotNull Layer layer) throws ImageAccessException {
    // The cast throws ClassCastException if the layer's image access is not an IppImageAccess.
    return ((IppImageAccess) layer.getImageAccess()).getViewId();
  }

  @NotNull
  private static IppProp[] props(@NotNull Map<String, String> props) {
    // The array is sized from the map and filled in the map's iteration order. For example,
    // {Gloss=0.4} gives one IppPropString with IppPropId.valueStatic("Gloss") and the string value
    // 0.4.
    IppProp[] result = new IppProp[props.size()];
    int i = 0;
    for (Map.Entry<String, String> prop : props.entrySet()) {
      result[i++] = new IppPropString(IppPropId.valueStatic(prop.getKey()), prop.getValue());
    }
    return result;
  }
}
