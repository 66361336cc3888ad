/*
 * Turns a rendering request's path and query into an IRRequest in one pass. The context loads the
 * vignette record, the address filters are checked, and the record and query modifiers are merged
 * into one list. From that list come the request type, debug mode, cache, view, response times and
 * the ordered object and material steps. Catalog paths become image server paths through
 * resolvePath, which callers can also use. build changes neither field.
 */
package com.weldezo.is.ir.provider.impl;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.ResponseTimes;
import com.weldezo.is.ir.provider.defs.SessionRequestBean;
import com.weldezo.is.ir.provider.defs.View;
import com.weldezo.is.ir.provider.defs.Vignette;
import com.weldezo.is.ir.provider.parsers.query.IRModifierListConverter;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.FmtSpec;
import com.weldezo.is.provider.IRModifierEnum;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.NullablePair;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builds image rendering requests: the vignette record of the path (IR_VNT in the IR catalog),
 * its IR modifier followed by the query, both with the catalog's IR macros resolved; obj= and
 * src= in their order (src= names a material record, IR_MAT), the view from the catalog and the
 * query. Vignette, texture and image paths are resolved against the root path given, the folder
 * of the image server that image rendering reads ("" for the image server's own root).
 */
public class IRRequestBuilder {
  /**
   * Built once and shared by every build call; it parses the canonical query into IR modifiers.
   */
  private static final Parser<ModifierList<IRModifierEnum>> QUERY_PARSER =
      ParserUtil.parser(IRModifierListConverter.irModifierListConverter());

  @NotNull
  private final AbstractPath rootPath;
  @NotNull
  private final Map<String, EmbeddedProvider<?>> embeddedProviders = CollectionUtil.hashMap();

  public IRRequestBuilder(@NotNull String rootPath) throws ParsingException {
    this.rootPath = new AbstractPath(rootPath);
  }

  /**
   * A later provider for the same prefix replaces the earlier one.
   */
  public void addEmbeddedProvider(@NotNull String prefix, @NotNull EmbeddedProvider<?> provider) {
    embeddedProviders.put(prefix, provider);
  }

  /**
   * The path the image server opens for a catalog path.
   */
  @NotNull
  public String resolvePath(@NotNull String path) throws CatalogException {
    try {
      return new AbstractPath(rootPath, path).getPath();
    } catch (ParsingException e) {
      // A path that AbstractPath cannot parse is rethrown as a CatalogException naming the root
      // and the path, joined by a colon.
      throw new CatalogException("Cannot resolve path: " + rootPath + ':' + path, e);
    }
  }

  /**
   * The context's IR record becomes the record of netPath. In a session (prevRequest) that renders
   * the same vignette again, the object the previous request ended on is selected first.
   */
  @NotNull
  public IRRequest build(@NotNull Option<SessionRequestBean> prevRequest,
                         @NotNull RequestContext context,
                         @NotNull String netPath,
                         @NotNull String query,
                         @NotNull RuleSetResults ruleSetResults,
                         @NotNull String remoteAddr,
                         @NotNull Collection<IPAddressFilter> ipOverrideAddressList) throws ApplicationException {
    // This runs before initMainRecord, so it drops the tracker entry for the IR record the context
    // held until now, keyed by its absolute record path.
    context.getMissingRecordTracker().clearMissingRecord(CatalogUtil.getAbsoluteRecordPath(context.getIrRecord()));
    context.initMainRecord(true, netPath, query, ruleSetResults.attributes, ObjectTypeEnum.IR_VNT);
    ObjectRecord record = context.getIrRecord();
    Catalog catalog = record.getCatalog();
    CatalogUtil.validateClientAddressFilter(catalog, ruleSetResults, remoteAddr, context.getIPAddressOverride(),
                                            ipOverrideAddressList);

    Map<String, ModifierList<IRModifierEnum>> macros = catalog.getIrMacros();
    ModifierList<IRModifierEnum> modifiers = IRModifierListConverter.irModifierList();
    // The record's modifiers go first and the query's after them, so each findLast below lets a
    // query value override the record's. Each part has the catalog's IR macros resolved before it
    // is appended.
    modifiers.append(record.getIrModifier().getResolved(macros));
    modifiers.append(QUERY_PARSER.parse(RequestBuilderUtil.canonicalizeQuery(netPath, query, catalog.isObfuscated(),
                                                                              catalog.isLocked())).getResolved(macros));
    // This runs once both parts are in the list, so it sees the record and query modifiers
    // together.
    modifiers = modifiers.resolveSubstPairs();

    // findLast takes the last occurrence, so when req= is in both the record and the query, the
    // query's value wins; a missing one is defaulted when the request is constructed.
    RequestTypeSpec requestType = (RequestTypeSpec) modifiers.findLast(IRModifierEnum.REQ);
    DebugInfoEnum debugInfo = (DebugInfoEnum) modifiers.findLast(IRModifierEnum.DEBUG);
    String imagePath = record.getImagePath();
    // A null or empty image path leaves the vignette path null. Building still succeeds, and
    // NoVignetteSpecifiedException comes later, when SLENG or the session request needs the path.
    Vignette vignette = new Vignette(record, imagePath == null || imagePath.isEmpty() ? null : resolvePath(imagePath));
    Option<String> previousObject = Option.none();
    // The previous object carries over only when the session's vignette path equals this one; with
    // a null vignette path, String.equals returns false and nothing carries over.
    if (prevRequest.isDefined() && prevRequest.get().getVignettePath().equals(vignette.getPath())) {
      previousObject = prevRequest.get().getSelectedObject();
    }

    List<ObjectRecord> materials = CollectionUtil.list();
    List<NullablePair<IRModifierEnum, ?>> steps = CollectionUtil.list();
    // Only obj= and src= become steps, in query order. Each src= value is looked up now as an
    // IR_MAT record of the vignette's catalog, and the materials list also feeds the last-modified
    // time.
    for (NullablePair<IRModifierEnum, ?> modifier : modifiers.getModifiers()) {
      if (modifier.getKey() == IRModifierEnum.OBJ) {
        steps.add(modifier);
      } else if (modifier.getKey() == IRModifierEnum.SRC) {
        ObjectRecord material = catalog.getRecord((String) modifier.getValue(), ObjectTypeEnum.IR_MAT);
        materials.add(material);
        steps.add(NullablePair.nullablePair(IRModifierEnum.SRC, material));
      }
    }

    // An absent req= falls back to the default request type and an absent debug= to NONE. A null
    // cache is kept as is, and IRRequest then uses the caller's defaults.
    IRRequest result = new IRRequest(context, netPath, query, modifiers,
                                     requestType == null ? RequestTypeSpec.requestTypeSpec() : requestType,
                                     debugInfo == null ? DebugInfoEnum.NONE : debugInfo,
                                     (CacheSpec) modifiers.findLast(IRModifierEnum.CACHE), vignette,
                                     createView(catalog, modifiers), createResponseTimes(record, materials),
                                     previousObject);
    // Steps are replayed in query order: obj=a&src=m&obj=b selects a, applies m, then selects b.
    for (NullablePair<IRModifierEnum, ?> step : steps) {
      if (step.getKey() == IRModifierEnum.OBJ) {
        result.addObject((String) step.getValue());
      } else {
        ObjectRecord material = (ObjectRecord) step.getValue();
        String texturePath = material.getImagePath();
        // Texture paths are resolved against the same root as the vignette; a material without an
        // image path gets a null texture path.
        result.addMaterial(material, texturePath == null || texturePath.isEmpty() ? null : resolvePath(texturePath));
      }
    }
    return result;
  }

  /**
   * The catalog's view with the query's fmt=, qlt=, bgc=, wid=, hei= and scl= (the image at 1/scl
   * of its size).
   */
  @NotNull
  private static View createView(@NotNull Catalog catalog, @NotNull ModifierList<IRModifierEnum> modifiers) {
    // Starts from the catalog's view; fmt=, qlt= and bgc= replace its values only when given.
    View.Builder view = IRRequestBuilderUtil.createView(catalog).getBuilder();
    FmtSpec fmt = (FmtSpec) modifiers.findLast(IRModifierEnum.FMT);
    if (fmt != null) {
      view.fmt = fmt;
    }
    JpegQualitySpec quality = (JpegQualitySpec) modifiers.findLast(IRModifierEnum.QLT);
    if (quality != null) {
      view.quality = quality;
    }
    Color bgColor = (Color) modifiers.findLast(IRModifierEnum.BGC);
    if (bgColor != null) {
      view.bgColor = bgColor;
    }
    Integer width = (Integer) modifiers.findLast(IRModifierEnum.WID);
    Integer height = (Integer) modifiers.findLast(IRModifierEnum.HEI);
    // Unlike the three above, an absent wid= or hei= sets 0, meaning no size, instead of keeping
    // the catalog view's value.
    view.width = width == null ? 0 : width;
    view.height = height == null ? 0 : height;
    Double scl = (Double) modifiers.findLast(IRModifierEnum.SCL);
    if (scl != null) {
      // scl= is a divisor, so scl=4 stores a scale of 0.25; once set, the scale takes precedence
      // over width and height in View.
      view.scale = Option.some(1 / scl);
    }
    return view.getProduct();
  }

  /**
   * The vignette's time to live; modified when the vignette or a material it applies last was.
   */
  @NotNull
  private static ResponseTimes createResponseTimes(@NotNull ObjectRecord record, @NotNull List<ObjectRecord> materials) {
    // Starts at the vignette's time and keeps the newest material time: a vignette at 1000 with
    // materials at 1500 and 1200 gives 1500.
    long lastModified = record.getLastModified();
    for (ObjectRecord material : materials) {
      lastModified = Math.max(lastModified, material.getLastModified());
    }
    // The time to live is the vignette record's expiration alone. Last-modified use is on only
    // when the catalog's flag is TRUE, so a null flag counts as off.
    return new ResponseTimes(record.getExpiration(), Boolean.TRUE.equals(record.getCatalog().getUseLastModified()),
                             lastModified);
  }
}
