/*
 * Turns an image net path and query into a fully resolved Request. It runs the catalog's rule set,
 * parses the query and expands its macros, merges it between the record's modifier and
 * post-modifier, replaces named layers with layer numbers, and applies the result through
 * RequestUpdater. Unless only query debug info or validation is asked for, it then resolves every
 * layer's source and mask into image sources (catalog files, embedded requests, SVG/FXG/IR
 * providers or URLs), resolves colors, and builds separate sub-requests for the watermark and the
 * default image. Embedded IS sources call back into buildEmbeddedRequest, and a per-thread nesting
 * counter bounds that recursion; the watermark is only built while that counter is zero.
 * Subclasses supply the RequestContext, and embedded providers are registered by prefix and looked
 * up when a source needs them.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterListParser;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.EmbeddedProvider;
import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.provider.LayerSourceEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.SVGRequest;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.defs.IZColor;
import com.weldezo.is.ps.provider.defs.LayerSpec;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpec;
import com.weldezo.is.sleng.ProfileTypeEnum;
import com.weldezo.is.sleng.Text;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.NullablePair;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.UniversalPath;
import com.weldezo.is.util.UrlRequest;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.URLNetPathParser;
import com.weldezo.is.util.text.parsers.URLRequestParser;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible to build a IZoom request.
 * <br/>
 * This is where all high-level postscript semantic is handled.
 */
public abstract class RequestBuilder {
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(RequestBuilder.class.getName());
    /**
     * Boxed zero used as the default for WID and HEI lookups in handleDefaultSize, so an absent
     * width or height compares equal to 0.
     */
    @NotNull
    private static final Integer INTEGER_ZERO = 0;

    /**
     * Providers keyed by prefix; the code looks up "svg", "ir", "fxg" and "agm", and
     * getEmbeddedProvider fails with an AssertionError for any prefix not registered here.
     */
    @NotNull
    private final Map<String, EmbeddedProvider<? extends ObjectRecord>> embeddedProviders = CollectionUtil.hashMap();
    /**
     * Per-thread depth of buildURLSource calls; null means zero. checkRecursion increments it and
     * reduceNestingCount restores it in a finally block, so each thread's count returns to its
     * earlier value even when building a source throws.
     */
    private final ThreadLocal<Integer> nestingCount = new ThreadLocal<Integer>();
    /**
     * checkRecursion throws only when the current depth is greater than this value; with a limit
     * of 2, calls entering at depth 0, 1 and 2 succeed, and a fourth nested call entering at depth
     * 3 is rejected.
     */
    private final int nestingLimit;
    /**
     * When false, processWatermark ignores the watermark id given in the request and uses the
     * catalog's watermark instead, doing nothing when the catalog defines none.
     */
    private final boolean extendedCommandSet;

    /**
     * Address filters allowed to use the context's IP override; passed unchanged to rule
     * processing and client address validation. Stays an empty list when the configured string is
     * empty or fails to parse.
     */
    private Collection<IPAddressFilter> allowIPOverrideAddressList;
    /**
     * When true, non-URL embedded layer sources and catalog image layer sources must start with
     * '/'.
     */
    private final boolean restrictToAbsoluteSrcPath;

    /**
     * Registers a provider under a prefix; a second registration with the same prefix replaces the
     * first, since this is a plain Map put. A provider must be registered before any request that
     * resolves a source of its kind.
     */
    public void addEmbeddedProvider(@NotNull String prefix, @NotNull EmbeddedProvider<? extends ObjectRecord> provider) {
        embeddedProviders.put(prefix, provider);
    }

    protected RequestBuilder(int nestingLimit,
                          boolean extendedCommandSet,
                          String ipOverrideAddrList,
                          boolean restrictToAbsoluteSrcPath) {
        this.nestingLimit = nestingLimit;
        this.extendedCommandSet = extendedCommandSet;
        // Starting from an empty list keeps the field non-null when the configured string is empty
        // or invalid.
        this.allowIPOverrideAddressList = Collections.emptyList();
        this.restrictToAbsoluteSrcPath = restrictToAbsoluteSrcPath;

        //parse the IP address set from the configuration properties
        if(!ipOverrideAddrList.isEmpty()){
            try{
                // On a parse failure the catch below only logs a warning, so the empty list stays
                // in place and no address is allowed the override.
                this.allowIPOverrideAddressList = IPAddressFilterListParser.ipAddressFilterListParser().parse(ipOverrideAddrList);
            } catch(ParsingException e){
                LOGGER.log(Level.WARNING, "ignoring invalid value for platformServer.allowIPOverrideAddressList: " + ipOverrideAddrList);
            }
        }
    }

    /**
     * Called several times per build: to derive the nested context, to receive substitution pairs
     * in initRequestContext, and to pass to the SVG and FXG/AGM providers.
     */
    protected abstract RequestContext getRequestContext();

    /**
     * Builds a request based on the given netpath.
     * Note that this function is not called for embedded requests.
     * <br/>
     * Expect to pass canonical path/query.<br/>
     * No guarantees made if you pass in non-canonical path.<br/>
     * This function will not tolerate bad data.
     *
     * @param netPath   The path of the image
     * @param query     The query of the image
     * @param remoteAddr The address of the client
     */
    public Request buildCompleteRequest(@NotNull String netPath, @NotNull String query, @NotNull String remoteAddr)
            throws ApplicationException {
      // Only the top-level path is normalized here; buildEmbeddedRequest uses the path it is given
      // as it stands.
      netPath = URLNetPathParser.urlNetPathParser().parse( netPath );

      RequestContext context = getRequestContext();
      // The nested context for this path and query supplies the catalog whose rules, macros and
      // records drive the rest of the build.
      RequestContext nestedContext = context.getNestedContext(netPath, query, null);
      Catalog catalog = nestedContext.getCatalog();
      // The image id is the net path with the catalog's root id trimmed off, validated before
      // rules run.
      String imageId = parseImageId(catalog, netPath);
      // Rule processing may rewrite the image id and the query and add attributes; buildRequest
      // reads imageId, query and attributes from these results instead of the original arguments.
      RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(catalog.getRules(),
                                                                   imageId, query,
                                                                   remoteAddr,
                                                                   RequestContextEnum.IS,
                                                                   context.getIPAddressOverride(),
                                                                   allowIPOverrideAddressList);

      // false marks a top-level request, which initMainRecord, the destination profile copy and
      // the color convert options receive as doEmbedded.
      return buildRequest(nestedContext, ruleSetResults, remoteAddr, false);

    }

    /**
     * Same steps as buildCompleteRequest, except that the path is not normalized and the request
     * is built with doEmbedded true. buildURLSource calls it for IS layer sources, so it always
     * runs inside an incremented nesting count.
     */
    public Request buildEmbeddedRequest(@NotNull String netPath, @NotNull String query, @NotNull String remoteAddr)
            throws ApplicationException {
        RequestContext context = getRequestContext();
        RequestContext nestedContext = context.getNestedContext(netPath, query, null);
        Catalog catalog = nestedContext.getCatalog();
        String imageId = parseImageId(catalog, netPath);
        RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(catalog.getRules(),
                                                                   imageId, query,
                                                                   remoteAddr,
                                                                   RequestContextEnum.IS,
                                                                   context.getIPAddressOverride(),
                                                                   allowIPOverrideAddressList);

        return buildRequest(nestedContext, ruleSetResults, remoteAddr, true);
    }

    /**
     * Builds a request based on the given netpath, for use with rules.
     * <br/>
     * Expect to pass canonical path/query.<br/>
     * No guarantees made if you pass in non-canonical path.<br/>
     * This function will not tolerate bad data.
     *
     * @param context   The request context
     * @param ruleSetResults The results from running rule processing
     */
    public Request buildRequest(@NotNull RequestContext context, @NotNull RuleSetResults ruleSetResults, @NotNull String remoteAddr, boolean doEmbedded)
            throws ApplicationException {
        // Since the canonical path does not include the root-level,
        // Request constructor needs to know this information.
        String imageId = ruleSetResults.imageId;
        // Clears the missing-record marker for the record the context holds before initMainRecord
        // below replaces it.
        context.getMissingRecordTracker().clearMissingRecord(CatalogUtil.getAbsoluteRecordPath(context.getRecord()));
        // The net path is rebuilt from the rule-rewritten image id, so a rule that changes the id
        // changes which record initMainRecord loads.
        String ruleNetPath = RequestBuilderUtil.buildNetPath(context.getCatalog(), imageId);
        // After this call getRecord and getUntranslatedRecord return the record for the requested
        // URL.
        context.initMainRecord(doEmbedded, ruleNetPath, ruleSetResults.query, ruleSetResults.attributes, null);

        // Get our main record that represents the requested URL.
        ObjectRecord mainRecord = context.getRecord();
        // Kept for the OBJECT substitution when a locale map is defined, and stored as
        // I_UNTRANSLATED_DESCRIPTOR.
        ObjectRecord untranslatedMainRecord = context.getUntranslatedRecord();

        Catalog mainCatalog = mainRecord.getCatalog();

        // The client address filter is checked against the main catalog using the rule results,
        // the remote address and the same override inputs as rule processing.
        CatalogUtil.validateClientAddressFilter(mainCatalog, ruleSetResults, remoteAddr, context.getIPAddressOverride(), allowIPOverrideAddressList);

        boolean obfuscated = mainCatalog.isObfuscated();
        boolean locked = mainCatalog.isLocked();

        // Parse the posted query.
        Parser<ModifierList<PSModifierEnum>> queryParser = ParserUtil.parser(PSModifierListConverter.psModifierListConverter());
        // The query is canonicalized with the context path and two catalog flags before parsing,
        // so the parser sees the rule-rewritten query in canonical form.
        ModifierList<PSModifierEnum> parsedQuery =
                queryParser.parse(RequestBuilderUtil.canonicalizeQuery(context.getPath(), ruleSetResults.query, obfuscated, locked));

        Map<String, ModifierList<PSModifierEnum>> macroTable = mainCatalog.getMacros();
        // Macros are expanded first so that a TEMPLATE given inside a macro is found by the lookup
        // below.
        parsedQuery = parsedQuery.getResolved(macroTable);

        // findLast means that when TEMPLATE appears more than once, the last value wins.
        Object templateObject = parsedQuery.findLast(PSModifierEnum.TEMPLATE);
        // null means no template; any value that is not a String throws INVALID_TEMPLATE_OBJECT.
        if (templateObject != null && !(templateObject instanceof String)) {
          throw new IZoomException(IZoomException.INVALID_TEMPLATE_OBJECT, "Invalid template object: " + templateObject, null);
        }
        String template = (String) templateObject;
        ObjectRecord requestRecord = mainRecord;
        if (template != null) {
          // The template is looked up in the main catalog as an IS record. Its proxy becomes
          // requestRecord, so the template supplies the base modifier and image sources, while the
          // main record still supplies the post-modifier, descriptors and most catalog values.
          ObjectRecord templateRecord = mainRecord.getCatalog().getRecord(template, ObjectTypeEnum.IS);
          requestRecord = new TemplateRecordProxy(templateRecord);
        }

        // Merge the catalog modifiers and the posted query.
        ModifierList<PSModifierEnum> modifierList = PSModifierListConverter.psModifierList();
        ModifierList<PSModifierEnum> requestModifier;

        // Merge order: base modifier, a layer-comp selector, the parsed query, another layer-comp
        // selector, then the post-modifier, all macro-expanded with the main catalog's macros.
        requestModifier = requestRecord.getModifier();
        modifierList.append(requestModifier.getResolved(macroTable));
        // The layer-comp entry between parts resets the layer selection, so the query's leading
        // modifiers do not continue whatever layer the base modifier last selected; the second
        // entry does the same for the post-modifier.
        modifierList.append( PSModifierEnum.LAYER, LayerSpec.LAYER_COMP); //ensure a layercomp was specified
        modifierList.append(parsedQuery.getResolved(macroTable));

        modifierList.append( PSModifierEnum.LAYER, LayerSpec.LAYER_COMP); //ensure a layercomp was specified

        ModifierList<PSModifierEnum> parsedPostModifier;
        parsedPostModifier = mainRecord.getPostModifier();
        modifierList.append(parsedPostModifier.getResolved(macroTable));

        // OBJECT is filled in only when no merged part defined it. The value is the record path
        // with the root id, for example root "cat" and record "shoe" give "/cat/shoe".
        if (modifierList.getSubst("OBJECT") == null) {
          String value = getObjectString(mainRecord, untranslatedMainRecord);
          modifierList.setSubstPair("OBJECT", value);
        }
        // Substitutions are resolved after OBJECT is set, so references to it in any part are
        // replaced.
        modifierList = modifierList.resolveSubstPairs();

        // Convert named layers to layers
        modifierList = processNamedLayers(modifierList);

        // Update request with new URL parameters
        Request request = createRequest(mainRecord, requestRecord);
        request.setModifier(ModifierEnum.I_DESCRIPTOR, mainRecord);
        request.setModifier(ModifierEnum.I_UNTRANSLATED_DESCRIPTOR, untranslatedMainRecord);
        request.setModifier(ModifierEnum.I_NET_PATH, context.getPath());
        request.setModifier(ModifierEnum.I_NET_QUERY, context.getQuery());

        // The merged list is applied on top of the catalog defaults set by createRequest.
        RequestUpdater.updateRequest(request, modifierList);

        // Save various data in global attributes.
        ModifierSet globalAttributes = request.getGlobalAttributes();
        // The fully resolved modifier list, the rule-rewritten image id and the client address are
        // kept on the request for later stages.
        globalAttributes.set(ModifierEnum.I_RESOLVED_URL, modifierList);
        globalAttributes.set(ModifierEnum.I_RESOLVED_IMAGEID, imageId);
        globalAttributes.set(ModifierEnum.I_REMOTE_ADDRESS, remoteAddr);

        // Now do some initialization for sources, digimarc decoding, and watermarking
        DebugInfoEnum debugInfo = request.getDebugInfo();
        // todo this coupling to debug info semantic may not be a good idea
        RequestTypeSpec requestSpec = globalAttributes.get(ModifierEnum.REQ, RequestTypeSpec.requestTypeSpec());
        // For QUERY debug info or a VALIDATE request, source, color, watermark and default image
        // resolution are skipped; only the default thumbnail size and validation run.
        if (debugInfo != DebugInfoEnum.QUERY && requestSpec.type != RequestTypeEnum.VALIDATE) {
          // The request's substitution pairs are copied into the shared context before any
          // embedded source is built.
          initRequestContext(request);
          // Image and mask sources come from requestRecord, which is the template proxy when a
          // template was given.
          ImageSource imageSource = getEmbeddedPathSource(requestRecord);

          request.setCatalogValue(ModifierEnum.I_IMAGE_PATH, imageSource);
          ImageSource maskSource = getEmbeddedMaskSource(requestRecord);
          request.setCatalogValue(ModifierEnum.I_MASK_PATH, maskSource);
          // Resolve layer sources.
          resolveLayerSources(request, remoteAddr, doEmbedded);
          // Resolve all colors to final values.
          resolveLayerColors(request);
          // Decode digimarc info
          RequestBuilderUtil.processDigimarc(request, ruleSetResults);
          // Apply watermark if specified
          processWatermark(mainCatalog,request, remoteAddr, doEmbedded);

          // Apply default image if specified.
          processDefaultImage(request, remoteAddr, doEmbedded);
          RequestBuilderUtil.processPerspective(request);
        }

        // Runs for every request type, including QUERY and VALIDATE.
        handleDefaultSize(request, mainCatalog);

        // Validation runs last, after every sub-request and default has been filled in.
        RequestBuilderUtil.validateRequest(request);

        return request;
    }

    @NotNull
    private static String getObjectString(@NotNull ObjectRecord mainRecord, ObjectRecord untranslatedMainRecord) {
      // In case locale-specific selection has been defined, the untranslated
      // record name is used for OBJECT replacement. The root id is kept
      // untouched.
      Catalog catalog = mainRecord.getCatalog();
      LocaleMap localeMap = catalog.getLocaleMap();
      String recordId = mainRecord.getName();
      // With a non-empty locale map the untranslated name is used; otherwise the main record's own
      // name.
      if (!localeMap.isEmpty())
        recordId = untranslatedMainRecord.getName();
      String rootId = mainRecord.getCatalog().getRootId();
      // An empty root id yields "/" plus the record id, for example "/shoe"; root "cat" yields
      // "/cat/shoe".
      return rootId.isEmpty() ? '/' + recordId : '/' + rootId + '/' + recordId;
    }

    /**
     * If neither "wid" nor "hei" has been specified, get thumbnail defaults if request type is tmb.
     * @param request request
     */
    private static void handleDefaultSize(@NotNull Request request, @NotNull Catalog catalog) {
      // Applies only to TMB requests where both width and height are absent or zero.
      ModifierSet attributes = request.getGlobalAttributes();
      if (attributes.get(ModifierEnum.WID, INTEGER_ZERO) == 0 &&
          attributes.get(ModifierEnum.HEI, INTEGER_ZERO) == 0 &&
          request.getType() == RequestTypeEnum.TMB) {
        // The catalog's default thumbnail size is rounded to whole pixels, for example 100.4 by
        // 80.6 becomes WID 100 and HEI 81.
        Size defaultThumbPix = catalog.getDefaultThumbPix();
        attributes.set(ModifierEnum.WID, ConversionUtil.toInt(Math.round(defaultThumbPix.width)));
        attributes.set(ModifierEnum.HEI, ConversionUtil.toInt(Math.round(defaultThumbPix.height)));
      }
    }

    public void dispose() {
    }

    /**
     * Resolve sources to one of the following: url source, layer name, or image
     * record.
     */
    private void resolveLayerSources(Request request, String remoteAddress,
                                     boolean doEmbedded) throws ApplicationException {
        // Pass catalog-level default colorspec down to layers
        ModifierSet globalAttributes = request.getGlobalAttributes();
        // The request must already carry I_DESCRIPTOR; buildRequest, processWatermark and
        // processDefaultImage each set it before calling here.
        ObjectRecord mainRecord = globalAttributes.getOrDie(ModifierEnum.I_DESCRIPTOR);


        // Source and destination profiles are copied into the global attributes before the output
        // color space and convert options are processed, and the layer comp also receives the main
        // record's source profiles.
        RequestBuilderUtil.copySrcProfiles(globalAttributes, mainRecord);
        RequestBuilderUtil.copyDstProfiles(globalAttributes, mainRecord, doEmbedded);
        RequestBuilderUtil.processOutputColorSpace(request);
        RequestBuilderUtil.processColorConvertOptions(globalAttributes, doEmbedded);
        ModifierSet layerComp = request.getLayerComp();

        RequestBuilderUtil.copySrcProfiles(layerComp, mainRecord);

        // Merge in view parameters.
        String viewId = globalAttributes.get(ModifierEnum.VIEW, null);

        Catalog mainCatalog = request.getRecord().getCatalog();
        if (viewId != null) {
          ObjectRecord sourceRecord = mainCatalog.getRecord(viewId);
          Request viewRequest = createRequest(sourceRecord);
          // The view record's request is validated as a view source before its attributes are
          // merged.
          RequestBuilderUtil.validateViewSource(viewRequest);
          globalAttributes.merge(viewRequest.getGlobalAttributes(),
                                 globalAttributes.getScore(ModifierEnum.VIEW));
        }

        // Each layer is resolved against the main catalog and main record; the view merge above
        // happens first, so layers see the merged attributes.
        for (ModifierSet layer : request.getLayers()) {
          resolveLayerSource(mainCatalog, request, mainRecord, layer, remoteAddress);
        }
    }

  private void resolveLayerSource(Catalog mainCatalog, Request request, ObjectRecord mainRecord, ModifierSet layer, String remoteAddress)
    throws ApplicationException {
    // Starts as the main record and is replaced by the source record when SRC resolves to a
    // catalog image; later steps take fonts and source profiles from it.
    ObjectRecord layerRecord = mainRecord;
    // A copy of the global attributes with the sharpening operations cleared; it is merged into
    // the layer with score 0 below, so layers inherit global values but not sharpening.
    ModifierSet globalAttributes = new ModifierSet(request.getGlobalAttributes());
    globalAttributes.set(ModifierEnum.OP_USM, null);
    globalAttributes.set(ModifierEnum.OP_USMR, null);
    globalAttributes.set(ModifierEnum.OP_SHARPEN, null);

        if (!layerRecord.isSubstitute()) {
          layer.set(ModifierEnum.I_CATALOG_ID, layerRecord.getName());
        }
        layer.set(ModifierEnum.I_PRINT_RES, layerRecord.getPrintResolution());

        // SRC and TEXT are chosen by score: with SRC 3 and TEXT 5 the text branch runs. When the
        // scores are equal, neither branch runs.
        int textScore = layer.getScore(ModifierEnum.TEXT);
        int srcScore = layer.getScore(ModifierEnum.SRC);
        int maskScore = layer.getScore(ModifierEnum.MASK);
        if (srcScore > textScore) {
          LayerSource sourcePath = layer.getOrDie(ModifierEnum.SRC);
          // Embedded-request sources become URL-style image sources; anything else is a catalog
          // record path.
          if (RequestBuilderUtil.isEmbeddedRequest(sourcePath)) {
            // Under the absolute-path restriction, non-URL embedded sources must start with '/';
            // URL sources are exempt.
            if ( restrictionApplies( sourcePath ) && !sourcePath.getValue().startsWith( "/" ) )
              throw new ParsingException( 4, "When platformServer.restrictToAbsoluteSrcPath is true, source " +
                                                                   "path must start with '/': '"+ sourcePath + "'", null );
            ImageSource urlSource = buildURLSource(sourcePath, remoteAddress, request);
            // Time stamps from the built source are applied to the layer before the source is
            // stored as I_IMAGE_PATH.
            RequestBuilderUtil.applyURLSourceTimeStamps(layer, urlSource);
            layer.set(ModifierEnum.I_IMAGE_PATH, urlSource);
          } else {
            // resolve object record
            layerRecord = resolveImageLayerSource(mainCatalog, request, layer);
          }
        } else if (textScore > srcScore) {
          // In this branch layerRecord is still the main record, so text uses the main record's
          // default font and font list.
          String defaultFont = layerRecord.getDefaultFont();

          Text text =  layer.getOrDie(ModifierEnum.TEXT);
          Text resolvedText =  text.resolve(defaultFont, layerRecord.getFonts());

          layer.set( ModifierEnum.TEXT, resolvedText );
        }

        // Global values are merged only after the source is resolved, with score 0.
        layer.merge(globalAttributes, 0);

        // For catalog image sources this copies the source record's profiles; otherwise the main
        // record's.
        RequestBuilderUtil.copySrcProfiles(layer, layerRecord);

        // A positive MASK score means a mask was given for this layer.
        if (maskScore > 0) {
          LayerSource maskPath = layer.getOrDie(ModifierEnum.MASK);
          if (RequestBuilderUtil.isEmbeddedRequest(maskPath)) {
            ImageSource urlSource = buildURLSource(maskPath, remoteAddress, request);
            RequestBuilderUtil.applyURLSourceTimeStamps(layer, urlSource);
            layer.set(ModifierEnum.I_MASK_PATH, urlSource);
          } else {
            resolveMaskSource(mainCatalog, layer);
          }
        }
        // Path modifier and modifier set checks run after all merges, so inherited values are also
        // checked.
        validatePathModifiers(layer);
        RequestBuilderUtil.validateModifierSet(layer);
      }

  private boolean restrictionApplies(LayerSource sourcePath) {
    // True only when the restriction is enabled and the source type is not URL.
    return restrictToAbsoluteSrcPath && sourcePath.getType() != LayerSourceEnum.URL;
  }

  private static void validatePathModifiers (ModifierSet layer) throws ApplicationException{
     if( layer.contains(ModifierEnum.TEXT))
     {
          // Absent values default to an empty string, so the checks below see only path modifiers
          // actually present.
          String textFlowPath = layer.get(ModifierEnum.TEXT_FLOW_PATH, "");
          String textFlowXPath = layer.get(ModifierEnum.TEXT_FLOW_XPATH, "");
          String textPath = layer.get(ModifierEnum.TEXT_PATH, "");
          // TEXT_PATH excludes both TEXT_FLOW_PATH and TEXT_FLOW_XPATH; the two flow modifiers may
          // be given together. Layers without TEXT are not checked.
          if (textFlowPath.length() > 0 && textPath.length() > 0) {
          throw new ParsingException(4, "invalid path modifiers - textflowpath and textpath modifiers cannot both be specified in same layer", null);
          }
          else if (textFlowXPath.length() > 0 && textPath.length() > 0) {
              throw new ParsingException(4, "invalid path modifiers - textflowxpath and textpath modifiers cannot both be specified in same layer", null);
          }
     }
   }


    private static void resolveLayerColors(Request request) throws ParameterException {

        // Each layer is resolved first, then the layer comp.
        for (ModifierSet layer : request.getLayers()) {
            // resolve the 'normal' layer color params
            resolveLayerColors(request, layer);
        }

        // do it for the layercomp, too
        resolveLayerColors(request, request.getLayerComp());

    }

    /**
     * @param request Request
     * @param layer   ModifierSet
     * @throws ParameterException
     */
    private static void resolveLayerColors(Request request, ModifierSet layer) throws ParameterException {
        // The layer's own colors are resolved, then those inside each EFFECT modifier set.
        resolveColors(request, layer);
        // do it for all the color params associated with the effect modifier, too
        if (layer.contains(ModifierEnum.EFFECT)) {
          Map<Object, ModifierSet> effects = layer.get(ModifierEnum.EFFECT);
          for (ModifierSet modifiers : effects.values()) {
            resolveColors(request, modifiers);
          }
        }
    }

    /**
     * Resolves the given color parameters, setting the parsedparam with the appropriate value to be used in Effector scene members.
     *
     * @param request Request
     * @param layer   ModifierSet
     * @throws ParameterException
     */
    private static void resolveColors(@NotNull Request request, @NotNull ModifierSet layer) throws ParameterException {
        // Resolved values go to I_COLOR and I_BG_COLOR; the parsed COLOR and BG_COLOR values are
        // left in place.
        if (layer.contains(ModifierEnum.COLOR)) {
            layer.set(ModifierEnum.I_COLOR, resolveColor(request, layer.get(ModifierEnum.COLOR)));
        }
        if (layer.contains(ModifierEnum.BG_COLOR)) {
            layer.set(ModifierEnum.I_BG_COLOR, resolveColor(request, layer.get(ModifierEnum.BG_COLOR)));
        }
    }

    private static ColorSpec resolveColor(@NotNull Request request, @NotNull IZColor urlColor) throws ParameterException {
        Color color = urlColor.getColor();
        // Only INPUT colors get a profile, taken from the source profile map by the color's color
        // space; any other profile type yields a ColorSpec with just the color.
        if (urlColor.getProfileType() == ProfileTypeEnum.INPUT) {
            ColorProfileSet sourceProfiles = request.getGlobalAttributes().get(ModifierEnum.I_ICC_SOURCE_PROFILE_MAP);

            String profile = sourceProfiles.get(color.getColorSpace());
            return new ColorSpec(color, urlColor.getProfileType(), profile);
        }
        return new ColorSpec(color);
    }

    // Setup the per-request static context data e.g. substitutions.
    private void initRequestContext(@NotNull Request request) {
        RequestContext requestContext = getRequestContext();
        requestContext.setSubstPairs(request.getSubstPairs());
    }

    private void processWatermark(Catalog mainCatalog,Request request, String remoteAddress, boolean doEmbedded)
      throws ApplicationException
    {
      // An unset counter counts as zero.
      Integer recursionValue = nestingCount.get();
      int recursion = recursionValue != null ? recursionValue : 0;
      ModifierSet globalAttributes = request.getGlobalAttributes();
      // The watermark is built only outside embedded source building, where the nesting count is
      // zero, so nested requests never get their own watermark request.
      if (globalAttributes.contains(ModifierEnum.WATERMARK) && recursion <= 0) {
        String watermarkId = globalAttributes.getOrDie(ModifierEnum.WATERMARK);
        // Without the extended command set, the catalog's watermark replaces the requested one and
        // is written back into WATERMARK; with no catalog watermark the method returns without
        // building anything.
        if (!extendedCommandSet) {
          String watermarkCatalogId = mainCatalog.getWatermark();
          if (watermarkCatalogId == null)
            return;
          watermarkId = watermarkCatalogId;
          globalAttributes.set(ModifierEnum.WATERMARK, watermarkCatalogId);
        }
        // The watermark is looked up in the main catalog as an IS record.
        ObjectRecord record = mainCatalog.getRecord(watermarkId, ObjectTypeEnum.IS);
        ModifierList<PSModifierEnum> watermarkModifierList = PSModifierListConverter.psModifierList();
        ModifierList<PSModifierEnum> watermarkParsedModifier =  record.getModifier();
        watermarkModifierList.append(watermarkParsedModifier);
        // Only the watermark record's own substitution pairs are resolved; the main request's
        // pairs are not added.
        watermarkModifierList = watermarkModifierList.resolveSubstPairs();

        // The watermark gets its own request with its catalog's defaults, updated with its record
        // modifier.
        Request watermarkRequest = createRequest(record);
        RequestUpdater.updateRequest(watermarkRequest, watermarkModifierList);
        watermarkRequest.setModifier(ModifierEnum.I_DESCRIPTOR, record);
        ImageSource imageSource = getEmbeddedPathSource(record);

        watermarkRequest.setCatalogValue(ModifierEnum.I_IMAGE_PATH, imageSource);
        ImageSource maskSource = getEmbeddedMaskSource(record);
        watermarkRequest.setCatalogValue(ModifierEnum.I_MASK_PATH, maskSource);

        // Sources and colors are resolved for the watermark with the same client address and
        // doEmbedded flag as the main request.
        resolveLayerSources(watermarkRequest, remoteAddress, doEmbedded);
        resolveLayerColors(watermarkRequest);
        // The finished watermark request is attached to the main request's global attributes.
        globalAttributes.set(ModifierEnum.I_WATERMARK_REQUEST, watermarkRequest);

        return;
      }

    }

    @Nullable private ImageSource getEmbeddedPathSource(ObjectRecord record) throws ApplicationException {
        String path = record.getImagePath();
        // A record with no image path yields no source, so callers store null as I_IMAGE_PATH.
        if (path == null)
          return null;

        // IS records become file sources with the record's image size; SVG records are rendered
        // through the "svg" provider; any other type throws UNSUPPORTED_FORMAT.
        switch (record.getType()) {
            case IS:
              Size size = record.getImageSize();
              return new FileImageSource(path, size);
            case SVG:
                EmbeddedProvider svgProvider = getEmbeddedProvider("svg");
                return new SVGRequest(getRequestContext(), record, svgProvider, "");
            default:
                throw new IZoomException(IZoomException.UNSUPPORTED_FORMAT, record.getType().toString(), null);
        }
    }

    @Nullable private ImageSource getEmbeddedMaskSource(ObjectRecord record) throws ApplicationException {
        String path = record.getMaskPath();
        // A record with no mask path yields no mask source.
        if (path == null)
          return null;

        // IS masks are file sources without a size; SVG masks go to the "svg" provider with the
        // path prefixed by '/'; other types throw an AssertionError.
        switch (record.getType()) {
            case IS:
              return new FileImageSource(path, null);
            case SVG:
                String imageSource = '/' + path;
                EmbeddedProvider svgProvider = getEmbeddedProvider("svg");
                return svgProvider.generateRequest(imageSource, "", "");
            default:
              throw new AssertionError(record.getType());
        }
    }

    private void processDefaultImage(Request request, String remoteAddress,
                                     boolean doEmbedded) throws ApplicationException {
        ModifierSet globalAttributes = request.getGlobalAttributes();
        ObjectRecord record = request.getRecord();
        Catalog mainCatalog = record.getCatalog();
        String defaultImagePath = request.getDefaultImage();
        // null or an empty string means no default image.
        if (defaultImagePath != null && defaultImagePath.length() > 0) {
          // The default image path is normalized the same way as a top-level net path, then looked
          // up in the main catalog.
          defaultImagePath = URLNetPathParser.urlNetPathParser().parse( defaultImagePath );

          ObjectRecord defaultRecord = mainCatalog.getRecord(defaultImagePath);
          Request defaultImageRequest = createRequest(defaultRecord);
          defaultImageRequest.setModifier(ModifierEnum.I_DEFAULT_IMAGE_RECORD, defaultRecord);
          // The record's own expiration is used when set; otherwise the main catalog's default
          // expiration.
          Long recordExpiration = defaultRecord.getExpirationRecord();
          if (recordExpiration != null) {
            defaultImageRequest.setModifier(ModifierEnum.I_DEFAULT_EXPIRATION, recordExpiration);
          } else {
            defaultImageRequest.setModifier(ModifierEnum.I_DEFAULT_EXPIRATION,
                                            mainCatalog.getDefaultExpiration());
          }
          // The absolute path is built against the default record's catalog, and the query is
          // empty.
          String defaultImageNetPath = RequestBuilderUtil.getAbsolutePath(defaultRecord.getCatalog(),
                                                                          defaultImagePath);
          defaultImageRequest.setModifier(ModifierEnum.I_NET_PATH, defaultImageNetPath);
          defaultImageRequest.setModifier(ModifierEnum.I_NET_QUERY, "");
          defaultImageRequest.setModifier(ModifierEnum.I_REMOTE_ADDRESS, remoteAddress);
          ImageSource imageSource = getEmbeddedPathSource(defaultRecord);

          defaultImageRequest.setCatalogValue(ModifierEnum.I_IMAGE_PATH, imageSource);
          ImageSource maskSource = getEmbeddedMaskSource(defaultRecord);
          defaultImageRequest.setCatalogValue(ModifierEnum.I_MASK_PATH, maskSource);
          defaultImageRequest.setModifier(ModifierEnum.I_DESCRIPTOR, defaultRecord);

          // Pass along size, format and quality of the original request
          if (globalAttributes.contains(ModifierEnum.WID))
            defaultImageRequest.setModifier(ModifierEnum.WID,
                                            globalAttributes.getOrDie(ModifierEnum.WID));
          // WID, HEI, FMT and QLT are copied only when present, so absent values keep the defaults
          // from createRequest.
          if (globalAttributes.contains(ModifierEnum.HEI))
            defaultImageRequest.setModifier(ModifierEnum.HEI,
                                            globalAttributes.getOrDie(ModifierEnum.HEI));
          if (globalAttributes.contains(ModifierEnum.FMT)) {
            defaultImageRequest.setModifier(ModifierEnum.FMT,
                                            globalAttributes.getOrDie(ModifierEnum.FMT));
          }

          if (globalAttributes.contains(ModifierEnum.QLT)) {
            defaultImageRequest.setModifier(ModifierEnum.QLT,
                                            globalAttributes.getOrDie(ModifierEnum.QLT));

          }

          // Sources and colors are resolved for the default image just as for the main request,
          // then it is attached as I_DEFAULT_IMAGE_REQUEST.
          resolveLayerSources(defaultImageRequest, remoteAddress, doEmbedded);
          resolveLayerColors(defaultImageRequest);
          request.getGlobalAttributes().set(ModifierEnum.I_DEFAULT_IMAGE_REQUEST, defaultImageRequest);

        }
    }

    @NotNull private EmbeddedProvider<?> getEmbeddedProvider(String name) {
      EmbeddedProvider<?> provider = embeddedProviders.get(name);
      // The AssertionError is thrown explicitly, so it occurs whether or not Java assertions are
      // enabled.
      if (provider == null)
        throw new AssertionError("'" + name + "' renderer is unavalable");
      return provider;
    }

    /**
     * Uses the record as its own template.
     */
    @NotNull private static Request createRequest(@NotNull ObjectRecord record) throws CatalogException {
      return createRequest(record, record);
    }

    @NotNull private static Request createRequest(@NotNull ObjectRecord mainRecord,
                                                  @NotNull ObjectRecord template)
            throws CatalogException {
      // Fills a new request with catalog values from the main record's catalog and record-level
      // values from the main record; the template is read only for last modified, expiration and
      // anchor.
      Request result = new Request();
      Catalog catalog = mainRecord.getCatalog();
      result.setCatalogValue(ModifierEnum.QLT, catalog.getJpegQuality());
      result.setCatalogValue(ModifierEnum.RES_MODE, catalog.getResamplingMode());
      result.setCatalogValue(ModifierEnum.DEFAULT_IMAGE_MODE, catalog.getDefaultImageMode());
      result.setCatalogValue(ModifierEnum.SCALE_MODE, catalog.getScaleMode());
      result.setCatalogValue(ModifierEnum.I_RES_PREFILTER, catalog.getResamplingPrefilter());
      result.setCatalogValue(ModifierEnum.I_USE_LAST_MODIFIED, catalog.getUseLastModified());
      result.setCatalogValue(ModifierEnum.I_CACHE_VALIDATION_POLICY, catalog.getCatalogBasedValidation());
      result.setCatalogValue(ModifierEnum.I_SIZE_LIMIT, catalog.getMaxPix());
      result.setCatalogValue(ModifierEnum.I_ICC_OPTIONS, new ColorConvertOptions(catalog.getRenderIntent(),
                                                                                 catalog.getIccBlackPointCompensation(),
                                                                                 catalog.getIccDither()));
      result.setCatalogValue(ModifierEnum.I_ROOT_URL, catalog.getRootUrl());
      result.setCatalogValue(ModifierEnum.I_ALLOW_DIRECT_URLS, catalog.getAllowDirectUrls());
      result.setCatalogValue(ModifierEnum.I_REMOTE_IMAGE_VALIDATION, catalog.getRemoteImageValidation());
      result.setCatalogValue(ModifierEnum.I_HTTP_FLASH_STREAMING_CONTEXT, catalog.getHttpFlashStreamingContext());
      result.setCatalogValue(ModifierEnum.I_HTTP_APPLE_STREAMING_CONTEXT, catalog.getHttpAppleStreamingContext());
      result.setCatalogValue(ModifierEnum.I_RTMP_STREAMING_CONTEXT, catalog.getRtmpStreamingContext());
      result.setCatalogValue(ModifierEnum.I_SAVE_PATH, catalog.getSavePath());
      result.setCatalogValue(ModifierEnum.I_LOCALE_MAP, catalog.getLocaleMap());
      result.setCatalogValue(ModifierEnum.I_LOCALE_STR_MAP, catalog.getLocaleStrMap());
      result.setCatalogValue(ModifierEnum.I_SYNTHESIZE_FONT_STYLES, catalog.getSynthesizeFontStyles());
      result.setCatalogValue(ModifierEnum.I_TRUSTED_DOMAINS, catalog.getTrustedDomains());
      result.setCatalogValue(ModifierEnum.I_IGNORE_LEADING_AND_TRAILING_PARAGRAPHS, catalog.getIgnoreLeadingAndTrailingParagraphs());
      result.setCatalogValue(ModifierEnum.WATERMARK, catalog.getWatermark());
      result.setCatalogValue(ModifierEnum.IMG_BGC, catalog.getBgColor());
      result.setCatalogValue(ModifierEnum.IMG_DEFAULT_SIZE, catalog.getDefaultPix());
      result.setCatalogValue(ModifierEnum.I_THUMB_TYPE, mainRecord.getThumbType());
      result.setCatalogValue(ModifierEnum.THUMB_RES, mainRecord.getThumbResolution());
      result.setCatalogValue(ModifierEnum.I_THUMB_RES, mainRecord.getThumbResolution());
      result.setCatalogValue(ModifierEnum.THUMB_ALIGN, catalog.getThumbAlign());
      result.setCatalogValue(ModifierEnum.THUMB_BGC, catalog.getThumbBgColor());
      result.setCatalogValue(ModifierEnum.THUMB_DEFAULT_SIZE, catalog.getDefaultThumbPix());
      result.setCatalogValue(ModifierEnum.I_DIGIMARC_ID, mainRecord.getDigimarcId());
      result.setCatalogValue(ModifierEnum.I_DIGIMARC_INFO, mainRecord.getDigimarcInfo());
      // Last modified is the later of the two records, expiration the earlier: main 100 and
      // template 200 give 200; expirations 3600 and 600 give 600.
      result.setCatalogValue(ModifierEnum.I_LAST_MODIFIED, Math.max(mainRecord.getLastModified(),
                                                                    template.getLastModified()));
      result.setCatalogValue(ModifierEnum.I_EXPIRATION, Math.min(mainRecord.getExpiration(), template.getExpiration()));
      result.setCatalogValue(ModifierEnum.I_NON_IMG_EXPIRATION, catalog.getNonImgExpiration());
      result.setCatalogValue(ModifierEnum.I_TARGETS, mainRecord.getTargets());
      result.setCatalogValue(ModifierEnum.I_USER_DATA, mainRecord.getUserData());
      result.setCatalogValue(ModifierEnum.I_IMAGE_SET, mainRecord.getImageSet());
      result.setCatalogValue(ModifierEnum.I_HOT_SPOTS, mainRecord.getHotSpots());
      result.setCatalogValue(ModifierEnum.IMG_RES, mainRecord.getResolution());
      result.setCatalogValue(ModifierEnum.IMG_ALIGN, Location.location());
      result.setCatalogValue(ModifierEnum.I_THUMB_TYPE, mainRecord.getThumbType());
      result.setCatalogValue(ModifierEnum.THUMB_RES, mainRecord.getThumbResolution());
      result.setCatalogValue(ModifierEnum.I_MODIFIER, mainRecord.getModifier());
      result.setCatalogValue(ModifierEnum.I_POST_MODIFIER, mainRecord.getPostModifier());
      // without a default locale, texts are given in their default (locale "")
      result.setCatalogValue(ModifierEnum.LOCALE, catalog.getDefaultLocale() != null ? catalog.getDefaultLocale() : "");
      // When the catalog leaves the effect mask setting unset, it defaults to true.
      result.setCatalogValue(ModifierEnum.EFFECTMASK, catalog.getApplyEffectMask().getOrElse(true));

      // Fixed defaults: format and request type from RequestDefaults, JPEG size 0, and no ICC, XMP
      // or path embedding.
      result.setModifier(ModifierEnum.FMT, RequestDefaults.FMT);
      result.setModifier(ModifierEnum.JPEGSIZE, 0);
      result.setModifier(ModifierEnum.REQ, RequestDefaults.REQ);
      result.setModifier(ModifierEnum.ICC_EMBED, false);
      result.setModifier(ModifierEnum.XMP_EMBED, false);
      result.setModifier(ModifierEnum.PATH_EMBED, false);

      // The anchor comes from the template record, not the main record.
      result.setModifier(ModifierEnum.ANCHOR, ConversionUtil.toNullablePointDouble(template.getAnchor() ));

      return result;
    }

    /**
     * Builds a source for an embedded layer source.
     * <p/>
     * IS, IR, SVG and FXG sources are handed to the matching embedded request
     * or provider. For URL sources, a URL with no protocol is treated as a
     * relative URL and is resolved against the root URL of the catalog; if no
     * root URL is set, such a URL is invalid. Absolute URLs are only accepted
     * when direct URLs are allowed.
     */
    @SuppressWarnings( "fallthrough" )
    private ImageSource buildURLSource(@NotNull LayerSource source,
                                       @NotNull String remoteAddress, @NotNull Request request) throws ApplicationException {
      // The depth check runs before the try, so a rejected call never reaches the decrement in the
      // finally block and the count stays balanced.
      checkRecursion();
      UrlImageSource imageSource;
      try {
          switch (source.getType()) {
            case IS: {
              // IS sources get variable substitution, are split into path and query, and recurse
              // through buildEmbeddedRequest with the client address.
              String sourcePath = RequestBuilderUtil.variableSubstitutionIsSource(source.getValue(), request);
              UrlRequest urlRequest = URLRequestParser.urlRequestParser().parse(sourcePath);
              Request embeddedRequest = buildEmbeddedRequest(urlRequest.path, urlRequest.query, remoteAddress);
              return new EmbeddedImageSource(embeddedRequest);
            }

            // IR sources get variable substitution and pass the client address to the "ir"
            // provider.
            case IR: {
              EmbeddedProvider irProvider = getEmbeddedProvider("ir");
              String sourcePath = RequestBuilderUtil.variableSubstitutionIsSource(source.getValue(), request);
              UrlRequest urlRequest = URLRequestParser.urlRequestParser().parse(sourcePath);
              return irProvider.generateRequest(urlRequest.path, urlRequest.query, remoteAddress);
            }

            // SVG sources are parsed without variable substitution and passed with an empty client
            // address.
            case SVG: {
              EmbeddedProvider svgProvider = getEmbeddedProvider("svg");
              UrlRequest urlRequest = URLRequestParser.urlRequestParser().parse(source.getValue());
              return svgProvider.generateRequest(urlRequest.path, urlRequest.query, "");
            }

            // FXG sources get variable substitution and go to the "fxg" provider with an empty
            // client address.
            case FXG: {
              EmbeddedProvider fxgProvider = getEmbeddedProvider("fxg");
              String sourcePath = RequestBuilderUtil.variableSubstitutionIsSource(source.getValue(), request);
              UrlRequest urlRequest = URLRequestParser.urlRequestParser().parse(sourcePath);
              return fxgProvider.generateRequest(urlRequest.path, urlRequest.query, "");
            }

            case URL: {
              String sourcePath = source.getValue();
              sourcePath = RequestBuilderUtil.variableSubstitutionURLSource(sourcePath, request);
              // Direct URLs default to forbidden and remote validation to on, unless the global
              // attributes carry the catalog values set by createRequest.
              boolean allowDirectURLs = false; // default value
              boolean remoteImageValidation = true;
              final Level fineLevel = Level.FINER;
              LOGGER.log(fineLevel, "Processing URL Source : " + sourcePath);
              ModifierSet globalAttributes = request.getGlobalAttributes();
              if (globalAttributes.contains(ModifierEnum.I_ALLOW_DIRECT_URLS))
                allowDirectURLs = globalAttributes.get(ModifierEnum.I_ALLOW_DIRECT_URLS);
              if (globalAttributes.contains(ModifierEnum.I_REMOTE_IMAGE_VALIDATION))
                remoteImageValidation = globalAttributes.get(ModifierEnum.I_REMOTE_IMAGE_VALIDATION);

              String rootURL = "";
              if (globalAttributes.contains(ModifierEnum.I_ROOT_URL))
                rootURL = globalAttributes.get(ModifierEnum.I_ROOT_URL);
              // A "://" marks an absolute URL, which is rejected unless direct URLs are allowed.
              if (sourcePath.indexOf("://") != -1 && !allowDirectURLs) {
                throw new IZoomException(IZoomException.ABSOLUTE_URLS_FORBIDDEN, sourcePath, null);
              } else if (sourcePath.indexOf("://") == -1) {
                // A relative URL needs a root URL in the catalog; without one it throws
                // INVALID_CATALOG_ROOT_URL.
                if (rootURL.length() == 0) {
                  throw new IZoomException(IZoomException.INVALID_CATALOG_ROOT_URL, sourcePath, null);
                } else {
                  // Join the root URL and the relative path with a single slash.
                  if (rootURL.endsWith("/")) rootURL = rootURL.substring(0, rootURL.length() - 1);
                  if (sourcePath.length() == 2) {
                    sourcePath = "{" + rootURL + "}";
                  } else if (sourcePath.indexOf('/') == 1) {
                    sourcePath = rootURL + sourcePath;
                  } else {
                    sourcePath = rootURL + "/" + sourcePath;
                  }
                }
              }
              LOGGER.log(fineLevel, "URL Source mapped to : " + sourcePath);
              try {
                // A malformed URL is reported as a ParsingException with code 4.
                imageSource = new UrlImageSource(sourcePath, remoteImageValidation);
              } catch (final MalformedURLException e) {
                throw new ParsingException(4, "Invalid embedded url", e);
              }
              break;
            }
            default:
              throw new AssertionError(source.getType());
          }
        } finally {
          reduceNestingCount();
        }
        return imageSource;
      }

    private void checkRecursion() throws IZoomException {
      // An unset counter counts as zero.
      int recursion = this.nestingCount.get() != null ? this.nestingCount.get() : 0;
      if ( recursion > nestingLimit ) {
        throw new IZoomException(IZoomException.INVALID_REQUEST, "Request exceeds nesting limit of " + nestingLimit, null);
      }
      // Each successful check must be matched by one reduceNestingCount call.
      this.nestingCount.set(recursion + 1);
    }

    private void reduceNestingCount() {
      Integer recursionValue = this.nestingCount.get();
      // Only called after checkRecursion set the counter, so it is never unset here.
      assert recursionValue != null;
      int recursion = recursionValue;
      this.nestingCount.set(recursion-1);
    }

    /**
     *
     * @param mainCatalog the current catalog
     * @param request     request
     * @param layer       ModifierSet
     * @return layer record, contained in source.
     * @throws ApplicationException
     */
    private ObjectRecord resolveImageLayerSource(Catalog mainCatalog, Request request, ModifierSet layer) throws ApplicationException {
      LayerSource source = layer.getOrDie(
            ModifierEnum.SRC);
      String sourcePath = source.getValue();
      // With the restriction on, image layer sources must start with '/', which is then stripped
      // so the lookup is relative to the catalog: "/a/b" becomes "a/b".
      if (source instanceof ImageLayerSource && restrictToAbsoluteSrcPath) {
        if (!sourcePath.startsWith("/")) {
          throw new ParsingException(4,
                                     "Layer source must start with '/' when domain mapping is " +
                                     "enabled, but was: '" + sourcePath + "'", null);
        }
        sourcePath = sourcePath.substring(1);
      }
      UniversalPath.validatePath(sourcePath);
      // The layer id must be present and be an Integer; it is used in validation and error
      // properties.
      Integer layerId = (Integer) layer.getOrDie(ModifierEnum.I_LAYER_ID);
      ObjectRecord layerRecord = mainCatalog.getRecord(sourcePath);
      ObjectTypeEnum objectType = layerRecord.getType();
      // IS records merge a full sub-request into the layer; SVG and FXG records are rendered
      // through the "svg" and "agm" providers; any other type throws an AssertionError.
      switch (objectType) {
        case IS:
          resolveIsSource(request, layer, layerId, layerRecord);
          break;
        case SVG:
            resolveSvgSource(mainCatalog, layer, sourcePath);
            break;
        case FXG:
          @SuppressWarnings( "unchecked" )
          EmbeddedProvider<ObjectRecord> agmProvider = (EmbeddedProvider<ObjectRecord>) getEmbeddedProvider("agm");
          RequestContext requestContext = getRequestContext();
          ObjectRecord record = mainCatalog.getRecord(sourcePath, ObjectTypeEnum.FXG);
          ImageSource embeddedSource = agmProvider.generateRequest(requestContext, record, "");
          layer.set(ModifierEnum.I_IMAGE_PATH, embeddedSource);
          break;
        default:
            throw new AssertionError("Unsupported object type: " + objectType);
      }
      // The returned record replaces layerRecord in resolveLayerSource, so the source's profiles
      // are copied onto the layer.
      return layerRecord;
    }

    /**
     * @param request     request
     * @param layer       layer
     * @param layerId     layerId
     * @param layerRecord layerRecord
     * @throws ApplicationException
     */
    @SuppressWarnings( "unchecked" )
    private void resolveIsSource(Request request, ModifierSet layer, Integer layerId, ObjectRecord layerRecord) throws ApplicationException {
      // The sub-request holds the source record's catalog defaults plus its image and mask
      // sources, and is validated for this layer id before merging.
      Request sourceRequest = createRequest(layerRecord);
      ImageSource imageSource = getEmbeddedPathSource(layerRecord);

      sourceRequest.setCatalogValue(ModifierEnum.I_IMAGE_PATH, imageSource);
      ImageSource maskSource = getEmbeddedMaskSource(layerRecord);
      sourceRequest.setCatalogValue(ModifierEnum.I_MASK_PATH, maskSource);

      RequestBuilderUtil.validateLayerSource(layerId, sourceRequest);
      // The source's global attributes and layer comp are merged into the layer with score 0.
      layer.merge(sourceRequest.getGlobalAttributes(), 0);
      layer.merge(sourceRequest.getLayerComp(), 0);

      // Pass any necessary variables to drop requests
      ModifierList<PSModifierEnum> modifierList = PSModifierListConverter.psModifierList();
      ModifierSet attr = sourceRequest.getGlobalAttributes();
      ModifierList<PSModifierEnum> catalogModifier = attr.get(ModifierEnum.I_MODIFIER,
                                                    RequestBuilderUtil.EMPTY_MODIFIER_LIST);
      modifierList.append(catalogModifier.getResolved(layerRecord.getCatalog().getMacros()));
      ModifierList<PSModifierEnum> postModifier = attr.get(ModifierEnum.I_POST_MODIFIER, RequestBuilderUtil.EMPTY_MODIFIER_LIST);
      modifierList.append(postModifier.getResolved(layerRecord.getCatalog().getMacros()));

      for (Map.Entry<String, String> substPair : request.getSubstPairs().entrySet()) {
          modifierList.setSubstPair(substPair.getKey(), substPair.getValue());
        }

      modifierList = modifierList.resolveSubstPairs();

      // Applied to a fresh request so that only its layer 0 and layer comp are taken into this
      // layer below.
      Request requestFoo = new Request();
      RequestUpdater.updateRequest(requestFoo, modifierList);
      // Of the source's post-modifier, only the first QLT value is pushed up to the outer request.
      ModifierList<PSModifierEnum> globalUpdate = PSModifierListConverter.psModifierList();
      ModifierList<PSModifierEnum> srcModifier = layerRecord.getPostModifier();
      ModifierList<PSModifierEnum> copy = srcModifier.getResolved(layerRecord.getCatalog().getMacros());
      Object qltValue = copy.findFirst(PSModifierEnum.QLT);
      if (qltValue != null) {
       ((ModifierList) globalUpdate).append(PSModifierEnum.QLT, qltValue);
      }
      RequestUpdater.updateRequest(request, globalUpdate);

      layer.merge(requestFoo.findCreateLayer(LayerSpec.LAYER_0), 0);
      layer.merge(requestFoo.getLayerComp(), 0);

      // Layer 0 of the source request is merged last; its image path is then copied explicitly,
      // even when null, and its mask path only when present.
      ModifierSet layer0 = sourceRequest.findCreateLayer(LayerSpec.LAYER_0);
      layer.merge(layer0, 0);

      if (!layerRecord.isSubstitute()) {
        layer.set(ModifierEnum.I_CATALOG_ID, layerRecord.getName());
      }
      layer.set(ModifierEnum.I_PRINT_RES, layerRecord.getPrintResolution());
      layer.set(ModifierEnum.I_IMAGE_PATH, layer0.get(ModifierEnum.I_IMAGE_PATH, null));
      if (layer0.contains(ModifierEnum.I_MASK_PATH)) {
        layer.set(ModifierEnum.I_MASK_PATH, layer0.getOrDie(ModifierEnum.I_MASK_PATH));
      }
      // A source record that brings TEXT into the layer throws ILLEGAL_LAYER_SOURCE, with the
      // modifier and layer id as properties.
      if (layer.contains(ModifierEnum.TEXT)) {
        IZoomException e = new IZoomException(IZoomException.ILLEGAL_LAYER_SOURCE, "text= command is not supported", null);
        e.setProperty("modifier", String.valueOf(ModifierEnum.TEXT));
        e.setProperty("layer", String.valueOf(layerId));
        throw e;
      }
    }

    private void resolveSvgSource(Catalog mainCatalog, ModifierSet layer, String sourcePath) throws ApplicationException {
      @SuppressWarnings( "unchecked" )
      EmbeddedProvider<ObjectRecord> svgProvider = (EmbeddedProvider<ObjectRecord>) getEmbeddedProvider("svg");
      RequestContext requestContext = getRequestContext();
      // The record is fetched as SVG and rendered by the "svg" provider with an empty query.
      ObjectRecord record = mainCatalog.getRecord(sourcePath, ObjectTypeEnum.SVG);
      ImageSource embeddedSource = svgProvider.generateRequest(requestContext, record, "");
      layer.set(ModifierEnum.I_IMAGE_PATH, embeddedSource);
    }

    private void resolveMaskSource(Catalog mainCatalog, ModifierSet layer) throws ApplicationException {
      LayerSource source = layer.getOrDie(ModifierEnum.MASK);
      String maskPath = source.getValue();
      // The mask path is validated before lookup, and the sub-request is validated for this layer
      // id.
      UniversalPath.validatePath(maskPath);
      Integer layerId = (Integer) layer.getOrDie(ModifierEnum.I_LAYER_ID);

      ObjectRecord maskDescriptor = mainCatalog.getRecord(maskPath);
      Request sourceRequest = createRequest(maskDescriptor);
      RequestBuilderUtil.validateLayerSource(layerId, sourceRequest);

      ImageSource imageSource = getEmbeddedPathSource(maskDescriptor);
      sourceRequest.setCatalogValue(ModifierEnum.I_IMAGE_PATH, imageSource);
      ImageSource maskSource = getEmbeddedMaskSource(maskDescriptor);
      sourceRequest.setCatalogValue(ModifierEnum.I_MASK_PATH, maskSource);
      ModifierSet layer0 = sourceRequest.findCreateLayer(LayerSpec.LAYER_0);
      // The source's mask path is preferred; otherwise its image path becomes this layer's mask.
      if (layer0.contains(ModifierEnum.I_MASK_PATH)) {
        layer.set(ModifierEnum.I_MASK_PATH, layer0.get(ModifierEnum.I_MASK_PATH, null));
      } else {
        layer.set( ModifierEnum.I_MASK_PATH, layer0.get(ModifierEnum.I_IMAGE_PATH, null) );
      }

      ObjectTypeEnum type = maskDescriptor.getType();
      // For SVG records the provider's result overrides the mask path set above.
      if ( type == ObjectTypeEnum.SVG ) {
        @SuppressWarnings( "unchecked" )
        EmbeddedProvider<ObjectRecord> svgProvider = (EmbeddedProvider<ObjectRecord>) getEmbeddedProvider("svg");
        RequestContext requestContext = getRequestContext();
        ObjectRecord record = mainCatalog.getRecord(maskPath, ObjectTypeEnum.SVG);
        ImageSource embeddedSource = svgProvider.generateRequest(requestContext, record, "");
        layer.set(ModifierEnum.I_MASK_PATH, embeddedSource);
      }
    }

    public static String parseImageId( Catalog catalog, String netPath ) throws IZoomException {
        // The root id is trimmed from the net path, then the remaining id is validated.
        String imageId = RequestBuilderUtil.trimRootPath( netPath, catalog.getRootId() );
        RequestBuilderUtil.validateNetPath( imageId );
        return imageId;
    }

  /**
   * Parse the named layer references used to refer to layers by names not
   * numbers. For example:
   * <p/>
   * SRC=image.psd, layer(name=logo) t.tif layer(logo) t_shirt.jpg
   * layer(comp)style=shadow color=[80,0,0]
   * <p/>
   * All syntax related to the layer command can be used on the layer in which
   * the name is provided, so {LAYER('FOO' size=[200,300]) SRC=foo.tif} is
   * valid.
   * <p/>
   * Also, the name *must* be listed by itself for a particular layer, so
   * {LAYER(name=FOO size=[200,300]) SRC=foo.tif} is invalid.
   * <p/>
   * It is invalid to use the same name for two different layers, that is {SRC=
   * a.tif LAYER(NAME=FOO) b.tif LAYER(NAME=FOO)}
   * <p/>
   * It is invalid to use named layers that reference non-existent layers: {
   * LAYER(CT) SRC=file.tif... }
   * <p/>
   * It is also invalid to list 'name=FOO' for more than one layer, or to change
   * the name for a layer: {LAYER(NAME=FOO) ... LAYER(NAME=GOO)..}
   * <p/>
   * The combination layer(1.5)layer(NAME=A) is valid because the layer name is
   * usually used not by layer number but by using comp mechanism, e.g.
   * LAYER(COMP)...,
   *
   * @param modifierList Modifier list for processing.
   * @return A modifier list where all named layer modifiers have been replaced
   *         with layer numbers.
   * @throws ParsingException
   */
  @SuppressWarnings( "unchecked" )
  private static ModifierList<PSModifierEnum> processNamedLayers(ModifierList<PSModifierEnum> modifierList)
          throws ParsingException {

      // A first pass collects every name-to-layer mapping, so a name may be used before the layer
      // that defines it.
      Map<String, Object> nameToLayerMap = createNameToLayerMap(modifierList);

      // go through the modifierlist again, converting named layers to layers
      ModifierList<PSModifierEnum> processedModifierList = PSModifierListConverter.psModifierList();
      // Substitution pairs are copied because a new list is built.
      Map<String, String> origSubstMap = modifierList.getSubstPairs();
      for (Map.Entry<String, String> entry : origSubstMap.entrySet()) {
        processedModifierList.setSubstPair(entry.getKey(), entry.getValue());
      }
      for (int i = 0; i < modifierList.size(); i++) {
          NullablePair<PSModifierEnum, ?> entry = modifierList.get(i);
          PSModifierEnum key = entry.getKey();
          Object value = entry.getValue();
          if (key == PSModifierEnum.LAYER) {
              // check if its a named layer modifier, specified like this: LAYER('FOO')
              assert value instanceof LayerSpec;

              // swap named layer references with layer numbers
              LayerSpec layerSpec = (LayerSpec) value;
              Object layerId = layerSpec.getLayerId();
              // COMP, compared case-insensitively, and integer ids are kept unchanged; any other
              // id is treated as a layer name.
              if (layerId.toString().equalsIgnoreCase("COMP") || layerId instanceof Integer) {
                // a real layer number
                ((ModifierList) processedModifierList).append(key, value);
              } else {
                // if its not a comp and not a number, then assume its a string representing a layer name
                assert layerId instanceof String;

                // swap the name with the layer number that it maps to. We have no way of knowing if the mapped layer num
                // needs to be real wrt the request image type.. we will figure that out later
                Object associatedLayerId = nameToLayerMap.get(((String) layerId).toUpperCase());
                if (associatedLayerId == null) {
                  throw new ParsingException(4, "referenced layer name '" + layerId + "' is never mapped to a layer", null);
                }

                // now replace layer reference with mapped layernum number
                LayerSpec replacementLayer = new LayerSpec(associatedLayerId, (String) layerId);
                processedModifierList.append(key, replacementLayer);
              }
          } else {
              //not a layer
              ((ModifierList) processedModifierList).append(key, value);
          }
      }
      return processedModifierList;
  }

  private static Map<String, Object> createNameToLayerMap(ModifierList<PSModifierEnum> modifierList)
      throws ParsingException {
    // Keys are upper-cased names; values are the layer ids they name.
    Map<String, Object> nameToLayerMap = new HashMap<>();
    for (int i = 0; i < modifierList.size(); i++) {
        NullablePair<PSModifierEnum, ?> entry = modifierList.get(i);
        PSModifierEnum key = entry.getKey();
        if (key == PSModifierEnum.LAYER) {
            // check if its a named layer modifier, specified like this: LAYER('FOO' size=[...])
            assert (entry.getValue() instanceof LayerSpec);
            LayerSpec layerSpec = (LayerSpec) entry.getValue();
            if (layerSpec != null && layerSpec.getLayerName() != null) {

                // make sure we haven't seen this layer name already
                Object layerId = nameToLayerMap.get(layerSpec.getLayerName().toUpperCase());
                // Repeating a name on the same id is allowed, compared as text ignoring case;
                // naming layer 1 "Logo" and layer 2 "LOGO" throws.
                if (layerId != null && !layerId.toString().equalsIgnoreCase(layerSpec.getLayerId().toString())) {
                    throw new ParsingException(4, "can not map same layer name to more than one layer - layer name '" + layerSpec.getLayerName() + "' is already mapped to layer " + layerId, null);
                }

                //map the layer name to the layer number/string/comp
                nameToLayerMap.put(layerSpec.getLayerName().toUpperCase(), layerSpec.getLayerId());
            }
        }
    }
    return nameToLayerMap;
  }

  /**
   * Returns the field itself, which is an empty list when no valid filters were configured.
   */
  public Collection<IPAddressFilter> getAllowIPOverrideAddressList() {
    return allowIPOverrideAddressList;
  }
}
