package com.weldezo.is.ir.provider;

import com.weldezo.is.ir.provider.defs.ResponseTimes;
import com.weldezo.is.ir.provider.defs.SessionRequestBean;
import com.weldezo.is.ir.provider.defs.View;
import com.weldezo.is.ir.provider.defs.Vignette;
import com.weldezo.is.ir.provider.exceptions.NoVignetteSpecifiedException;
import com.weldezo.is.ir.provider.parsers.query.IRModifierListConverter;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.Sleng;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.sleng.ir.MapSlotEnum;
import com.weldezo.is.sleng.ir.Material;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parsed image rendering request: its type and debug mode, the vignette it renders with the
 * objects it selects and the materials it applies to them, in query order, and its view. It
 * compiles into SLENG: the vignette opened, a render state created, each selection and material
 * applied to it, and the render state rendered at the view's size.
 */
public class IRRequest {
  @NotNull
  private final RequestContext context;
  @NotNull
  private final String netPath;
  @NotNull
  private final String query;
  @NotNull
  private final ModifierList<IRModifierEnum> modifiers;
  @NotNull
  private final RequestTypeSpec requestType;
  @NotNull
  private final DebugInfoEnum debugInfo;
  @Nullable
  private final CacheSpec cache;
  @NotNull
  private final Vignette vignette;
  @NotNull
  private final View view;
  @NotNull
  private final ResponseTimes responseTimes;
  @NotNull
  private final Option<String> previousObject;
  @NotNull
  private final List<Step> steps = CollectionUtil.list();
  @Nullable
  private RuleSetResults ruleSetResults;

  public IRRequest(@NotNull RequestContext context, @NotNull String netPath, @NotNull String query,
                   @NotNull ModifierList<IRModifierEnum> modifiers, @NotNull RequestTypeSpec requestType,
                   @NotNull DebugInfoEnum debugInfo, @Nullable CacheSpec cache, @NotNull Vignette vignette,
                   @NotNull View view, @NotNull ResponseTimes responseTimes, @NotNull Option<String> previousObject) {
    this.context = context;
    this.netPath = netPath;
    this.query = query;
    this.modifiers = modifiers;
    this.requestType = requestType;
    this.debugInfo = debugInfo;
    this.cache = cache;
    this.vignette = vignette;
    this.view = view;
    this.responseTimes = responseTimes;
    this.previousObject = previousObject;
  }

  /**
   * Selects the vignette objects of that name; a name the vignette does not hold fails the render.
   */
  public void addObject(@NotNull String object) {
    steps.add(new Step(object, null, null));
  }

  /**
   * Applies a material record to the selected objects: its colour, or for a texture the image at
   * texturePath.
   */
  public void addMaterial(@NotNull ObjectRecord material, @Nullable String texturePath) {
    steps.add(new Step(null, material, texturePath));
  }

  @NotNull
  public RequestContext getContext() {
    return context;
  }

  /**
   * The catalog of the vignette.
   */
  @NotNull
  public Catalog getCatalog() {
    return vignette.getRecord().getCatalog();
  }

  @NotNull
  public String getNetPath() {
    return netPath;
  }

  @NotNull
  public String getQuery() {
    return query;
  }

  /**
   * The modifiers of the record and the query, macros resolved, as a query.
   */
  @NotNull
  public String getResolvedQuery() {
    return IRModifierListConverter.irModifierListConverter().revert(modifiers);
  }

  @NotNull
  public RequestTypeEnum getRequestType() {
    return requestType.type;
  }

  @NotNull
  public DebugInfoEnum getDebugInfo() {
    return debugInfo;
  }

  /**
   * The client cache use cache= asks for, else the given default.
   */
  @NotNull
  public CacheEnum getClientCaching(@NotNull CacheEnum defaultValue) {
    return cache == null ? defaultValue : cache.getClient();
  }

  /**
   * The server cache use cache= asks for, else the given default.
   */
  @NotNull
  public CacheEnum getServerCaching(@NotNull CacheEnum defaultValue) {
    return cache == null ? defaultValue : cache.getServer();
  }

  @NotNull
  public Vignette getVignette() {
    return vignette;
  }

  @NotNull
  public View getView() {
    return view;
  }

  @NotNull
  public ResponseTimes getResponseTimes() {
    return responseTimes;
  }

  @Nullable
  public RuleSetResults getRuleSetResults() {
    return ruleSetResults;
  }

  public void setRuleSetResults(@NotNull RuleSetResults ruleSetResults) {
    this.ruleSetResults = ruleSetResults;
  }

  /**
   * What a session keeps of this request once rendered, with the object the render selected last.
   */
  @NotNull
  public SessionRequestBean createSessionRequest(@NotNull Option<String> selectedObject) throws NoVignetteSpecifiedException {
    return new SessionRequestBean(getCatalog().getRootId(), netPath, getVignettePath(), selectedObject);
  }

  /**
   * The code of the rendered image with the view's output settings.
   */
  @NotNull
  public byte[] generateSleng(boolean doComments) throws ImageAccessException, NoVignetteSpecifiedException {
    SlengCodeGenerator generator = new SlengCodeGenerator(doComments, false);
    view.generateSleng(generator, doComments);
    generateVignetteSleng(generator, doComments);
    return generator.getCode();
  }

  /**
   * The code of the rendered vignette as a layer of another request, which sets the output.
   */
  @NotNull
  public byte[] generateNestedSleng() throws ImageAccessException, NoVignetteSpecifiedException {
    SlengCodeGenerator generator = new SlengCodeGenerator(false, false);
    generateVignetteSleng(generator, false);
    return generator.getCode();
  }

  private void generateVignetteSleng(@NotNull Sleng sleng, boolean doComments)
      throws ImageAccessException, NoVignetteSpecifiedException {
    sleng.irOpenVignette(getVignettePath());
    sleng.rsCreateRenderState();
    // a session selects the object its previous request ended on, if this vignette still has it
    for (String object : previousObject) {
      sleng.rsSelectObject(object, ObjectSelFailEnum.IGNORE);
    }
    for (Step step : steps) {
      if (step.object != null) {
        sleng.rsSelectObject(step.object, ObjectSelFailEnum.ERROR);
      } else {
        assert step.material != null;
        if (doComments) {
          sleng.comment("material " + step.material.getName());
        }
        applyMaterial(sleng, step.material, step.texturePath);
      }
    }
    sleng.irApplyRenderState(view.getRenderView());
  }

  /**
   * The material's props are named as the image server names them: MaterialType (COLOR or TEXTURE,
   * a texture when the record gives neither type nor colour) and MaterialColor (0xRRGGBBAA).
   */
  private static void applyMaterial(@NotNull Sleng sleng, @NotNull ObjectRecord material, @Nullable String texturePath)
      throws ImageAccessException {
    String name = material.getName();
    Color color = material.getMaterialColor();
    MaterialTypeEnum type = material.getMaterialType();
    if (type == null) {
      type = color == null ? MaterialTypeEnum.TEXTURE : MaterialTypeEnum.COLOR;
    }
    Map<String, String> props = CollectionUtil.treeMap();
    props.put("MaterialType", type.name());
    if (color != null) {
      props.put("MaterialColor", color.toHexString());
    }
    sleng.rsCreateMaterial(name);
    sleng.rsSetMaterialProps(Material.material(props));
    if (type == MaterialTypeEnum.TEXTURE && texturePath != null) {
      sleng.irOpenImage(texturePath);
      sleng.rsCreateTexture(name);
      sleng.rsApplyTexture(MapSlotEnum.COLOR);
    }
    sleng.rsApplyMaterial(0);
  }

  @NotNull
  private String getVignettePath() throws NoVignetteSpecifiedException {
    String path = vignette.getPath();
    if (path == null) {
      throw new NoVignetteSpecifiedException(netPath);
    }
    return path;
  }

  private static final class Step {
    @Nullable
    final String object;
    @Nullable
    final ObjectRecord material;
    @Nullable
    final String texturePath;

    Step(@Nullable String object, @Nullable ObjectRecord material, @Nullable String texturePath) {
      this.object = object;
      this.material = material;
      this.texturePath = texturePath;
    }
  }
}
