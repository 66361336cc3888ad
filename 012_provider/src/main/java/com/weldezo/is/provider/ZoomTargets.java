/*
 * Holds an ordered list of ZoomTarget values, with a Builder, a JAXB Adapter and a binary
 * serializer whose list length is capped by MAX_TARGET_COUNT. It renders the targets for one
 * locale as sorted flat text, an XML element, a JSON object or a list of maps. Every renderer
 * skips empty targets but numbers each one by its position in the full list, so numbers keep gaps:
 * [A, empty, B] renders as numbers 0 and 2. removeEmptyTargets builds a new instance without those
 * gaps.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.ListSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@XmlJavaTypeAdapter(type = ZoomTargets.Builder.class, value = ZoomTargets.Adapter.class)
public class ZoomTargets implements Buildable<ZoomTargets, ZoomTargets.Builder>, Serializable {
    @NotNull
    public static ZoomTargets zoomTargets() {
        return EMPTY_ZOOM_TARGETS;
    }

    @NotNull
    public static Serializer<ZoomTargets> zoomTargetsSerializer() {
        return SERIALIZER;
    }

    public ZoomTargets(@NotNull List<ZoomTarget> targets) {
        // Stores a copy, so later changes to the caller's list do not reach this instance.
        this.targets = CollectionUtil.unmodifiableCopy(targets);
    }

    public boolean isEmpty() {
        return targets.isEmpty();
    }

    public int size() {
        return targets.size();
    }

    @NotNull
    public ZoomTarget get(int index) {
        // Index runs from 0 to size() - 1; bounds are checked by the backing list.
        return targets.get(index);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ZoomTargets that = (ZoomTargets) o;

        if (!targets.equals(that.targets)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return targets.hashCode();
    }

    public String toString() {
        return String.valueOf(targets);
    }

    // clean up empty targets
    @NotNull
    public ZoomTargets removeEmptyTargets() {
        // Dropping empty targets shifts positions: [A, empty, B] becomes [A, B], so B's number
        // changes from 2 to 1 in later output.
        Builder builder = new Builder();
        for (ZoomTarget t : targets) {
            if (!t.isEmpty()) {
                builder.add(t);
            }
        }
        return builder.getProduct();
    }

    // builds multiline text
    @NotNull
    public String buildText(@NotNull LocaleMap localeMap, @NotNull String locale) {
        final StringBuilder sb = new StringBuilder();
        // The tree map sorts keys as strings, so "target.10." lines come before "target.2." lines.
        // Every line, including the last, ends in a newline, and the result is empty when no
        // target is non-empty.
        final Map<String, String> map = new TreeMap<String, String>(buildFlatMap(localeMap, locale));
        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    // builds an XML element
    public Element createXmlElement(@NotNull Document doc, @NotNull LocaleMap localeMap, @NotNull String locale, boolean omitEmptyValues, boolean omitNumberAttributes) {
        final Element root = XMLUtil.createElement(doc, "targets");
        // n counts every target, including skipped empty ones, so the XML numbers match list
        // positions.
        int n = 0;
        for (ZoomTarget target : targets) {
            if (!target.isEmpty()) {
                final Element e = XMLUtil.createElement(doc, "target");
                XMLUtil.appendAsAttributes(e, getTargetAttributes(target, n, localeMap, locale, omitEmptyValues, omitNumberAttributes));
                root.appendChild(e);
            }
            ++n;
        }
        return root;
    }

    public JSONObject createJSONObject(@NotNull LocaleMap localeMap, @NotNull String locale, boolean omitEmptyValues, boolean omitNumberAttributes) {
        final JSONObject targetsAsJson = new JSONObject();
        int n = 0;
        for (ZoomTarget target : targets) {
            if (!target.isEmpty()) {
                // json-lib's accumulate stores a single target's map directly under "target" and
                // turns the value into an array once a second target is added. With no non-empty
                // targets, the object has no "target" key at all.
                targetsAsJson.accumulate("target", getTargetAttributes(target, n, localeMap, locale, omitEmptyValues, omitNumberAttributes));
            }
            ++n;
        }

        return targetsAsJson;
    }

    private static Map<String, String> getTargetAttributes(final ZoomTarget target, final int n, final LocaleMap localeMap, final String locale, final boolean omitEmptyValues, final boolean omitNumberAttributes) {
        final Map<String, String> map = new HashMap<String, String>();

        if (!omitNumberAttributes) {
            map.put("number", String.valueOf(n));
        }

        // A negative frame means no frame and renders as an empty string, which omitEmptyValues
        // then drops.
        final String frame = target.frame >= 0 ? String.valueOf(target.frame) : "";
        updateMap(map, "frame", frame, omitEmptyValues);

        final String rect = target.rect.toString();
        updateMap(map, "rect", rect, omitEmptyValues);

        final String label = target.label.get(localeMap, locale);
        updateMap(map, "label", label, omitEmptyValues);

        final String userdata = target.userData.get(localeMap, locale);
        updateMap(map, "userData", userdata, omitEmptyValues);
        return map;
    }

    private static void updateMap(final Map<String, String> map, final String key, final String value, final boolean omitEmptyValues) {
        // A value is kept when it is non-empty or when omission is off. An empty rect string with
        // omitEmptyValues false still yields rect="".
        if (!value.isEmpty() || !omitEmptyValues) {
            map.put(key, value);
        }
    }

    @NotNull
    public Map<String, String> buildFlatMap(@NotNull LocaleMap localeMap, @NotNull String locale) {
        final Map<String, String> map = new HashMap<String, String>();

        int n = 0;
        for (ZoomTarget target : targets) {
            // The prefix is built for every index, but it is used only for non-empty targets;
            // target 3 gets keys beginning with "target.3.".
            final String targetName = "target." + n + ".";
            if (!target.isEmpty()) {
                map.putAll(target.buildMap(localeMap, locale, targetName));
            }
            ++n;
        }

        return map;
    }

    @NotNull
    public List<Map<String, String>> buildList(@NotNull LocaleMap localeMap, @NotNull String locale) {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>(targets.size());

        int n = 0;
        for (ZoomTarget target : targets) {
            if (!target.isEmpty()) {
                final Map<String, String> map = target.buildMap(localeMap, locale, "");
                // Put after buildMap, so the list position replaces any "number" entry that map
                // already held.
                map.put("number", String.valueOf(n));
                list.add(map);
            }
            ++n;
        }

        return list;
    }

    private static final ZoomTargets EMPTY_ZOOM_TARGETS = new ZoomTargets();

    @SuppressWarnings({"unchecked"})
    private ZoomTargets() {
        // Backs the shared empty instance that zoomTargets() returns.
        targets = Collections.emptyList();
    }

    // fields

    @NotNull
    public final List<ZoomTarget> targets;

    // Buildable implementation

    @Override
    @NotNull
    public Builder getBuilder() {
        return new Builder(this);
    }

    @XmlType(name = "zoomTargets")
    public static class Builder implements Factory<ZoomTargets> {
        // fields

        public List<ZoomTarget> targets;

        // constructor

        @SuppressWarnings({"unchecked"})
        public Builder() {
            targets = new ArrayList<ZoomTarget>();
        }

        // construction from product

        public Builder(ZoomTargets src) {
            // Copies the list, so adding to the builder leaves the source instance unchanged.
            targets = CollectionUtil.copy(src.targets);
        }

        // property setters

        public Builder addAll(@NotNull List<ZoomTarget.Builder> targetBuilders) {
            for (ZoomTarget.Builder targetBuilder : targetBuilders) {
                // Products are appended in builder order, so list position, and therefore the
                // rendered number, follows the order of targetBuilders.
                final ZoomTarget target = targetBuilder.getProduct();
                targets.add(target);
            }
            return this;
        }

        public Builder add(@NotNull ZoomTarget target) {
            targets.add(target);
            return this;
        }

        // Factory implementation

        @NotNull
        public ZoomTargets getProduct() {
            return new ZoomTargets(targets);
        }
    }

    /**
     * Shared with ZoomTargetsParser, which rejects target numbers at or above this value, and
     * passed to the list serializer as its limit.
     */
    static final int MAX_TARGET_COUNT = 100000;

    static private final Serializer<List<ZoomTarget>> ZOOM_TARGET_LIST_SERIALIZER = ListSerializer.listSerializer(ZoomTarget.serializer(), MAX_TARGET_COUNT);

    private static final Serializer<ZoomTargets> SERIALIZER = new Serializer<ZoomTargets>() {
        @NotNull
        @Override
        public ZoomTargets load(@NotNull DataInput in) throws IOException {
            return new ZoomTargets(ZOOM_TARGET_LIST_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull ZoomTargets value, @NotNull DataOutput out) throws IOException {
            ZOOM_TARGET_LIST_SERIALIZER.store(value.targets, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Target count and contents vary, so no fixed byte length exists.
            throw new UnsupportedOperationException("dataLength of ZoomTargets cannot be predicted");
        }
    };

    public static class Adapter extends BuildableXmlAdapter<Builder, ZoomTargets> {
        public Adapter() {
            super(Builder.class, ZoomTargets.class);
        }
    }
}
