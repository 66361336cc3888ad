/*
 * Helpers a request builder uses to turn URL input and catalog data into a Request's modifier
 * sets. They map between catalog-rooted net paths and image ids, and canonicalize a query by
 * Base64 decoding it, checking and stripping a checksum lock, and defaulting an empty request.
 * They copy catalog color profiles, color conversion options, Digimarc, perspective and timestamp
 * settings into global, layer and effect ModifierSets, and reject illegal view or layer sources
 * with IZoomException. All methods are static and change only the objects passed in;
 * validateRequest throws AssertionError while any SubstPattern value remains, so it must run after
 * substitution is resolved.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.EmbeddedRequest;
import com.weldezo.is.provider.IccProfileSpec;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.SubstPattern;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.defs.LayerSpec;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.sleng.ColorConvertOptions;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpace;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.KeyValuePair;
import com.weldezo.is.util.UniversalPath;
import com.weldezo.is.util.text.ParameterException;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.coders.Base64Coder;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods used by the request builder.
 *
 */
public class RequestBuilderUtil {

    /**
     * Returned by canonicalizeQuery when both the net path and the decoded query are empty.
     */
    public static final String DEFAULT_QUERY = "REQ=SERVERPROPS";

    /**
     * A single shared list built once by the converter and held in a public static field.
     */
    public static final ModifierList<PSModifierEnum> EMPTY_MODIFIER_LIST = PSModifierListConverter.psModifierList();

    /**
     * Prefixes the catalog root id when there is one: root "root1" and image "img" give
     * "/root1/img", and an empty root gives "/img".
     */
    @NotNull
    public static String buildNetPath(@NotNull Catalog catalog, @NotNull String imageId) {
        return catalog.getRootId().isEmpty()
                ? '/' + imageId
                : '/' + catalog.getRootId() + '/' + imageId;
    }

    /**
     * @throws IZoomException if the path of the object is illegal.
     */
    @NotNull
    public static String parseImageId(@NotNull Catalog catalog, @NotNull ObjectRecord imageRecord) throws IZoomException {
        // Resolves the record's catalog path first, then applies the same root trimming and
        // validation as the String overload.
        String netPath = CatalogUtil.getRecordPath(imageRecord);
        return parseImageId(catalog, netPath);
    }

    /**
     * @throws IZoomException if the path of the object is illegal.
     */
    public static String parseImageId(@NotNull Catalog catalog, @NotNull String netPath) throws IZoomException {
        // Trimming runs before validation, so the check applies to the path relative to the
        // catalog root.
        String imageId = trimRootPath(netPath, catalog.getRootId());
        validateNetPath(imageId);
        return imageId;
    }

    @NotNull
    public static String trimRootPath(@NotNull String path, @NotNull String rootPath) {
        // Only one leading slash is removed, so a path with two leading slashes keeps one here.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // A path that names the root itself maps to the empty id.
        if (path.equals(rootPath)) {
            return "";
        }

        // A path outside the root is returned as is, without the root being stripped.
        if (!path.startsWith(rootPath)) {
            return path;
        }

        if (rootPath.length() > path.length()) {
            return path;
        }

        // Example with root "root1": "/root1/a/b" becomes "root1/a/b", child "/a/b", result "a/b".
        // With "root12/x" the child is "2/x", which has no leading slash, so the whole path
        // "root12/x" is returned and a mere prefix match is not treated as being under the root.
        String child = path.substring(rootPath.length());

        if (child.length() > 0 && child.charAt(0) == '/') {
            return child.substring(1);
        }

        return path;
    }

    /**
     * Accepts only paths that AbstractPath reports as sub-paths. A parse failure is rethrown as
     * the same ILLEGAL_PATH error, with the parsing exception kept as the cause.
     */
    public static void validateNetPath(String path) throws IZoomException {
        try {
            if (!new AbstractPath(path).isSubPath()) {
                throw new IZoomException(IZoomException.ILLEGAL_PATH, path, null);
            }
        } catch (ParsingException e) {
            throw new IZoomException(IZoomException.ILLEGAL_PATH, path, e);
        }
    }

    /**
     * @throws ParameterException if we receive an invalid request.
     * @throws ParsingException   if a Digimarc modifier is given in the url but may not be extracted from it.
     */
    public static void processDigimarc(@NotNull Request request, @NotNull RuleSetResults ruleSetResults) throws ParameterException, ParsingException {
        // Both Digimarc modifiers are checked against the same global set, each gated by its own
        // rule-set flag, which defaults to false.
        ModifierSet globalAttributes = request.getGlobalAttributes();

        processDigimarcModifier(
                globalAttributes,
                ModifierEnum.DIGIMARC_ID,
                ModifierEnum.I_DIGIMARC_ID,
                ruleSetResults.getAttribute(RuleAttributeEnum.EXTRACTDIGIMARCID, false)
        );

        processDigimarcModifier(
                globalAttributes,
                ModifierEnum.DIGIMARC_INFO,
                ModifierEnum.I_DIGIMARC_INFO,
                ruleSetResults.getAttribute(RuleAttributeEnum.EXTRACTDIGIMARCINFO, false)
        );
    }

    /**
     * Does nothing when the URL modifier is absent. Otherwise it copies the URL value into the
     * internal attribute if the rule set allows extraction, or fails. The URL modifier itself is
     * left in the set.
     */
    private static <T> void processDigimarcModifier(
            ModifierSet globalAttributes,
            ModifierEnum<T> urlModifier,
            ModifierEnum<T> catalogAttribute,
            boolean extractFromUrl
    ) throws ParameterException, ParsingException {
        if (!globalAttributes.contains(urlModifier)) {
            return;
        }

        if (extractFromUrl){
            globalAttributes.set(catalogAttribute, globalAttributes.get(urlModifier));
        } else {
            // Error code 4 is raised whenever the URL carries the modifier but the rule set does
            // not enable extraction.
            throw new ParsingException(4, "Digimarc attribute is not allowed in url", null);
        }
    }

    /**
     * The layer and every effect in its EFFECT map receive the same ColorProfileSet instance from
     * the record. getDefaultSourceProfiles may throw CatalogException before anything is set.
     */
    public static void copySrcProfiles(ModifierSet layer, ObjectRecord record) throws CatalogException {
        ColorProfileSet profiles = record.getDefaultSourceProfiles();
        layer.set(ModifierEnum.I_ICC_SOURCE_PROFILE_MAP, profiles);

        if (layer.contains(ModifierEnum.EFFECT)) {
            Map<Object, ModifierSet> effects = layer.getOrDie(ModifierEnum.EFFECT);
            for (ModifierSet effect : effects.values()) {
                effect.set(ModifierEnum.I_ICC_SOURCE_PROFILE_MAP, profiles);
            }
        }
    }

    /**
     * Embedded output skips the catalog's default destination profiles entirely, leaving
     * I_ICC_PROFILE_MAP as it was.
     */
    public static void copyDstProfiles(ModifierSet atts, ObjectRecord record, boolean doEmbedded) throws CatalogException {
        if (!doEmbedded) {
            ColorProfileSet profiles = record.getDefaultProfiles();
            atts.set(ModifierEnum.I_ICC_PROFILE_MAP, profiles);
        }
    }

    /**
     * @throws CatalogException   if catalog object can't be read.
     * @throws ParameterException if we receive an invalid request.
     */
    public static void processOutputColorSpace(Request request) throws CatalogException, ParameterException {
        ModifierSet atts = request.getGlobalAttributes();
        // REQ must be present, because getOrDie is used; the format's color space may be null.
        RequestTypeEnum requestType = atts.getOrDie(ModifierEnum.REQ).type;
        ColorSpaceEnum colorSpace = atts.get(ModifierEnum.FMT).colorSpace;
        // Mask requests with no color space from the format fall back to grayscale.
        if (colorSpace == null && requestType == RequestTypeEnum.MASK) {
            colorSpace = ColorSpaceEnum.GRAY;
        }

        // With an ICC modifier, the output color space pairs the format's color space (possibly
        // null) with the path of the named profile looked up on the request. Without ICC, an
        // output color space is set only if one is known; otherwise I_ICC_OUT_COLORSPACE is left
        // untouched.
        if (atts.contains(ModifierEnum.ICC)) {
            IccProfileSpec profileSpec = atts.getOrDie(ModifierEnum.ICC);
            IccProfile profile = request.getProfile(profileSpec.getProfileName());
            atts.set(ModifierEnum.I_ICC_OUT_COLORSPACE, new ColorSpace(colorSpace, profile.path()));
        } else if (colorSpace != null) {
            atts.set(ModifierEnum.I_ICC_OUT_COLORSPACE, new ColorSpace(colorSpace, null));
        }
    }

    /**
     * The explicit value wins when non-null: (null, X) gives X and (Y, X) gives Y.
     */
    private static <T> T resolveColorConvertOption(@Nullable T value, @NotNull T def) {
        return value != null ? value : def;
    }

    /**
     * Copies color convert options from ICC set to options modifier or
     * clears the options if embedded
     */
    public static void processColorConvertOptions(ModifierSet atts, boolean doEmbedded) {
        // Each ICC option overrides the existing I_ICC_OPTIONS field by field, and I_ICC_OPTIONS
        // must already be set. Example: spec (intent null, bpc true, dither null) over existing
        // (intent X, bpc false, dither true) gives (X, true, true).
        if (atts.contains(ModifierEnum.ICC)) {
            IccProfileSpec profileSpec = atts.getOrDie(ModifierEnum.ICC);
            ColorConvertOptions convertOpts = atts.getOrDie(ModifierEnum.I_ICC_OPTIONS);
            RenderIntentEnum renderIntent = resolveColorConvertOption(profileSpec.getRenderIntent(), convertOpts.getRenderIntent());
            boolean bpc = resolveColorConvertOption(profileSpec.getBlackPointCompensation(), convertOpts.getBlackPointCompensation());
            boolean dither = resolveColorConvertOption(profileSpec.getDither(), convertOpts.getDither());
            atts.set(ModifierEnum.I_ICC_OPTIONS, new ColorConvertOptions(renderIntent, bpc, dither));
        } else if (doEmbedded) {
            atts.set(ModifierEnum.I_ICC_OPTIONS, null);
        }
    }

    /**
     * Processes perspective modifier
     */
    public static void processPerspective(Request request) {
        // Applies the per-layer rule to every layer and then to the layer composite.
        for (ModifierSet layer : request.getLayers()) {
            processPerspective(layer);
        }
        processPerspective(request.getLayerComp());
    }

    private static void processPerspective(ModifierSet layer) {
        // Perspective, in either form, clears the destination resolution and origin. Size is
        // cleared as well when getScore ranks SRC above TEXT, so a layer scored higher for TEXT
        // keeps its size.
        if (layer.contains(ModifierEnum.PERSPECTIVE) || layer.contains(ModifierEnum.PERSPECTIVEN)) {
            layer.set(ModifierEnum.DST_RES, null);
            if (layer.getScore(ModifierEnum.SRC) > layer.getScore(ModifierEnum.TEXT)) {
                layer.set(ModifierEnum.SIZE, null);
                layer.set(ModifierEnum.SIZEN, null);
            }

            layer.set(ModifierEnum.ORIGIN, null);
            layer.set(ModifierEnum.ORIGINN, null);
        }
    }

    public static void validateViewSource(Request source) throws IZoomException {
        ModifierSet globals = source.getGlobalAttributes();

        // A VIEW modifier inside the view source means views nest. The source's I_MODIFIER value,
        // which must be present, is attached as the "view.modifier" property.
        if (globals.contains(ModifierEnum.VIEW)) {
            IZoomException e = new IZoomException(IZoomException.ILLEGAL_VIEW_SOURCE, "Recursion detected", null);
            e.setProperty("view.modifier", String.valueOf(globals.getOrDie(ModifierEnum.I_MODIFIER)));

            throw e;
        }

        // Substitution pairs are not allowed in a view source, and this check runs only after the
        // recursion check passes.
        if (source.hasSubstPairs()) {
            throw new IZoomException(IZoomException.ILLEGAL_VIEW_SOURCE, "Substitution in the view modifier", null);
        }
    }

    /**
     * Returns true if the {@code source} is an {@link EmbeddedLayerSource}, otherwise returns false.
     *
     * @param source {@link LayerSource}
     */
    public static boolean isEmbeddedRequest(@NotNull LayerSource source) {
        return source instanceof EmbeddedLayerSource;
    }

    /**
     * All checks run and each later match overwrites the earlier one, so only one modifier is
     * reported. TEXT wins over LAYER, LAYER over MASK, MASK over SRC, and any of these over a
     * layer count above one.
     */
    public static void validateLayerSource(@NotNull Integer layerId, @NotNull Request source) throws IZoomException {
        ModifierEnum<?> illegalModifier = null;

        if (source.getLayerCount() > 1) {
            illegalModifier = ModifierEnum.LAYER;
        }

        // Only layer 0 is inspected for source-defining modifiers; other layers matter only
        // through the count check.
        ModifierSet layer0 = source.findCreateLayer(LayerSpec.LAYER_0);
        if (layer0.contains(ModifierEnum.SRC)) {
            illegalModifier = ModifierEnum.SRC;
        }

        if (layer0.contains(ModifierEnum.MASK)) {
            illegalModifier = ModifierEnum.MASK;
        }

        if (layer0.contains(ModifierEnum.LAYER)) {
            illegalModifier = ModifierEnum.LAYER;
        }

        if (layer0.contains(ModifierEnum.TEXT)) {
            illegalModifier = ModifierEnum.TEXT;
        }

        if (illegalModifier != null) {
            // The message is empty; the offending modifier and the target layer id travel as
            // exception properties.
            IZoomException e = new IZoomException(IZoomException.ILLEGAL_LAYER_SOURCE, "", null);
            e.setProperty("modifier", String.valueOf(illegalModifier));
            e.setProperty("layer", String.valueOf(layerId));

            throw e;
        }
    }

    // Copies expiration and last-modified information of the embedded source to the layer
    public static void applyURLSourceTimeStamps(ModifierSet layer, Object source) {
        // Request and EmbeddedImageSource are handled alike: expiry, last-modified use and catalog
        // timestamp are computed from the underlying Request. useLastModified is true unless
        // computeLastModified returns -1. EmbeddedRequest supplies its stored values directly, and
        // any other source type leaves the layer unchanged.
        if (source instanceof Request) {
            Request embeddedRequest = (Request) source;
            long ttl = Util.computeTimeToLive(embeddedRequest);
            boolean useLastModified = Util.computeLastModified(embeddedRequest) != -1;
            long catalogTimeStamp = Util.computeCatalogTimeStamp(embeddedRequest);
            layer.set(ModifierEnum.I_EXPIRATION, ttl);
            layer.set(ModifierEnum.I_USE_LAST_MODIFIED, useLastModified);
            layer.set(ModifierEnum.I_LAST_MODIFIED, catalogTimeStamp);
        } else if (source instanceof EmbeddedRequest) {
            EmbeddedRequest embeddedRequest = (EmbeddedRequest) source;
            layer.set(ModifierEnum.I_EXPIRATION, embeddedRequest.getTimeToLive());
            layer.set(ModifierEnum.I_USE_LAST_MODIFIED, embeddedRequest.getUseLastModified());
            layer.set(ModifierEnum.I_LAST_MODIFIED, embeddedRequest.getLastModified());
        } else if (source instanceof EmbeddedImageSource) {
            EmbeddedImageSource embeddedSource = (EmbeddedImageSource) source;
            Request embeddedRequest = embeddedSource.getRequest();
            long ttl = Util.computeTimeToLive(embeddedRequest);
            boolean useLastModified = Util.computeLastModified(embeddedRequest) != -1;
            long catalogTimeStamp = Util.computeCatalogTimeStamp(embeddedRequest);
            layer.set(ModifierEnum.I_EXPIRATION, ttl);
            layer.set(ModifierEnum.I_USE_LAST_MODIFIED, useLastModified);
            layer.set(ModifierEnum.I_LAST_MODIFIED, catalogTimeStamp);
        }
    }

    /**
     * Appends the substitution variables of the request, except OBJECT, to the source path as query parameters
     *
     * @param sourcePath source path
     * @param request    request
     * @return source path with the substitution variables appended
     */
    public static String variableSubstitutionIsSource(String sourcePath, Request request) {
        StringBuilder buffer = new StringBuilder(sourcePath);

        // Uses '?' only when the path has no query yet. "/img" with pair A=1 gives "/img?$A=1",
        // and "/img?x=1" gives "/img?x=1&$A=1". Pairs are appended in the map's iteration order,
        // and values are appended as they are, without encoding.
        char nameValueSeparator = buffer.indexOf("?") == -1 ? '?' : '&';
        for (Map.Entry<String, String> entry : request.getSubstPairs().entrySet()) {
            String name = entry.getKey();
            if ("OBJECT".equals(name)) {
                continue;
            }

            String value = entry.getValue();
            buffer.append(nameValueSeparator).append('$').append(name);
            buffer.append('=').append(value);
            // After the first appended pair, every further pair is joined with '&'.
            nameValueSeparator = '&';
        }

        return buffer.toString();
    }

    /**
     * Replaces every case-insensitive {@code $name$} in the URL source path with the substitution value
     *
     * @param sourcePath source path
     * @param request    request
     * @return source path with variable substitution applied
     */
    @NotNull
    public static String variableSubstitutionURLSource(@NotNull String sourcePath, @NotNull Request request) {
        String result = sourcePath;
        for (Map.Entry<String, String> entry : request.getSubstPairs().entrySet()) {
            // The key is quoted, so regex characters in a name match literally, and (?i) makes the
            // name case-insensitive. quoteReplacement keeps '$' and '\' in values literal.
            // Example: key "w", value "200" turns "wid=$W$" into "wid=200". Each pass works on the
            // previous result, so text inserted earlier can be matched by a later key.
            String regex = "(?i)\\$" + Pattern.quote(entry.getKey()) + "\\$";
            String replacement = Matcher.quoteReplacement(entry.getValue());
            result = result.replaceAll(regex, replacement);
        }
        return result;
    }

    /**
     * Deobfuscates and unlocks the query as requested; an empty request defaults to {@link #DEFAULT_QUERY}.
     */
    public static String canonicalizeQuery(
            String netPath,
            String query,
            boolean obfuscated,
            boolean locked
    ) throws IZoomException, ParsingException {
        // A null query is treated as empty before decoding.
        String query1 = query;
        if (query1 == null) {
            query1 = "";
        }

        // Decoding happens before unlocking, so the lock checksum is verified on the decoded text.
        if (obfuscated) {
            query1 = Base64Coder.getInstance().decode(query1);
        }

        if (locked) {
            query1 = unlock(query1);
        }

        if ("".equals(netPath) && "".equals(query1)) {
            query1 = DEFAULT_QUERY;
        }
        return query1;
    }

    /**
     * The last four characters are a hex checksum and the character before them is dropped without
     * being checked. The checksum is a rolling hash: sum = (sum*0x83 + char) masked to 16 bits
     * over the remaining text. For "ab": 97, then 97*131+98 = 12805 = 0x3205, so "ab" followed by
     * any character and "3205" unlocks to "ab". Fewer than five characters, non-hex digits or a
     * mismatch all raise INVALID_LOCK.
     */
    public static String unlock(String value) throws IZoomException {
        if (value.length() >= 5) {
            String lockStr = value.substring(value.length() - 4);
            try {
                long lock = Long.decode("0x" + lockStr);
                String result = value.substring(0, value.length() - 5);
                long sum = 0;
                for (int i = 0; i < result.length(); i++) {
                    sum = ((sum * 0x83) + result.charAt(i)) & 0xffff;
                }

                if (lock != sum) {
                    throw new IZoomException(IZoomException.INVALID_LOCK, lockStr, null);
                }

                return result;
            } catch (NumberFormatException e) {
                throw new IZoomException(IZoomException.INVALID_LOCK, lockStr, e);
            }

        } else {
            throw new IZoomException(IZoomException.INVALID_LOCK, "", null);
        }
    }

    /**
     * Returns absolute path for meta resource {@code path}
     *
     * @param catalog catalog
     * @param path    resource path
     *                Examples:<br/>
     *                <pre>rootId = root1_2_3</pre>
     *                <pre>path = /lib/vips.v1.dat returns root1_2_3/lib/vips.v1.dat</pre>
     *                <pre>path = root1_2_3/lib/vips.v2.dat returns root1_2_3/lib/vips.v2.dat</pre>
     * @return absolute path
     */
    @NotNull
    public static String getAbsolutePath(@NotNull Catalog catalog, @NotNull String path) {
        // Leading slashes are removed first, so "/lib/x" and "lib/x" resolve the same way.
        path = UniversalPath.removeLeadingSlashes(path);
        String rootId = catalog.getRootId();
        // The root must be followed by '/' to count as already present. With root "root1",
        // "root12/x" still becomes "root1/root12/x". An empty root returns the path unchanged.
        if (path.startsWith(rootId + '/') || rootId.isEmpty()) {
            return path;
        } else {
            return rootId + '/' + path;
        }
    }

    /**
     * Checks the global attributes, the layer composite and every layer the same way.
     */
    public static void validateRequest(Request request) {
        validateModifierSet(request.getGlobalAttributes());
        validateModifierSet(request.getLayerComp());
        for (ModifierSet layer : request.getLayers()) {
            validateModifierSet(layer);
        }
    }

    public static void validateModifierSet(ModifierSet modifiers) {
        for (KeyValuePair<ModifierEnum<?>, ?> modifier : modifiers) {
            // Any SubstPattern value left at this point means substitution was never resolved; it
            // fails with the key and value as the message.
            if (modifier.value instanceof SubstPattern) {
                throw new AssertionError(modifier.key + ": " + modifier.value);
            }
        }

        // Recurses into effects only when EFFECT holds a Map, so nested effect sets must also be
        // free of patterns.
        if (modifiers.contains(ModifierEnum.EFFECT) && modifiers.getOrDie(ModifierEnum.EFFECT) instanceof Map) {
            Map<Object, ModifierSet> effects = modifiers.getOrDie(ModifierEnum.EFFECT);
            for (ModifierSet effect : effects.values()) {
                validateModifierSet(effect);
            }
        }
    }

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private RequestBuilderUtil() {
        // util class
    }

}
