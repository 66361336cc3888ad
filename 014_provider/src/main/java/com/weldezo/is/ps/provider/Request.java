/*
 * Holds the parsed modifiers of one image-serving request, split into catalog values, global
 * attributes, a composite "comp" layer, numbered layers and name/value substitution pairs.
 * setModifier routes each modifier to a store by its flavor, using currentLayer and parentLayer as
 * a cursor, so the order of setModifier calls decides which layer or effect later modifiers land
 * in. setDefaults and overrideWith merge another request in, passing level 0 or Integer.MAX_VALUE
 * to the store merges. freeze then locks the stores, and the setters, merges and freeze itself
 * assert it has not yet happened. Getters read typed values from the global attributes, falling
 * back to the catalog record or to thumbnail/image variants chosen by request type.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.defs.LayerSpec;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Location;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLConvertible;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.Formatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Request implements Cloneable, RequestHolder, XMLConvertible {

    /**
     * Id of layer 0 as an Integer, the same key type the layers map uses.
     */
    public static final Integer ID_LAYER_0 = 0;

    /**
     * Values set through setCatalogValue; each is also routed into the regular stores. Only
     * overrideWith merges this set from another request; setDefaults leaves it alone.
     */
    private final ModifierSet catalogValues = new ModifierSet();
    private final ModifierSet globalAttributes = new ModifierSet();
    private final ModifierSet layerComp = new ModifierSet();
    /**
     * Numbered layers keyed by integer id; the TreeMap keeps ascending id order, which toString,
     * toXMLElement and the sorted two-way walk in mergeLayers rely on.
     */
    private final Map<Integer, ModifierSet> layers = new TreeMap<Integer, ModifierSet>();
    private final Map<String, String> substPairs = new HashMap<String, String>();
    /**
     * Cursor for modifiers that follow the current layer; it starts at comp until a
     * layer-selecting modifier (flavor 0) moves it.
     */
    private ModifierSet currentLayer = layerComp;
    /**
     * The layer whose effects are being filled in; null when no effect has started since the last
     * layer selection.
     */
    private ModifierSet parentLayer;
    private boolean frozen = false;
    @NotNull
    private Option<RuleSetResults> ruleSetResults = Option.none();

    /**
     * Copies every store into a fresh Request, giving each numbered layer its own ModifierSet
     * copy. The cursor, parentLayer, frozen flag and rule-set results are not copied, so the clone
     * starts unfrozen with its cursor on comp.
     */
    public Object clone() {
        final Request retValue = new Request();
        retValue.catalogValues.setAll(catalogValues);
        retValue.globalAttributes.setAll(globalAttributes);
        retValue.layerComp.setAll(layerComp);
        retValue.substPairs.putAll(substPairs);
        for (Map.Entry<Integer, ModifierSet> entry : layers.entrySet()) {
            retValue.layers.put(entry.getKey(), new ModifierSet(entry.getValue()));
        }
        return retValue;
    }

    @NotNull
    public ObjectRecord getRecord() {
        // The catalog record stored under I_DESCRIPTOR; the other record-based getters below all
        // go through this one.
        return globalAttributes.getOrDie(ModifierEnum.I_DESCRIPTOR);
    }

    @NotNull
    public RequestTypeEnum getType() {
        final RequestTypeSpec requestTypeSpec = globalAttributes.getOrDie(ModifierEnum.REQ);
        return requestTypeSpec.type;
    }

    @NotNull
    public String getRootId() {
        return getRecord().getCatalog().getRootId();
    }

    @NotNull
    public ZoomTargets getTargets() {
        return getRecord().getTargets();
    }

    @NotNull
    public UserData getUserData() {
        return getRecord().getUserData();
    }

    @NotNull
    public ImageSet getImageSet() {
        return getRecord().getImageSet();
    }

    @NotNull
    public Option<String> getAssetType() {
        return getRecord().getAssetType();
    }

    @NotNull
    public DebugInfoEnum getDebugInfo() {
        // Falls back to DebugInfoEnum.NONE when no debug modifier was given.
        return globalAttributes.get(ModifierEnum.DEBUG_INFO, DebugInfoEnum.NONE);
    }

    @NotNull
    public TextEncodingTypeEnum getResponseEncoding() {
        final RequestTypeSpec requestTypeSpec = globalAttributes.getOrDie(ModifierEnum.REQ);
        // A REQ spec without an encoding yields TextEncodingTypeEnum.DEFAULT.
        return requestTypeSpec.encoding == null ? TextEncodingTypeEnum.DEFAULT : requestTypeSpec.encoding;
    }

    @NotNull
    public TextResponseTypeEnum getResponseType() {
        final RequestTypeSpec requestTypeSpec = getGlobalAttributes().getOrDie(ModifierEnum.REQ);
        // Meant only for text-type requests: with assertions enabled, calling this for an IMG or
        // TMB request fails here. A missing format falls back to TEXT.
        assert requestTypeSpec.type != RequestTypeEnum.IMG;
        assert requestTypeSpec.type != RequestTypeEnum.TMB;
        if (requestTypeSpec.format == null) {
            return TextResponseTypeEnum.TEXT;
        } else {
            return requestTypeSpec.format;
        }
    }

    @NotNull
    public Color getBgc() {
        // An explicit BGC always wins. Otherwise the type picks the fallback, e.g. a TMB request
        // without BGC returns THUMB_BGC and any other type returns IMG_BGC.
        Color result = globalAttributes.get(ModifierEnum.BGC, null);
        if (result == null) {
            if (getType() == RequestTypeEnum.TMB) {
                result = globalAttributes.getOrDie(ModifierEnum.THUMB_BGC);
            } else {
                result = globalAttributes.getOrDie(ModifierEnum.IMG_BGC);
            }
        }
        return result;
    }

    @NotNull
    public Location getAlign() {
        // Same precedence as getBgc: explicit ALIGN first, then THUMB_ALIGN for TMB requests or
        // IMG_ALIGN for the rest.
        Location result = globalAttributes.get(ModifierEnum.ALIGN, null);
        if (result == null) {
            if (getType() == RequestTypeEnum.TMB) {
                result = globalAttributes.getOrDie(ModifierEnum.THUMB_ALIGN);
            } else {
                result = globalAttributes.getOrDie(ModifierEnum.IMG_ALIGN);
            }
        }
        return result;
    }

    @NotNull
    public Size getDefaultSize() {
        // Unlike bgc and align there is no request-level override; the size comes only from the
        // thumbnail or image default.
        if (getType() == RequestTypeEnum.TMB) {
            return globalAttributes.getOrDie(ModifierEnum.THUMB_DEFAULT_SIZE);
        } else {
            return globalAttributes.getOrDie(ModifierEnum.IMG_DEFAULT_SIZE);
        }
    }

    @Nullable
    public String getDefaultImage() {
        // A DEFAULT_IMAGE set on the request takes precedence over the catalog's default image;
        // the result may be null.
        if (globalAttributes.contains(ModifierEnum.DEFAULT_IMAGE)) {
            return globalAttributes.getOrDie(ModifierEnum.DEFAULT_IMAGE);
        } else {
            return getRecord().getCatalog().getDefaultImage();
        }
    }

    @NotNull
    public Size getMaxPix() {
        return globalAttributes.getOrDie(ModifierEnum.I_SIZE_LIMIT);
    }

    public int getJpegSize() {
        return globalAttributes.getOrDie(ModifierEnum.JPEGSIZE);
    }

    public boolean shallEmbedPath() {
        return globalAttributes.getOrDie(ModifierEnum.PATH_EMBED);
    }

    public boolean getIccEmbed() {
        return globalAttributes.getOrDie(ModifierEnum.ICC_EMBED);
    }

    public boolean getXmpEmbed() {
        return globalAttributes.getOrDie(ModifierEnum.XMP_EMBED);
    }

    /**
     * Stores the value in catalogValues and also routes it through setModifier, so it lands in a
     * layer or global store and may move the layer cursor.
     */
    public <T> void setCatalogValue(ModifierEnum<T> modifier, T value) {
        assert !frozen;
        catalogValues.set(modifier, value);
        setModifier(modifier, value);
    }

    public <T> T getCatalogValue(ModifierEnum<T> modifier, T defaultValue) {
        return catalogValues.get(modifier, defaultValue);
    }

    public <T> T getCatalogValue(ModifierEnum<T> modifier) {
        return catalogValues.get(modifier, null);
    }
    
    /**
     * getStore may move currentLayer and parentLayer as a side effect before the value is stored
     * in the returned set.
     */
    public <T> void setModifier(ModifierEnum<T> modifier, @Nullable T value) {
        assert !frozen;
        ModifierSet store = getStore(modifier, value);
        store.set(modifier, value);
    }

    public boolean hasSubstPairs() {
        return !substPairs.isEmpty();
    }

    public Map<String,String> getSubstPairs() {
        return Collections.unmodifiableMap(substPairs);
    }

    public void setSubstPair(String name, String value) {
        assert !frozen;
        substPairs.put(name, value);
    }

    /**
     * Points the cursor back at comp, so later flavor-3 modifiers go to layer 0 and flavor-5
     * modifiers go to the global attributes again.
     */
    public void resetToLayerComp() {
        assert !frozen;
        currentLayer = layerComp;
    }

    /**
     * Fills this request from src, passing level 0 to each store merge. Substitution pairs are
     * kept where this request already has a non-null value for the name; only missing names are
     * copied.
     */
    public void setDefaults(Request src) {
        assert !frozen;
        globalAttributes.merge(src.globalAttributes, 0);
        layerComp.merge(src.layerComp, 0);
        mergeLayers(layers, src.layers, false);
        for (Map.Entry<String,String> entry : src.substPairs.entrySet()) {
            if (substPairs.get(entry.getKey()) == null) {
                substPairs.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Merges src over this request at level Integer.MAX_VALUE, including catalogValues; src
     * substitution pairs replace same-named ones here.
     */
    public void overrideWith(Request src) {
        assert !frozen;
        catalogValues.merge(src.catalogValues, Integer.MAX_VALUE);
        globalAttributes.merge(src.globalAttributes, Integer.MAX_VALUE);
        layerComp.merge(src.layerComp, Integer.MAX_VALUE);
        mergeLayers(layers, src.layers, true);
        substPairs.putAll(src.substPairs);
    }

    /**
     * Freezes the global attributes, comp and each numbered layer; catalogValues and substPairs
     * have no freeze call of their own.
     */
    public void freeze() {
        assert !frozen;
        frozen = true;
        globalAttributes.freeze();
        layerComp.freeze();
        for (ModifierSet layer : getLayers()) {
            layer.freeze();
        }
    }

    public ModifierSet getGlobalAttributes() {
        return globalAttributes;
    }

    public ModifierSet getLayerComp() {
        return layerComp;
    }

    public ModifierSet getLayer0() {
        // Creates layer 0 if it does not exist yet, so calling this can raise getLayerCount by
        // one.
        return findCreateLayer(LayerSpec.LAYER_0);
    }

    public int getLayerCount() {
        return layers.size();
    }

    public Collection<ModifierSet> getLayers() {
        // Read-only view backed by the map, so it reflects layers created later; values come in
        // ascending id order.
        final Collection<ModifierSet> layers = this.layers.values();
        return Collections.unmodifiableCollection(layers);
    }

    public void setRuleSetResults(@NotNull RuleSetResults ruleSetResults) {
        this.ruleSetResults = Option.some(ruleSetResults);
    }

    @NotNull
    public Option<RuleSetResults> getRuleSetResults() {
        return ruleSetResults;
    }

    /**
     * Only numbered layers count; comp is ignored. Zero layers is empty, two or more is never
     * empty, and a single layer is empty when it has no image path, text, size or sizen.
     */
    public boolean isEmptyImageRequest() {
        if (getLayerCount() == 1) {
            final ModifierSet modifiers = layers.values().iterator().next();
            return !modifiers.contains(ModifierEnum.I_IMAGE_PATH)
                    &&  !modifiers.contains(ModifierEnum.TEXT)
                    &&  !modifiers.contains(ModifierEnum.SIZE)
                    &&  !modifiers.contains(ModifierEnum.SIZEN);
        } else {
            return getLayerCount() == 0;
        }
    }

    public String toString() {
        // Renders an XML-like dump: catalog values, global attributes, numbered layers in
        // ascending id, then comp, then substitution pairs.
        final StringWriter buf = new StringWriter();
        final PrintWriter out = new PrintWriter(buf);
        out.println("<Request>");
        out.println(Formatter.indent("<CatalogValues>", 4));
        out.println(Formatter.indent(catalogValues.toString(), 8));
        out.println(Formatter.indent("</CatalogValues>", 4));
        out.println(Formatter.indent("<GlobalAttributes>", 4));
        out.println(Formatter.indent(globalAttributes.toString(), 8));
        out.println(Formatter.indent("</GlobalAttributes>", 4));
        for (Map.Entry<Integer, ModifierSet> entry : layers.entrySet()) {
            out.println(Formatter.indent("<Layer id=\"" + entry.getKey() + "\">", 4));
            out.println(Formatter.indent(entry.getValue().toString(), 8));
            out.println(Formatter.indent("</Layer>", 4));
        }
        out.println(Formatter.indent("<Layer id=\"comp\">", 4));
        out.println(Formatter.indent(layerComp.toString(), 8));
        out.println(Formatter.indent("</Layer>", 4));
        for (Map.Entry<String, String> entry: substPairs.entrySet()) {
            out.println(Formatter.indent("<SubsPair name=\"" + entry.getKey() +
                    "\" value=\"" + entry.getValue() + "\"/>", 4));
        }
        out.println("</Request>");
        out.close();
        return buf.toString();
    }

    /**
     * Builds a DOM element with the same section order as toString; layer-list and subst-list are
     * always appended, even when they are empty.
     */
    public Element toXMLElement(Document document) {
        final Element root = document.createElement("request");
        Element child;
        child = catalogValues.toXMLElement(document);
        child.setAttribute("name", "catalogValues");
        root.appendChild(child);
        child = globalAttributes.toXMLElement(document);
        child.setAttribute("name", "globalAttributes");
        root.appendChild(child);
        Element layerList = document.createElement("layer-list");
        for (Map.Entry<Integer, ModifierSet> entry : layers.entrySet()) {
            String id = String.valueOf(entry.getKey());
            final ModifierSet modifiers = entry.getValue();
            final Element layer = modifiers.toXMLElement(document);
            layer.setAttribute("name", "layer");
            layer.setAttribute("id", id);
            layerList.appendChild(layer);
        }
        root.appendChild(layerList);
        child = layerComp.toXMLElement(document);
        child.setAttribute("name", "layer");
        child.setAttribute("id", "comp");
        root.appendChild(child);
        Element substList = document.createElement("subst-list");
        for (Map.Entry<String, String> entry : substPairs.entrySet()) {
            final String name = entry.getKey();
            final String value = entry.getValue();
            final Element substPair = document.createElement("subst-pair");
            substPair.setAttribute("name", name);
            substPair.setAttribute("value", value);
            substList.appendChild(substPair);
        }
        root.appendChild(substList);
        return root;
    }

    // Picks the modifier set a modifier belongs to, based on its flavor.
    private ModifierSet getStore(ModifierEnum modifier, Object value) {
        // Flavor 0 selects or creates a layer and clears parentLayer. Flavor 1 creates or selects
        // an effect under parentLayer. Flavor 2 always goes global, and flavor 4 goes to the
        // cursor. Flavor 3 goes to the cursor unless it is comp, then to layer 0. Flavor 5 goes to
        // the cursor unless it is comp, then to global. For example, selecting layer 2, then
        // effect A, then effect B puts both effects under layer 2, because parentLayer stays layer
        // 2 while the cursor moves from A to B.
        switch (modifier.flavor) {
        case 0:
            // For flavor 0 the value itself must be a LayerSpec naming the layer.
            currentLayer = findCreateLayer((LayerSpec) value);
            parentLayer = null;
            return currentLayer;
        case 1:
            // Only the first effect after a layer selection fixes the parent, so effects never
            // nest inside other effects.
            if (parentLayer == null) {
                parentLayer = currentLayer;
            }
            currentLayer = findCreateEffect(parentLayer, value);
            return currentLayer;
        case 2:
            return globalAttributes;
        case 3:
            if (currentLayer != layerComp) {
                return currentLayer;
            } else {
                return findCreateLayer(LayerSpec.LAYER_0);
            }
        case 4:
            return currentLayer;
        case 5:
            if (currentLayer != layerComp) {
                return currentLayer;
            } else {
                return globalAttributes;
            }
        default:
            // An unknown flavor is an internal error rather than a silent fallback.
            throw new AssertionError();
        }
    }

    ModifierSet findCreateLayer(LayerSpec layerId) {
        // An id whose text is "comp" in any case maps to the composite layer; any other id is cast
        // to Integer, so a non-integer id throws ClassCastException.
        if (layerId.getLayerId().toString().equalsIgnoreCase("COMP")) {
            return layerComp;
        }
        final Integer layerIdInt = (Integer) layerId.getLayerId();
        ModifierSet layer = layers.get(layerIdInt);
        if (layer == null) {
            layer = new ModifierSet();
            // A new layer is stamped with its own id so the ModifierSet carries it after being
            // taken out of the map.
            layer.set(ModifierEnum.I_LAYER_ID, layerIdInt);
            layers.put(layerIdInt, layer);
        }
        return layer;
    }

    private ModifierSet findCreateEffect(ModifierSet layer, Object effectId) {
        @SuppressWarnings("rawtypes")
		Map<Object, ModifierSet> effects = layer.get(ModifierEnum.EFFECT, null);
        if (effects == null) {
            effects = new TreeMap<Object, ModifierSet>();
            layer.set(ModifierEnum.EFFECT, effects);
        }
        ModifierSet effect = effects.get(effectId);
        if (effect == null) {
            effect = new ModifierSet();
            effects.put(effectId, effect);
        }
        return effect;
    }

    /**
     * Walks both maps in ascending key order, like a merge of two sorted lists. Layers only in dst
     * stay untouched, and layers in both are merged in place at the level. Layers only in src are
     * copied into newLayers and added after the loop, because putting them into dst while its
     * iterator is open would invalidate it. Example: dst {0,2}, src {1,2} steps DST (0), SRC
     * (copies 1), BOTH (merges 2), then DONE adds 1.
     */
    private static void mergeLayers(Map<Integer, ModifierSet> dst, Map<Integer, ModifierSet> src, boolean override) {
        // Maps the override flag onto the same merge levels used by setDefaults (0) and
        // overrideWith (Integer.MAX_VALUE).
        final int level = override ? Integer.MAX_VALUE : 0;
        final Map<Integer, ModifierSet> newLayers = new TreeMap<Integer, ModifierSet>();
        final Iterator<Map.Entry<Integer, ModifierSet>> iSrc = src.entrySet().iterator();
        final Iterator<Map.Entry<Integer, ModifierSet>> iDst = dst.entrySet().iterator();
        Map.Entry<Integer, ModifierSet> srcEntry = nextEntry(iSrc);
        Map.Entry<Integer, ModifierSet> dstEntry = nextEntry(iDst);
        for (; ;) {
            switch (whoIsNext(dstEntry, srcEntry)) {
            case SRC_ENTRY:
                assert srcEntry != null;
                newLayers.put(srcEntry.getKey(), new ModifierSet(srcEntry.getValue()));
                srcEntry = nextEntry(iSrc);
                break;
            case DST_ENTRY:
                dstEntry = nextEntry(iDst);
                break;
            case BOTH_ENTRIES:
                assert dstEntry != null;
                assert srcEntry != null;
                final ModifierSet dstStore = dstEntry.getValue();
                final ModifierSet srcStore = srcEntry.getValue();
                dstStore.merge(srcStore, level);
                dstEntry = nextEntry(iDst);
                srcEntry = nextEntry(iSrc);
                break;
            case DONE:
                dst.putAll(newLayers);
                return;
            default:
                throw new AssertionError();
            }
        }
    }

    /**
     * Step codes returned by whoIsNext to drive the switch in mergeLayers.
     */
    private static final int SRC_ENTRY = 0;
    private static final int DST_ENTRY = 1;
    private static final int BOTH_ENTRIES = 2;
    private static final int DONE = 3;

    /**
     * A null entry means that side is exhausted. Otherwise the smaller key is handled first, and
     * equal keys are handled together.
     */
    private static int whoIsNext(Map.Entry<Integer, ModifierSet> dstEntry, Map.Entry<Integer, ModifierSet> srcEntry) {
        if (srcEntry == null) {
            return dstEntry == null ? DONE : DST_ENTRY;
        } else if (dstEntry == null) {
            return SRC_ENTRY;
        } else {
            final int cmp = srcEntry.getKey().compareTo(dstEntry.getKey());
            if (cmp == 0) {
                return BOTH_ENTRIES;
            }
            return cmp > 0 ? DST_ENTRY : SRC_ENTRY;
        }
    }

    @Nullable
    private static Map.Entry<Integer, ModifierSet> nextEntry(Iterator<Map.Entry<Integer, ModifierSet>> i) {
        // Returns null instead of throwing at the end, which is how whoIsNext detects an exhausted
        // side.
        return i.hasNext() ? i.next() : null;
    }

    @NotNull
    public IccProfile getProfile(@NotNull String profileName) throws CatalogException {
        return getRecord().getProfile(profileName);
    }

    @NotNull
    public AbstractPath getRootPath() throws CatalogException {
        return getRecord().getCatalog().getPath();
    }
}
