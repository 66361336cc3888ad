/*
 * Wraps a string-to-string property map behind CollectionUtil.immutable. The material factory
 * first passes the caller's map through CollectionUtil.treeMap, while the serializer's load hands
 * the loaded map straight to the constructor. Store and load both go through one MapSerializer
 * with string keys and string values.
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
 * Properties of a vignette material, by name, that a render state hands to the image server.
 */
public final class Material {

    private static final Serializer<Map<String, String>> PROPS_SERIALIZER =
            MapSerializer.mapSerializer(StringSerializer.stringSerializer(), StringSerializer.stringSerializer());

    private static final Serializer<Material> SERIALIZER = new Serializer<Material>() {
        @Override
        @NotNull
        public Material load(@NotNull DataInput in) throws IOException {
            // Skips material(), so the loaded map reaches immutable without the treeMap step.
            return new Material(PROPS_SERIALIZER.load(in));
        }

        @Override
        public void store(@NotNull Material value, @NotNull DataOutput out) throws IOException {
            PROPS_SERIALIZER.store(value.props, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // The size depends on how many entries the map has and how long their strings are.
            throw new UnsupportedOperationException("the length of a serialized material varies");
        }
    };

    @NotNull
    public final Map<String, String> props;

    @NotNull
    public static Serializer<Material> materialSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static Material material(@NotNull Map<String, String> props) {
        // The constructor wraps whatever map it gets, so this factory is where a caller's map is
        // replaced by the result of treeMap.
        return new Material(CollectionUtil.treeMap(props));
    }

    @Override
    public String toString() {
        return props.toString();
    }

    private Material(@NotNull Map<String, String> props) {
        this.props = CollectionUtil.immutable(props);
    }
}
