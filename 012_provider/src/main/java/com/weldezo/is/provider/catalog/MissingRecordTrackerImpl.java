/*
 * Tracks substitute records whose type the catalog does not allow for direct access, keyed by "/"
 * plus the record path, and reports the first tracked entry as an error string. addRecord checks a
 * record only when it is a substitute, its catalog root ID and name are non-empty, and tracking is
 * enabled. The allowed types come from the rule set override when that is non-empty, otherwise
 * from the catalog. Callers clear entries by type, by path or all at once, and shouldGenerateError
 * decides whether the remaining entries become an error for a request.
 */
package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class MissingRecordTrackerImpl implements MissingRecordTracker {

    /**
     * Adding the same path again keeps one entry and replaces its stored type.
     */
    @NotNull
    private final Map<String, ObjectTypeEnum> missingRecords = CollectionUtil.hashMap();
    /**
     * Toggling this affects only later addRecord calls; entries already recorded stay until
     * cleared.
     */
    private boolean isMissingRecordTrackingEnabled = true;
    /**
     * Used to indicate whether 'pathBasedAccess' is true or not.
     */
    private boolean pathBasedAccess = false;

    @NotNull
    private final Set<ObjectTypeEnum> ruleSetOverride;
    private boolean virtualPathAccess = false;

    public MissingRecordTrackerImpl() {
        ruleSetOverride = CollectionUtil.set();
    }

    @Override
    public void addRecord(@NotNull final ObjectRecord record) throws CatalogException {
        if (record.isSubstitute()) {
            Catalog catalog = record.getCatalog();

            if (shouldCheckRecord(catalog.getRootId(), record.getName())) {

                // Set for every checked substitute, even one whose type proves allowed, so the
                // flag means a check happened rather than that a record is missing.
                pathBasedAccess = true;

                Set<ObjectTypeEnum> allowedRecordTypes = chooseAccessPolicy(catalog);
                if (!allowedRecordTypes.contains(record.getType())) {
                    // The leading slash makes keys absolute, so clearMissingRecord must be given
                    // the path with that slash included.
                    String absoluteId = "/"
                            + CatalogUtil.getRecordPath(record);
                    missingRecords.put(absoluteId, record.getType());
                }
            }
        }
    }

    @Override
    public void trackVirtualPathAccess(@NotNull final ObjectRecord record)
            throws CatalogException {
        if (record.isVirtualPath()) {
            // Only ever raises the flag; lowering it again needs setVirtualPathAccess(false).
            virtualPathAccess = true;
        }
    }

    @NotNull
    @Override
    public Map<String, ObjectTypeEnum> getMissingRecords() {
        return missingRecords;
    }

    @Override
    public boolean getPathBasedAccess() {
        return pathBasedAccess;
    }

    @Override
    public void setPathBasedAccess(final boolean pathBasedAccess) {
        this.pathBasedAccess = pathBasedAccess;
    }

    @Override
    public boolean getVirtualPathAccess() {
        return virtualPathAccess;
    }

    @Override
    public void setVirtualPathAccess(final boolean virtualPathAccess) {
        this.virtualPathAccess = virtualPathAccess;
    }


    @NotNull
    @Override
    public String getMissingRecord() {
        if (missingRecords.isEmpty()) {
            return "";
        } else {
            final Set<String> keySet = missingRecords.keySet();
            // With several entries, which one is returned depends on the map's iteration order.
            final String[] keys = keySet.toArray(new String[keySet.size()]);
            return keys[0];
        }
    }

    @NotNull
    @Override
    public String generateMissingRecordError() {

        if (missingRecords.isEmpty()) {
            return "";
        }

        final Set<String> recordIds = missingRecords.keySet();
        final String[] recordIdArray = recordIds.toArray(new String[recordIds.size()]);

        // For example, an entry "/cat/img" of type X yields "Record Id: /cat/img, Record Type: X".
        return "Record Id: " + recordIdArray[0] + ", Record Type: " + missingRecords.get(recordIdArray[0]);
    }

    @Override
    public boolean shouldGenerateError(@NotNull final RequestTypeEnum requestType,
                                       @NotNull final DebugInfoEnum debugInfo) {

        if (missingRecords.isEmpty()) {
            return false;
        }

        // EXISTS, IMAGE_SET and MEDIA_SET requests never yield the error, and any debug info other
        // than NONE suppresses it as well, so only a plain request with tracked entries returns
        // true.
        if ((requestType == RequestTypeEnum.EXISTS) || (requestType == RequestTypeEnum.IMAGE_SET) || (requestType == RequestTypeEnum.MEDIA_SET)) {

            //in these cases, no missing record error is generated
            return false;

        } else if (debugInfo != DebugInfoEnum.NONE) {
            return false;

        } else {
            return true;
        }
    }


    @Override
    public void setMissingRecordTrackingEnabled(final boolean missingRecordTrackingEnabled) {
        isMissingRecordTrackingEnabled = missingRecordTrackingEnabled;
    }

    @Override
    public void clearMissingRecords(@NotNull final ObjectTypeEnum type) {

        // Iterating over a copy lets entries be removed from the map inside the loop without
        // disturbing the iteration.
        for (Map.Entry<String, ObjectTypeEnum> entry : CollectionUtil.copy(missingRecords.entrySet())) {
            if (entry.getValue() == type) {
                missingRecords.remove(entry.getKey());
            }
        }
    }

    @Override
    public void clearMissingRecord(@NotNull final String path) {
        // Matching is exact string equality, so at most one key can match.
        for (Map.Entry<String, ObjectTypeEnum> entry : CollectionUtil.copy(missingRecords.entrySet())) {
            if (entry.getKey().equals(path)) {
                missingRecords.remove(entry.getKey());
            }
        }
    }

    @Override
    public void clearAllMissingRecords() {
        missingRecords.clear();
    }

    @Override
    public void setRuleSetOverride(@NotNull final Set<ObjectTypeEnum> ruleSetOverride) {

        // Elements are copied into the existing set, so later changes to the caller's set have no
        // effect here; an empty set removes the override and chooseAccessPolicy falls back to the
        // catalog's policy.
        this.ruleSetOverride.clear();

        for (ObjectTypeEnum o : ruleSetOverride) {
            this.ruleSetOverride.add(o);
        }
    }

    private boolean shouldCheckRecord(@NotNull final String rootId, @NotNull final String recordName) {
        /* Records of a catalog with a blank root ID are not checked */
        if (rootId.isEmpty()) {
            return false;
        }

        /* Records with an empty name are not checked */
        if (recordName.isEmpty()) {
            return false;
        }

        // When tracking is off, neither the record nor the pathBasedAccess flag is updated.
        return isMissingRecordTrackingEnabled ? true : false;
    }

    private Set<ObjectTypeEnum> chooseAccessPolicy(@NotNull Catalog catalog) throws CatalogException {
        if (ruleSetOverride.isEmpty()) {
            return catalog.getAllowDirectAccess();
        } else {
            return ruleSetOverride;
        }
    }
}
