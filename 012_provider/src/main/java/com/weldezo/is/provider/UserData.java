/*
 * Holds localized user data as either one unformatted text or a map from label to localized text;
 * the private constructor asserts that at most one of the two is filled. Instances keep both parts
 * in final fields. The mutable Builder collects key/value properties in a list and folds them into
 * a map in getProduct, and the JAXB Adapter converts between Builder and UserData. The binary
 * serializer writes the text first and the property map second, and reads them back in that same
 * order. userData() returns one shared empty instance.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.MapSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.xml.BuildableXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Contains arbitrary localized user data: either unformatted text or label-value pairs.
 */
@XmlJavaTypeAdapter(type = UserData.Builder.class, value = UserData.Adapter.class)
public class UserData implements Buildable<UserData, UserData.Builder>, Serializable {

    public static Serializer<UserData> userDataSerializer() {
        return SERIALIZER;
    }

    public static UserData userData() {
        // Returns the same shared instance on every call, so callers get no fresh object.
        return EMPTY_USER_DATA;
    }

    @NotNull
    public static UserData userData(@NotNull LocalizedText text) {
        return new UserData(text);
    }

    @NotNull
    public static UserData userData(@NotNull Map<String, LocalizedText> props) {
        return new UserData(props);
    }

    public UserData(@NotNull LocalizedText unformatted) {
        // A fresh empty map stands for "no properties", so the private constructor's assertion
        // holds for any text.
        this(unformatted, new HashMap<>());
    }

    public UserData(@NotNull Map<String, LocalizedText> props) {
        // Text is forced empty here, so a props-only value passes the assertion even when the map
        // is empty.
        this(LocalizedText.localizedText(), CollectionUtil.unmodifiableCopy(props));
    }

    @NotNull
    public LocalizedText getFvctxLabel(@NotNull String fvctxName) {
        // An empty name skips the scan and yields empty text. Otherwise keys are matched
        // case-insensitively in map iteration order, so with keys "Size" and "SIZE" the one
        // reached first wins.
        if (!fvctxName.isEmpty()) {
            for (Map.Entry<String, LocalizedText> entry : props.entrySet()) {
                if (fvctxName.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        // A missing label gives an empty LocalizedText, never null.
        return LocalizedText.localizedText();
    }

    public boolean isEmpty() {
        return unformatted.isEmpty() && props.isEmpty();
    }

    /**
     * Returns true if the UserData is either completely empty, or contains only
     * a single label value pair with the given key.
     */
    public boolean isEmpty(String fvctxName) {
        // A fully empty value counts as empty for any name.
        if (isEmpty()) {
            return true;
        }
        if (!unformatted.isEmpty()) {
            return false;
        }
        // Two or more properties can never be a single matching pair.
        if (props.size() > 1) {
            return false;
        }
        // Text is empty here and the whole value is not, so exactly one property remains. The
        // containsKey check below is case-sensitive, unlike getFvctxLabel: with props {"a": x},
        // the name "a" gives true and "A" gives false.
        assert props.size() == 1;
        return props.containsKey(fvctxName);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserData userData = (UserData) o;

        // Map equality ignores entry order, so two values built from properties added in different
        // orders compare equal.
        if (!props.equals(userData.props)) {
            return false;
        }
        if (!unformatted.equals(userData.unformatted)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Combines the same two fields that equals compares, so equal values get equal hashes.
        int result = unformatted.hashCode();
        result = 31 * result + props.hashCode();
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        // Props are printed through a sorted tree map, so the key order in the output does not
        // depend on hash order.
        return new StringBuilder().append("UserData{").append("text='").append(unformatted).append('\'').append(", props=").append(CollectionUtil.treeMap(props)).append('}').toString();
    }

    private static final UserData EMPTY_USER_DATA = new UserData();

    @SuppressWarnings({"unchecked"})
    private UserData() {
        unformatted = LocalizedText.localizedText();
        props = CollectionUtil.hashMap();
    }

    private UserData(@NotNull LocalizedText unformatted, @NotNull Map<String, LocalizedText> props) {
        // The assertion only runs with assertions enabled; otherwise a value with both text and
        // props is accepted. Both the serializer's load and Builder.getProduct pass through here.
        assert unformatted.isEmpty() || props.isEmpty() : "Either text, props or neither needs to be configured";

        this.unformatted = unformatted;
        this.props = props;
    }

    // fields

    @NotNull
    public final LocalizedText unformatted;
    @NotNull
    public final Map<String, LocalizedText> props;

    // Buildable implementation

    @Override
    @NotNull
    public Builder getBuilder() {
        return new Builder(this);
    }

    private static final Serializer<UserData> SERIALIZER = new Serializer<UserData>() {
        @NotNull
        private final Serializer<Map<String, LocalizedText>> PAIRS_SERIALIZER =
                MapSerializer.mapSerializer(Serializers.STRING_SERIALIZER, LocalizedText.localizedTextSerializer());

        @NotNull
        @Override
        public UserData load(@NotNull DataInput in) throws IOException {
            // Reads text, then pairs, matching the order store writes them; swapping either side
            // breaks round-tripping.
            return new UserData(LocalizedText.localizedTextSerializer().load(in), PAIRS_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull UserData value, @NotNull DataOutput out) throws IOException {
            LocalizedText.localizedTextSerializer().store(value.unformatted, out);
            PAIRS_SERIALIZER.store(value.props, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Text and map sizes vary per value, so no fixed byte length exists.
            throw new UnsupportedOperationException("dataLength of UserData cannot be predicted");
        }
    };

    /**
     * The property list allows duplicate keys. getProduct puts them into a map in list order, so
     * the later value wins: add("a", x).add("a", y) yields a=y.
     */
    @XmlType(name = "userData")
    public static class Builder implements Factory<UserData> {
        // fields

        @NotNull
        public LocalizedText unformatted;
        @NotNull
        public List<UserDataProperty> props = CollectionUtil.list();

        // constructor

        public Builder() {
            unformatted = LocalizedText.localizedText();
        }

        // construction from product

        public Builder(@NotNull UserData userData) {
            // Each map entry becomes one property, in the map's iteration order.
            unformatted = userData.unformatted;
            for (Map.Entry<String, LocalizedText> p : userData.props.entrySet()) {
                props.add(new UserDataProperty(p.getKey(), p.getValue()));
            }
        }

        // property setters

        public Builder setText(@NotNull LocalizedText unformatted) {
            this.unformatted = unformatted;
            return this;
        }

        public Builder add(@NotNull String key, @NotNull LocalizedText value) {
            props.add(new UserDataProperty(key, value));
            return this;
        }

        // Factory implementation

        @NotNull
        public UserData getProduct() {
            final Map<String, LocalizedText> map = new HashMap<String, LocalizedText>();
            for (UserDataProperty p : props) {
                map.put(p.key, p.value);
            }
            // If both text and properties were set on the builder, this call trips the constructor
            // assertion when assertions are enabled.
            return new UserData(unformatted, map);
        }
    }

    public static class Adapter extends BuildableXmlAdapter<Builder, UserData> {
        public Adapter() {
            super(Builder.class, UserData.class);
        }
    }

    @XmlType(name = "userDataProperty")
    public static class UserDataProperty {
        // fields

        public String key;
        public LocalizedText value;

        // constructor

        @SuppressWarnings({"UnusedDeclaration"})
        public UserDataProperty() {
            // JAXB needs a no-arg constructor; this one gives an empty key and empty text that are
            // filled in afterwards.
            this("", LocalizedText.localizedText());
        }

        public UserDataProperty(String key, LocalizedText value) {
            this.key = key;
            this.value = value;
        }
    }
}
