/*
 * Static helpers that merge catalog settings with their defaults and resolve relative paths
 * against a root path. List merges keep the values ahead of the defaults; map merges let entries
 * in the value replace default entries with the same key. Path helpers turn ParsingException into
 * CatalogException with both inputs in the message. Further helpers digest a record while ignoring
 * its time stamp, trim a root id from a path, and map an object type to a record prefix.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.serialization.CatalogMappings;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.PathUtil;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.SerializerUtil;
import com.weldezo.is.util.text.ParsingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CatalogUtil {
    @NotNull
    public static AbstractPath resolve(@NotNull AbstractPath value, @NotNull AbstractPath defaultValue) throws CatalogException {
        try {
            // defaultValue is the base path and value is resolved relative to it.
            return new AbstractPath(defaultValue, value);
        } catch (ParsingException e) {
            throw new CatalogException("Cannot resolve path: " + defaultValue + ':' + value, e);
        }
    }

    /**
     * @return immutable list
     */
    @SuppressWarnings({"MethodOnlyUsedFromInnerClass"})
    @NotNull
    public static <T> List<T> resolveList(@NotNull List<T> value, @NotNull List<T> defaultValue) {
        // Duplicates are kept, e.g. value [a, b] and default [b, c] give [a, b, b, c].
        List<T> result = new ArrayList<T>(value.size() + defaultValue.size());
        result.addAll(value); // values first ! order is important
        result.addAll(defaultValue);
        return Collections.unmodifiableList(result);
    }

    @NotNull
    public static Map<String, IccProfile> resolvePaths(
        @NotNull final Map<String, IccProfile> profiles,
        @NotNull final AbstractPath rootPath)
        throws CatalogException {
        final Map<String, IccProfile> result = CollectionUtil.map(profiles.size());
        for (final Map.Entry<String, IccProfile> entry: profiles.entrySet()) {
            final String key = entry.getKey();
            final IccProfile value = entry.getValue();
            // Keys are kept; each profile is resolved against rootPath and the result map cannot
            // be modified.
            result.put(key, value.resolve(rootPath));
        }
        return Collections.unmodifiableMap(result);
    }

    @NotNull
    public static Option<String> resolvePath(@NotNull Option<String> path, @NotNull final AbstractPath rootPath)
        throws CatalogException {
        // An absent path stays absent; a present one goes through the string overload, so an empty
        // string stays empty.
        if (path.isDefined()) {
            return Option.some(resolvePath(path.get(), rootPath));
        } else {
            return Option.none();
        }
    }

    /**
     * If the given path is an empty string then this function returns the
     * empty string.  This supports defining empty paths in the catalog
     * properties.
     */
    @NotNull
    @SuppressWarnings({"UseOfSystemOutOrSystemErr" })
    public static String resolvePath(@NotNull String path, @NotNull final AbstractPath rootPath) throws CatalogException {
        try {
            if (path.isEmpty()) {
                return path;
            }

            // A non-empty path is combined with rootPath and returned as its string path.
            return new AbstractPath(rootPath, path).getPath();
        } catch (ParsingException e) {
            throw new CatalogException("Cannot resolve path: " + rootPath + ':' + path, e);
        }
    }

    @NotNull
    public static Map<FontId, FontSpec> resolveFontPaths(
        @NotNull final AbstractPath rootPath,
        @NotNull final Map<FontId, FontSpec> fonts)
        throws CatalogException {
        // Unlike the other merges, this result is a modifiable map. The font path is required, the
        // metrics and kerning paths are optional, and lastModified is copied unchanged.
        final Map<FontId, FontSpec> result = CollectionUtil.hashMap();
        for (final Map.Entry<FontId, FontSpec> entry : fonts.entrySet()) {
            final FontId id = entry.getKey();
            final FontSpec spec = entry.getValue();
            final String fontPath = resolvePath(spec.fontPath, rootPath);
            final Option<String> metricsPath = resolvePath(spec.metricsPath, rootPath);
            final Option<String> kerningPath = resolvePath(spec.kerningPath, rootPath);

            result.put(id, FontSpec.fontSpec(fontPath, metricsPath, kerningPath, spec.lastModified));
        }
        return result;
    }

    /** values' keys replaces default_values' keys */
    @NotNull
    public static <K, V> Map<K, V> resolve(final Map<K, V> value, final Map<K, V> defaultValue) {
        final Map<K, V> result = new HashMap<K, V>(value.size() + defaultValue.size());
        // E.g. default {a=1, b=2} and value {b=3} give {a=1, b=3}.
        result.putAll(defaultValue); // defaults first, order is important
        result.putAll(value);
        return Collections.unmodifiableMap(result);
    }

    @NotNull
    public static <T> T resolve(@Nullable T value, @NotNull T defaultValue) {
        // Only null falls back; empty strings or collections in value are returned as they are.
        return value != null ? value : defaultValue;
    }

    @Nullable
    public static <T> T resolveNullable(@Nullable T value, @Nullable T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Resolves setting of type blankable string.
     * An empty value resolves to null.
     *
     * @Return blankable string
     */
    @Nullable
    public static String resolveBlankable(@Nullable String value, @Nullable String defaultValue) {
        // null inherits the default, while an empty string marks the setting as explicitly blank,
        // e.g. ("", "x") gives null but (null, "x") gives "x".
        if (value == null) {
            return defaultValue;
        } else if (value.isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Resolves setting of type notblankable string.
     *
     * @Return notblankable string
     */
    @Nullable
    public static String resolveNotBlankable(@Nullable String value, @Nullable String defaultValue) {
        // Both null and the empty string inherit the default, e.g. ("", "x") gives "x"; the result
        // is null only when the default is null.
        if ( (value == null) || (value.isEmpty())) {
            return defaultValue;
        }
        return value;
    }

    private CatalogUtil() {
    }

    /**
     * Resolves name against rootPath, appending defaultExt if name has no extension.
     */
    public static AbstractPath derivePath(@NotNull final AbstractPath rootPath, @NotNull final String name, @NotNull final String defaultExt) throws CatalogException {
        String extension = PathUtil.parseExtention(name);
        // The default extension is appended with no separator, e.g. name "logo" with ".png" gives
        // "logo.png", while "logo.jpg" is kept.
        String path = extension.isEmpty() ? name + defaultExt : name;
        try {
            return new AbstractPath(rootPath, path);
        } catch (ParsingException e) {
            throw new CatalogException("Unable to resolve path: " + rootPath + ':' + path, e);
        }
    }

    public static <T extends Enum<T>> Map<String, ModifierList<T>> resolveMacros(
        @NotNull final Map<String, ModifierList<T>> macros,
        @NotNull final Map<String, ModifierList<T>> defaultMacros) {
        final Map<String, ModifierList<T>> result = CollectionUtil.hashMap();
        // Defaults are copied first and then each macro replaces the default of the same name.
        // Each macro is expanded only against defaultMacros, not against other entries of macros.
        result.putAll(defaultMacros);
        for (final Map.Entry<String, ModifierList<T>> macro : macros.entrySet()) {
            final String key = macro.getKey();
            final ModifierList<T> value = macro.getValue();
            final ModifierList<T> expanded = value.expandMacros(defaultMacros);
            result.put(key, expanded);
        }
        return result;
    }

    @NotNull
    public static byte[] digest(@NotNull final com.weldezo.is.catalog.CatalogRecord record) {
        com.weldezo.is.catalog.CatalogRecord copy = SerializerUtil.reserialize(
            CatalogMappings.catalogMappings().recordSerializer(), record);
        // The time stamp is zeroed on the reserialized object before hashing, so records that
        // differ only in time stamp produce the same digest.
        copy.setTimeStamp(0);
        return SerializerUtil.digest(CatalogMappings.catalogMappings().recordSerializer(), copy);
    }

    @NotNull
    public static String trimRootId(@NotNull String path, @NotNull String rootId) {
        // E.g. with root id "r1": "r1" gives "", "r1/a/b" gives "a/b", "r10/a" stays unchanged
        // because the remainder does not start with '/', and "x/a" stays unchanged.
        if (path.equals(rootId)) {
            return "";
        }
        if (!path.startsWith(rootId)) {
            return path;
        }
        String child = path.substring(rootId.length());
        if ((child.length() > 0) && (child.charAt(0) == '/') ) {
           return child.substring(1);
        } else {
            return path;
        }
    }

    @NotNull
    public static String createCatalogRecordPrefix(@Nullable final ObjectTypeEnum type) {
        // A null type maps to "IS". Any enum constant without a case below throws AssertionError,
        // so a new ObjectTypeEnum constant needs a case here.
        if (type == null) {
            return "IS";
        }
        switch(type) {
        case IR_VNT:
            return "IR_VNT";
        case IR_MAT:
            return "IR_MAT";
        case IS:
        case SVG: // For SVG, prefix is 'IS'
            return "IS";
        case STATIC:
            return "STATIC";
        case FLA:
            return "FLA";
        case FXG:
            return "FXG";
        case DUMMY:
            return "DUMMY";
        default:
            throw new AssertionError(type);
        }
    }

}
