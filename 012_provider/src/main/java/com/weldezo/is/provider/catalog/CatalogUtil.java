/*
 * Helpers for catalog records and catalogs. They derive a record's net and absolute paths, and
 * flatten a record or a catalog into ordered string maps for debug output. They also check a
 * client address against either the rule set's or the catalog's address filters. Both checks go
 * through one private validate, which turns a non-match or a parsing error into
 * ClientAddressForbiddenException.
 */
package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterUtil;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CatalogUtil {

    /**
     * The record's net path: its catalog's root id and its name, e.g. "acme/shoes/red"; the name
     * alone in the default catalog.
     */
    @NotNull
    public static String getRecordPath(@NotNull ObjectRecord record) {
        // An empty root id marks the default catalog, so no '/' is added; e.g. root "acme" and
        // name "shoes/red" give "acme/shoes/red", while root "" gives "shoes/red".
        final String rootId = record.getCatalog().getRootId();
        return rootId.isEmpty() ? record.getName() : rootId + '/' + record.getName();
    }

    /**
     * The record path with a leading '/', the key the trackers use.
     */
    @NotNull
    public static String getAbsoluteRecordPath(@NotNull ObjectRecord record) {
        // E.g. "acme/shoes/red" becomes "/acme/shoes/red"; ObjectRecordTrackerImpl keys its
        // lookups by this form.
        return '/' + getRecordPath(record);
    }

    /**
     * The record's properties by name, for the record debug output.
     */
    @NotNull
    public static Map<String, String> toMap(@NotNull ObjectRecord record) throws CatalogException {
        // LinkedHashMap keeps the keys in the order they are added here, so the debug output
        // follows this order; put skips null values.
        final Map<String, String> result = new LinkedHashMap<String, String>();
        put(result, "rootId", record.getCatalog().getRootId());
        put(result, "name", record.getName());
        put(result, "type", record.getType());
        put(result, "substitute", record.isSubstitute());
        put(result, "virtualPath", record.isVirtualPath());
        put(result, "path", record.getImagePath());
        put(result, "maskPath", record.getMaskPath());
        put(result, "size", record.getImageSize());
        put(result, "lastModified", record.getLastModified());
        put(result, "expiration", record.getExpiration());
        put(result, "modifier", record.getModifier());
        put(result, "postModifier", record.getPostModifier());
        put(result, "resolution", record.getResolution());
        put(result, "printResolution", record.getPrintResolution());
        put(result, "thumbResolution", record.getThumbResolution());
        put(result, "userType", record.getUserType());
        // An absent asset type becomes null, so the key is left out.
        put(result, "assetType", record.getAssetType().orNull());
        // The profile getters may throw CatalogException, which this method passes on.
        put(result, "defaultProfiles", record.getDefaultProfiles());
        put(result, "defaultSourceProfiles", record.getDefaultSourceProfiles());
        return result;
    }

    /**
     * The catalog's settings by name, for the catalog debug output.
     */
    @NotNull
    public static Map<String, String> toMap(@NotNull Catalog catalog) throws CatalogException {
        final Map<String, String> result = new LinkedHashMap<String, String>();
        put(result, "rootId", catalog.getRootId());
        // The path and the collections below appear through their own toString forms.
        put(result, "path", catalog.getPath());
        put(result, "errorDetail", catalog.getErrorDetail());
        put(result, "defaultImage", catalog.getDefaultImage());
        put(result, "defaultExpiration", catalog.getDefaultExpiration());
        put(result, "nonImgExpiration", catalog.getNonImgExpiration());
        put(result, "defaultPix", catalog.getDefaultPix());
        put(result, "defaultThumbPix", catalog.getDefaultThumbPix());
        put(result, "maxPix", catalog.getMaxPix());
        put(result, "watermark", catalog.getWatermark());
        put(result, "defaultLocale", catalog.getDefaultLocale());
        put(result, "rootUrl", catalog.getRootUrl());
        put(result, "allowDirectAccess", catalog.getAllowDirectAccess());
        put(result, "clientAddressFilter", catalog.getClientAddressFilter());
        // Only the number of rules is shown, not the rules themselves.
        put(result, "rules", catalog.getRules().size());
        return result;
    }

    /**
     * Checks the client against the address filters of the rule set when a matching rule had any,
     * else against the catalog's.
     */
    public static void validateClientAddressFilter(@NotNull Catalog catalog, @NotNull RuleSetResults ruleSetResults,
                                                   @NotNull String remoteAddr, @NotNull Option<String> addrOverride,
                                                   @NotNull Collection<IPAddressFilter> overrideHosts)
        throws ClientAddressForbiddenException {
        // The rule set's filters are used whenever appliedAddressFilters is set, even if that list
        // is empty; otherwise the catalog's filter list decides.
        validate(ruleSetResults.appliedAddressFilters ? ruleSetResults.addressFilters : catalog.getClientAddressFilter(),
                 remoteAddr, addrOverride, overrideHosts);
    }

    /**
     * Checks the client against the catalog's address filter.
     */
    public static void validateClientAddressFilter(@NotNull Catalog catalog, @NotNull String remoteAddr,
                                                   @NotNull Option<String> addrOverride,
                                                   @NotNull Collection<IPAddressFilter> overrideHosts)
        throws ClientAddressForbiddenException {
        validate(catalog.getClientAddressFilter(), remoteAddr, addrOverride, overrideHosts);
    }

    private static void validate(@NotNull List<IPAddressFilter> filters, @NotNull String remoteAddr,
                                 @NotNull Option<String> addrOverride, @NotNull Collection<IPAddressFilter> overrideHosts)
        throws ClientAddressForbiddenException {
        try {
            // The override address and override hosts go to the matcher unchanged; a false result
            // rejects the client with no cause.
            if (!IPAddressFilterUtil.ipAddressMatchesFilters(filters, remoteAddr, addrOverride, overrideHosts)) {
                throw new ClientAddressForbiddenException(remoteAddr, null);
            }
        } catch (ParsingException e) {
            // A ParsingException from the matcher also rejects the client, and the error is kept
            // as the cause.
            throw new ClientAddressForbiddenException(remoteAddr, e);
        }
    }

    private static void put(@NotNull Map<String, String> map, @NotNull String key, @Nullable Object value) {
        // Null values are skipped rather than stored as "null"; all others are stored through
        // toString.
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    private CatalogUtil() {
    }
}
