package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.RequestTypeEnum;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Collects, for one request, the records it looked up that the catalog does not hold and may not be
 * reached by path, and decides whether the request fails for them.
 */
public interface MissingRecordTracker {

    void addRecord(@NotNull ObjectRecord record) throws CatalogException;

    void trackVirtualPathAccess(@NotNull ObjectRecord record) throws CatalogException;

    /**
     * The missing records' types by absolute record path.
     */
    @NotNull
    Map<String, ObjectTypeEnum> getMissingRecords();

    boolean getPathBasedAccess();

    void setPathBasedAccess(boolean pathBasedAccess);

    boolean getVirtualPathAccess();

    void setVirtualPathAccess(boolean virtualPathAccess);

    @NotNull
    String getMissingRecord();

    @NotNull
    String generateMissingRecordError();

    boolean shouldGenerateError(@NotNull RequestTypeEnum requestType, @NotNull DebugInfoEnum debugInfo);

    void setMissingRecordTrackingEnabled(boolean missingRecordTrackingEnabled);

    void clearMissingRecords(@NotNull ObjectTypeEnum type);

    void clearMissingRecord(@NotNull String path);

    void clearAllMissingRecords();

    /**
     * The record types that may be reached by path instead of the catalog's; empty restores them.
     */
    void setRuleSetOverride(@NotNull Set<ObjectTypeEnum> ruleSetOverride);
}
