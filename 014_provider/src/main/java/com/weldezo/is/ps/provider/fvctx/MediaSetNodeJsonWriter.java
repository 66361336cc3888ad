package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.ps.provider.HotSpotResponseGenerator;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.UserDataHandler;
import com.weldezo.is.util.JSONUtil;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.error.ApplicationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;

/**
 * Writes media set nodes as JSON. Framesets are not supported.
 */
public class MediaSetNodeJsonWriter extends MediaSetNodeWriter<JSONObject> {
    @NotNull
    private final JSONObject root;

    @NotNull
    private JSONNode currentElement;

    /**
     * A stack of swatch elements that have been built in between the beginning and ending of a nested frame.  When
     * such a frame begins, an item (null for now) is pushed onto this list.  If a swatch element is encountered before
     * the end of the current frame, then the newly built map of swatch attributes is placed in the list.  When the
     * frame ends, the swatch map is removed from this list and added into the converted JSON structure.
     */
    @NotNull
    private List<Map<String, String>> nestedFrameSwatches = new ArrayList<Map<String, String>>();

    public MediaSetNodeJsonWriter(int fvctxVersion,
                                  @NotNull LocaleMap localeMap,
                                  @NotNull String locale,
                                  @NotNull String labelKey,
                                  @NotNull MediaSetMetaData publicMetaData,
                                  @NotNull MediaSetSetType setType,
                                  @NotNull String netPath,
                                  int brochureLimit) {
        super(fvctxVersion, localeMap, locale, labelKey, publicMetaData, setType, netPath, brochureLimit);
        root = new JSONObject();
        root.accumulate("set", getRootAttributes());
        // The parent node wraps root, so one pop past the top-level set still lands on a node.
        // postProcess relies on currentElement being back at the top set once every start call has
        // been matched by its end call.
        currentElement = new JSONNode((JSON) root.get("set"), new JSONNode(root, null));
    }

    @Override
    public void postProcess() throws IZoomException {
        appendMetaData(currentElement.node, publicMetaData, localeMap, locale, false);
    }

    @Override
    @NotNull
    public JSONObject getProduct() {
        // Runs on every call and works on the finished tree, so it should only be called after all
        // start and end calls.
        addNumPagesAttribute(root);
        return root;
    }

    @Override
    public void startItem(MediaSetItemType type) {
        JSONObject item = new JSONObject();
        accumulateElement(currentElement.node, "item", item);
        // A second value accumulated under the same key turns the entry into a JSONArray, so
        // getElement may return an array. getJSONObject then resolves it to its last entry, which
        // is the item just added. Nothing else may be accumulated under "item" between these two
        // lines.
        currentElement = new JSONNode(getElement(currentElement.node, "item"), currentElement);
        addAttributesToNode(currentElement.node, getStartItemAttributes(type));
    }

    @Override
    public void endItem(@NotNull String imageVersion) {
        addAttributesToNode(currentElement.node, getEndItemAttributes(imageVersion));
        currentElement = currentElement.parent;
    }

    @Override
    public void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) {
        JSONObject set = new JSONObject();
        accumulateElement(currentElement.node, "set", set);
        currentElement = new JSONNode(getElement(currentElement.node, "set"), currentElement);
        addAttributesToNode(currentElement.node, getStartSetAttributes(recordName, setType));
    }

    @Override
    public void endSet(@NotNull MediaSetMetaData metaData) throws ApplicationException {
        appendMetaData(currentElement.node, metaData, metaData.getLocaleMap(), metaData.getLocale(), false);
        currentElement = currentElement.parent;
    }

    @Override
    public void startFrameset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endFrameset(SizeInt size, String imageVersion, String metaVersion, boolean anonymousFrames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startFrame(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem) throws ApplicationException {
        JSONObject frame = new JSONObject();
        accumulateElement(currentElement.node, "item", frame);
        currentElement = new JSONNode(getElement(currentElement.node, "item"), currentElement);
        if (!hasNestedFrame) {
            accumulateElement(currentElement.node, "i", getImageAttributes(netPath, query, imageProps, isMediaSetItem));
        } else {
            // Pushes a placeholder for this frame. A later swatch call with hasNestedFrame
            // replaces it, and endFrame pops it. startFrame and endFrame for the same frame must
            // agree on the nested flag, or the stack falls out of step with the frames.
            nestedFrameSwatches.add(null);
        }
    }

    @Override
    public void startVideoFrame(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps) throws ApplicationException {
        JSONObject frame = new JSONObject();
        accumulateElement(currentElement.node, "item", frame);
        currentElement = new JSONNode(getElement(currentElement.node, "item"), currentElement);
        String key = "c"; // assume custom video
        if (MediaSetVideoExtension.isVideoFileExtension(videoProps.getFileSuffix()) || videoProps.getFileSuffix().isEmpty()) {
            key = "v"; // an empty file suffix is treated as video too
        }
        accumulateElement(currentElement.node, key, getCommonVideoAttributes(netPath, query, videoProps));
    }

    @Override
    public void endFrame(SizeInt size, @NotNull String imageVersion, @NotNull MediaSetMetaData metaData, boolean hasNestedFrames) throws IZoomException {
        // The item type is read from the child "set" of this frame, so this must run before
        // currentElement moves up to the parent. Without nested frames the type is always "img".
        addAttributesToNode(currentElement.node, getFrameAttributes(size, imageVersion, hasNestedFrames, findFrameItemType(hasNestedFrames, currentElement.node)));
        if (!hasNestedFrames) {
            // Metadata is treated as private only here. The returned flags report which kinds were
            // appended and drive the suppressed-metadata attributes.
            boolean[] metadataFlags = appendMetaData(currentElement.node, metaData, metaData.getLocaleMap(), metaData.getLocale(), true);
            addAttributesToNode(currentElement.node, getSuppressedMetaDataAttributes(metadataFlags));
        } else if (!nestedFrameSwatches.isEmpty()) {
            // Pops the entry pushed by startFrame. It is still null when no swatch arrived for
            // this frame, and then no "s" element is written.
            Map<String, String> nestedFrameSwatch = nestedFrameSwatches.remove(nestedFrameSwatches.size() - 1);
            if (nestedFrameSwatch != null) {
                accumulateElement(currentElement.node, "s", nestedFrameSwatch);
            }
        }
        currentElement = currentElement.parent;
    }

    @Override
    public void endVideoFrame(@NotNull MediaSetMetaData metaData, @NotNull String version, @NotNull String suffix) throws IZoomException {
        addAttributesToNode(currentElement.node, getVideoFrameAttributes(version, suffix));
        appendMetaData(currentElement.node, metaData, metaData.getLocaleMap(), metaData.getLocale(), false);
        currentElement = currentElement.parent;
    }

    @Override
    public void startAnonymousFrame() throws IZoomException {
        JSONObject frame = new JSONObject();
        accumulateElement(currentElement.node, "item", frame);
        currentElement = new JSONNode(getElement(currentElement.node, "item"), currentElement);
    }

    @Override
    public void endAnonymousFrame() throws IZoomException {
        // An anonymous frame is an empty item with no attributes, so ending it only moves back to
        // the parent.
        currentElement = currentElement.parent;
    }

    @Override
    public void image(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps) throws ApplicationException {
        accumulateElement(currentElement.node, "i", getImageAttributes(netPath, query, imageProps, false));
    }

    @Override
    public void swatch(@NotNull String netPath, @NotNull String query, Request parsedRequest,
                       FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaItemSwatch) throws ApplicationException {
        Map<String, String> swatchProps = getCommonImageAttributes(netPath, query, imageProps);
        // A nested-frame swatch is held back until endFrame rather than written now, while media
        // item swatches are always written at once. The two conditions are exact opposites, so
        // each swatch lands in exactly one place.
        if (hasNestedFrame && !isMediaItemSwatch) {
            assert !nestedFrameSwatches.isEmpty();
            nestedFrameSwatches.set(nestedFrameSwatches.size() - 1, swatchProps);
        }
        if (!hasNestedFrame || isMediaItemSwatch) {
            accumulateElement(currentElement.node, "s", swatchProps);
        }
    }

    @Override
    public void swatch(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap, @NotNull String locale, boolean hasNestedFrame) throws ApplicationException {
        Map<String, String> swatchProps = getSwatchProps(data, localeMap, locale);
        if (hasNestedFrame) {
            assert !nestedFrameSwatches.isEmpty();
            nestedFrameSwatches.set(nestedFrameSwatches.size() - 1, swatchProps);
        } else {
            accumulateElement(currentElement.node, "s", swatchProps);
        }
    }

    @Override
    public void defaultSwatch() throws ApplicationException {
        // intentionally empty
    }

    /**
     * Appends the targets, map and user data metadata as selected by shouldAppendMetadata, and returns those flags.
     */
    private boolean[] appendMetaData(@NotNull JSON json, @NotNull MediaSetMetaData metaData, @NotNull LocaleMap localeMap, @NotNull String locale, boolean isPrivate) {
        // Flag 0 selects targets, flag 1 hotspot maps and flag 2 user data. Targets and map
        // replace any existing value, while each user data entry is accumulated, so several
        // entries become an array.
        boolean[] shouldAppendMetaData = shouldAppendMetadata(metaData, isPrivate);
        if (shouldAppendMetaData[0]) {
            addElement(json, "targets", metaData.getTargets().createJSONObject(localeMap, locale, true, true));
        }
        if (shouldAppendMetaData[1]) {
            addElement(json, "map", HotSpotResponseGenerator.createHotspotJsonObject(localeMap, locale, metaData.getMaps()));
        }
        if (shouldAppendMetaData[2]) {
            for (UserData userData : metaData.getUserData()) {
                if (shouldAppendUserData(userData)) {
                    accumulateElement(json, "userdata", UserDataHandler.getJsonAttributes(localeMap, locale, userData, labelKey));
                }
            }
        }
        return shouldAppendMetaData;
    }

    private static JSON addElement(@NotNull JSON json, String key, Object value) {
        JSONObject jsonObject = getJSONObject(json);
        return jsonObject.element(key, value);
    }

    private static JSON accumulateElement(@NotNull JSON json, String key, Object value) {
        JSONObject jsonObject = getJSONObject(json);
        return jsonObject.accumulate(key, value);
    }

    /**
     * It is possible that an element has been stored in an array within the JSON structure.  It's location will be the
     * last one in the array.  If the given key is not found in the given parent, then return null.
     */
    private static JSON getElement(@NotNull JSON json, String key) {
        // Must be called right after accumulateElement with the same key. The result is the lone
        // object or the array whose last entry is the new one.
        JSONObject jsonObject = getJSONObject(json);
        Object element = jsonObject.get(key);
        assert element instanceof JSONObject || element instanceof JSONArray;
        return (JSON) element;
    }

    private static void addAttributesToNode(@NotNull JSON json, Map<String, String> map) {
        JSONObject jsonObject = getJSONObject(json);
        JSONUtil.addAttributes(jsonObject, map);
    }

    /**
     * One level of the write path: the node being filled and the level to return to when its
     * element ends.
     */
    private static class JSONNode {
        private final JSON node;
        private final JSONNode parent;

        private JSONNode(JSON node, JSONNode parent) {
            this.node = node;
            this.parent = parent;
        }
    }

    @NotNull
    private static String findFrameItemType(boolean hasNestedFrame, JSON currentNode) {
        // The default type is the enum name in lower case, "img".
        String itemType = MediaSetItemType.IMG.name().toLowerCase();
        JSONObject jsonObject = getJSONObject(currentNode);
        if (hasNestedFrame) {
            Object childJson = jsonObject.get("set");
            if (childJson != null) {
                JSONObject childNode = getJSONObject(childJson);
                // When several sets were added under this frame, getJSONObject yields the last
                // one, so its type decides the frame's type.
                itemType = childNode.getString("type");
                assert itemType != null;
                assert itemType.length() > 0;
            }
        }
        return itemType;
    }

    /**
     * Returns the json argument as a JSONObject.  If the json argument is a JSONArray, then fetches the last element
     * of that array.  This is the object that an element would be added to with the json-lib utilities.
     */
    private static JSONObject getJSONObject(JSON json) {
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            // The array cannot be empty here, since accumulate creates it only when a second value
            // arrives.
            assert !jsonArray.isEmpty();
            Object o = jsonArray.get(jsonArray.size() - 1);
            assert o instanceof JSONObject;
            return (JSONObject) o;
        }
        // Also reached for null, for example when the key looked up was absent from the object.
        throw new AssertionError("unexpected JSON type");
    }

    private static JSONObject getJSONObject(Object obj) {
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            assert !jsonArray.isEmpty();
            Object o = jsonArray.get(jsonArray.size() - 1);
            assert o instanceof JSONObject;
            return (JSONObject) o;
        }
        throw new AssertionError("unexpected JSON type");
    }

    /**
     * Crawl the JSON structure as a generic depth-first tree traversal looking for objects and arrays.  If the current
     * object being considered is of type "set" and the value of its type element is one of the known eCat set names,
     * then attempt to apply the np attribute to it.  Fetch the "item" attribute of the currently considered "set"
     * object and see whether it is an object or an array.  Call the appropriate recursive or setNumPagesAttribute()
     * methods as necessary.
     */
    private static void addNumPagesAttribute(@NotNull JSONObject root) {
        try {
            JSON set = (JSON) root.get("set");
            if (set instanceof JSONObject) {
                JSONObject setAsObject = (JSONObject) set;
                // getString throws JSONException when "type" is missing, which ends this level,
                // including the descent into its items. Each nested level catches its own
                // exception, so a failure there does not stop its siblings.
                String elementSetType = setAsObject.getString("type");
                JSON items = (JSON) setAsObject.get("item");
                if (elementSetType != null && MediaSetSetType.isECatSet(elementSetType)) {
                    setNumPagesAttribute(items);
                }
                if (items instanceof JSONObject) {
                    // Each item is treated as a new root, so only items that themselves hold a
                    // "set" key lead any deeper.
                    addNumPagesAttribute((JSONObject) items);
                } else if (items instanceof JSONArray) {
                    JSONArray itemsAsArray = (JSONArray) items;
                    for (Object o : itemsAsArray) {
                        if (o instanceof JSONObject) {
                            addNumPagesAttribute((JSONObject) o);
                        }
                    }
                }
            }
        } catch (JSONException ignore) {
            // If any JSONException occurs (e.g. assumptions about null) then exit the method immediately.
        }
    }

    private static void setNumPagesAttribute(@NotNull JSON items) {
        if (items instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) items;
            // At least three items are required. With five items, the first is compared with the
            // second and the last with the fourth, and np can only be written on the first or the
            // last item. With three items, the middle one is the partner for both ends.
            if (jsonArray.size() > 2) {
                Object firstItem = jsonArray.get(0);
                Object secondItem = jsonArray.get(1);
                setNumPagesAttribute(firstItem, secondItem);
                Object nextToLastItem = jsonArray.get(jsonArray.size() - 2);
                Object lastItem = jsonArray.get(jsonArray.size() - 1);
                setNumPagesAttribute(lastItem, nextToLastItem);
            }
        }
    }

    private static void setNumPagesAttribute(@NotNull Object item1, @NotNull Object item2) {
        if (item1 instanceof JSONObject && item2 instanceof JSONObject) {
            JSONObject first = (JSONObject) item1;
            JSONObject second = (JSONObject) item2;
            try {
                //noinspection VariableNotUsedInsideIf
                String aWidth = first.getString("dx");
                //noinspection VariableNotUsedInsideIf
                String aHeight = first.getString("dy");
                String bWidth = second.getString("dx");
                String bHeight = second.getString("dy");

                if (shouldSetPagesAttribute(aWidth, aHeight, bWidth, bHeight)) {
                    first.put("np", "1");
                }
            } catch (JSONException ignore) {
                // If either frame lacks its size attributes, then no np attribute is written.
            }
        }
    }
}
