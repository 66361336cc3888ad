/*
 * Tests which records the missing record tracker keeps and what it does with them. Records added
 * to it are stored, keyed by absolute path with their type, only in some cases, and that set
 * drives the error text and whether an error is raised. The test adds records, clears one path,
 * sets a rule set override and adds again, so each check depends on the calls before it.
 */
package com.weldezo.is.provider.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.RequestTypeEnum;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.Test;

import static com.weldezo.is.provider.catalog.CatalogStubs.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MissingRecordTrackerTest {

    /**
     * Builds a record stub whose four getters answer with the given catalog, name, type and
     * substitute flag.
     */
    private static ObjectRecord record(Catalog catalog, String name, ObjectTypeEnum type, boolean substitute) {
        return stub(ObjectRecord.class, "getCatalog", catalog, "getName", name, "getType", type, "isSubstitute", substitute);
    }

    @Test
    public void tracksTheRecordsARequestMisses() throws Exception {
        final Catalog acme = stub(Catalog.class, "getRootId", "acme", "getAllowDirectAccess", EnumSet.of(ObjectTypeEnum.STATIC));
        final ObjectRecord missing = record(acme, "shoes/red", ObjectTypeEnum.IS, true);
        final MissingRecordTracker tracker = new MissingRecordTrackerImpl();

        // None of these three is tracked: one is not a substitute, one is a STATIC record of a
        // catalog that allows STATIC records by path, and one belongs to another catalog.
        tracker.addRecord(record(acme, "shoes/blue", ObjectTypeEnum.IS, false));
        tracker.addRecord(record(acme, "notes.txt", ObjectTypeEnum.STATIC, true));
        tracker.addRecord(record(stub(Catalog.class, "getRootId", ""), "default", ObjectTypeEnum.IS, true));
        assertTrue(tracker.getMissingRecords().isEmpty());
        assertFalse(tracker.shouldGenerateError(RequestTypeEnum.IMG, DebugInfoEnum.NONE));

        tracker.addRecord(missing);
        // The key joins the catalog root id and the record name, so "acme" and "shoes/red" give
        // "/acme/shoes/red".
        assertEquals(Collections.singletonMap("/acme/shoes/red", ObjectTypeEnum.IS), tracker.getMissingRecords());
        assertTrue(tracker.getPathBasedAccess());
        assertEquals("/acme/shoes/red", tracker.getMissingRecord());
        assertEquals("Record Id: /acme/shoes/red, Record Type: IS", tracker.generateMissingRecordError());
        // Of the three combinations checked, only the IMG request without debug info raises the
        // error.
        assertTrue(tracker.shouldGenerateError(RequestTypeEnum.IMG, DebugInfoEnum.NONE));
        assertFalse(tracker.shouldGenerateError(RequestTypeEnum.EXISTS, DebugInfoEnum.NONE));
        assertFalse(tracker.shouldGenerateError(RequestTypeEnum.IMG, DebugInfoEnum.RULESET));

        // a rule set that allows IS records by path replaces the catalog's setting
        tracker.clearMissingRecord("/acme/shoes/red");
        tracker.setRuleSetOverride(EnumSet.of(ObjectTypeEnum.IS));
        tracker.addRecord(missing);
        assertTrue(tracker.getMissingRecords().isEmpty());
    }
}
