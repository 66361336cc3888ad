/*
 * Holds a texture's named string properties and writes them to a data stream as a string-to-string
 * map. The texture factory passes the given map through CollectionUtil.treeMap before the
 * constructor wraps it with CollectionUtil.immutable. load hands the map it reads straight to the
 * constructor.
 */
package com.weldezo.is.sleng.ir;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.MapSerializer;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.StringSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Properties of a texture, by name, that a render state hands to the image server.
 */
public final class Texture {

    /**
     * One shared serializer, with string keys and string values, backs both load and store.
     */
    private static final Serializer<Map<String, String>> PROPS_SERIALIZER =
            MapSerializer.mapSerializer(StringSerializer.stringSerializer(), StringSerializer.stringSerializer());

    private static final Serializer<Texture> SERIALIZER = new Serializer<Texture>() {
        @Override
        @NotNull
        public Texture load(@NotNull DataInput in) throws IOException {
            return new Texture(PROPS_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull Texture value, @NotNull DataOutput out) throws IOException {
            PROPS_SERIALIZER.store(value.props, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // The length depends on how many properties there are and on how long their names and
            // values are.
            throw new UnsupportedOperationException("the length of a serialized texture varies");
        }
    };

    @NotNull
    public final Map<String, String> props;

    @NotNull
    public static Serializer<Texture> textureSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static Texture texture(@NotNull Map<String, String> props) {
        return new Texture(CollectionUtil.treeMap(props));
    }

    @Override
    public String toString() {
        return props.toString();
    }

    private Texture(@NotNull Map<String, String> props) {
        // props is final and set only here, so every Texture, whether made by the factory or by
        // load, passes through this wrapping.
        this.props = CollectionUtil.immutable(props);
    }
}
