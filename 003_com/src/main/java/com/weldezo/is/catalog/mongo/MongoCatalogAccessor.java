/*
 * Stores catalogs, records, fonts and ICC profiles as MongoDB documents keyed by root id plus
 * per-kind fields, and keeps company aliases, domain info and an update log in collections of
 * their own. Versioned changes to the four catalog kinds all go through write and delete, which
 * compare last-modified times through isNewer. Successful record, font and profile changes then
 * append path entries to the updates collection through logUpdate, and updatesSince hands them out
 * in time order. write, delete and logUpdate are synchronized on this instance, so their
 * read-compare-write steps and the lastTime counter do not interleave between threads sharing it.
 */
package com.weldezo.is.catalog.mongo;

import com.weldezo.is.catalog.CatalogAccessor1;
import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogAttributesBuilder;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.client.CatalogUtil;
import com.weldezo.is.catalog.serialization.CatalogMappings;
import com.weldezo.is.catalog.service.publish.PublishingAction;
import com.weldezo.is.catalog.service.publish.RecordKey;
import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.callbacks.Tuple2;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.SerializerUtil;
import com.weldezo.is.util.text.ParsingException;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;

import static com.weldezo.is.scalautil.javautil.CollectionUtil.toSeq;

/**
 * The catalog database in MongoDB: catalogs, records, fonts and ICC profiles by root id, the
 * company alias and domain info tables, and the update log the asset replicators follow. A write
 * or delete that carries a last-modified time not newer than the stored one is ignored (false).
 * A delete disables the entry and keeps its time, so a stale write that comes later is still
 * ignored; cleanup removes entries disabled longer than its timeout.
 */
public class MongoCatalogAccessor implements CatalogAccessor1 {

    /**
     * Field names of the stored documents; catalogKey, recordKey, fontKey and profileKey build
     * lookup keys from them, and the readers must use the same names to get values back.
     */
    private static final String ROOT_ID = "rootId";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String LAST_MODIFIED = "lastModified";
    /** The time an entry was disabled; absent while it is enabled. */
    private static final String DISABLED = "disabled";
    private static final String DATA = "data";
    private static final String DIGEST = "digest";
    private static final String PATH = "path";
    private static final String TIME = "time";
    private static final String DELETED = "deleted";
    private static final String TARGET = "target";
    private static final String BOLD = "bold";
    private static final String ITALIC = "italic";
    private static final String POSTSCRIPT = "postscript";
    private static final String FONT_PATH = "fontPath";
    private static final String METRICS_PATH = "metricsPath";
    private static final String KERNING_PATH = "kerningPath";
    private static final String MAPPING = "mapping";
    private static final String RESTRICTED = "restricted";
    private static final String ALLOWED_COMPANIES = "allowedCompanies";

    /**
     * A MongoDB equality filter on null matches a missing field as well as a null one, so ENABLED
     * matches every entry that was never disabled or was rewritten by write, and IS_DISABLED
     * matches the rest.
     */
    private static final Bson ENABLED = Filters.eq(DISABLED, null);
    private static final Bson IS_DISABLED = Filters.ne(DISABLED, null);
    /**
     * With upsert, replaceOne inserts the replacement when no document matches the filter, so one
     * call both creates and replaces entries.
     */
    private static final ReplaceOptions UPSERT = new ReplaceOptions().upsert(true);

    @NotNull
    private final MongoClient client;
    @NotNull
    private final MongoCollection<Document> catalogs;
    @NotNull
    private final MongoCollection<Document> records;
    @NotNull
    private final MongoCollection<Document> fonts;
    @NotNull
    private final MongoCollection<Document> profiles;
    @NotNull
    private final MongoCollection<Document> updates;
    @NotNull
    private final MongoCollection<Document> aliases;
    @NotNull
    private final MongoCollection<Document> domains;
    /**
     * Both tables are inner classes that work directly on the aliases and domains collections of
     * this accessor.
     */
    @NotNull
    private final AliasTable aliasTable = new MongoAliasTable();
    @NotNull
    private final DomainInfoTable domainInfoTable = new MongoDomainInfoTable();

    /**
     * The time of the last update-log entry written; -1 until the log is first read.
     */
    private long lastTime = -1;

    /**
     * Nothing is read before the first call, so the database may start later.
     */
    public MongoCatalogAccessor(@NotNull MongoClient client, @NotNull String databaseName) {
        this.client = client;
        final MongoDatabase database = client.getDatabase(databaseName);
        catalogs = database.getCollection("catalogs");
        records = database.getCollection("records");
        fonts = database.getCollection("fonts");
        profiles = database.getCollection("profiles");
        updates = database.getCollection("updates");
        aliases = database.getCollection("aliases");
        domains = database.getCollection("domains");
    }

    /**
     * The update log is emptied only when clear is true; lastTime is not reset either way, so new
     * log times keep rising past the last one written.
     */
    @Override
    public void reset(boolean clear) {
        for (MongoCollection<Document> table : CollectionUtil.listOf(catalogs, records, fonts, profiles, aliases, domains)) {
            table.deleteMany(new Document());
        }
        if (clear) {
            updates.deleteMany(new Document());
        }
    }

    // ---- update log ----

    @NotNull
    @Override
    public scala.collection.immutable.List<Update> updatesSince(long ts) {
        final List<Update> result = CollectionUtil.list();
        // The filter is strictly greater than ts, so a caller passing the time of the last entry
        // it has seen gets only later ones: with entries at 100, 101 and 102 and ts 101, only 102
        // comes back.
        for (Document entry : updates.find(Filters.gt(TIME, ts)).sort(Sorts.ascending(TIME))) {
            result.add(Update.update(entry.getLong(TIME), entry.getString(ROOT_ID), entry.getString(PATH),
                                     entry.getBoolean(DELETED)));
        }
        return toSeq(result).toList();
    }

    @Override
    public long lastUpdated() {
        // Takes the newest entry by time; an empty log gives 0.
        final Document last = updates.find().sort(Sorts.descending(TIME)).first();
        return last == null ? 0 : last.getLong(TIME);
    }

    /**
     * Entries without a path are skipped, so pathless records and absent font files never reach
     * the log. Times are strictly increasing: lastTime is seeded once from the stored log, then
     * each entry takes the clock or lastTime plus one, whichever is larger. With lastTime 5000 and
     * a clock of 4990 the entry gets 5001; with a clock of 6000 it gets 6000. Two entries in one
     * millisecond thus get different times, which keeps the strict filter in updatesSince from
     * dropping one of them.
     */
    private synchronized void logUpdate(@NotNull String rootId, @Nullable String path, boolean deleted) {
        if (path != null) {
            if (lastTime < 0) {
                lastTime = lastUpdated();
            }
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            updates.insertOne(new Document(TIME, lastTime).append(ROOT_ID, rootId).append(PATH, path).append(DELETED, deleted));
        }
    }

    // ---- catalogs ----

    @NotNull
    @Override
    public Collection<String> getRootIds() {
        return rootIds(ENABLED);
    }

    @NotNull
    @Override
    public Collection<String> getDisabledRootIds() {
        return rootIds(IS_DISABLED);
    }

    @NotNull
    private Collection<String> rootIds(@NotNull Bson filter) {
        final List<String> result = CollectionUtil.list();
        for (Document catalog : catalogs.find(filter)) {
            result.add(catalog.getString(ROOT_ID));
        }
        return result;
    }

    @Override
    public boolean catalogExists(@NotNull String rootId) {
        // A disabled catalog counts as missing here, so checkCatalog rejects it as well.
        return catalogs.find(Filters.and(catalogKey(rootId), ENABLED)).first() != null;
    }

    @Override
    public Option<CatalogAttributes> getCatalog(String rootId) {
        final Document catalog = catalogs.find(Filters.and(catalogKey(rootId), ENABLED)).first();
        if (catalog == null) {
            return Option.empty();
        }
        // Decodes the bytes that updateCatalog stored with the same catalog serializer.
        return Option.apply(SerializerUtil.load(CatalogMappings.catalogMappings().catalogSerializer(), data(catalog)));
    }

    @Override
    public boolean createCatalog(@NotNull CatalogAttributes catalog) {
        // Creating goes through the same versioned write, so creating an existing catalog replaces
        // it when its time is newer and re-enables it if it had been deleted.
        return updateCatalog(catalog);
    }

    /**
     * Creates the catalog if it is new. Its records, fonts and profiles are stored apart.
     */
    @Override
    public boolean updateCatalog(@NotNull CatalogAttributes catalog) {
        // The attributes are turned into a bean, and that bean is what the catalog serializer
        // stores.
        final CatalogAttributesBean settings = new CatalogAttributesBuilder.Adapter().marshal(catalog).getProduct();
        final byte[] data = SerializerUtil.store(CatalogMappings.catalogMappings().catalogSerializer(), settings);
        // Catalog writes are not entered in the update log; only record, font and profile changes
        // are.
        return write(catalogs, catalogKey(catalog.getRootId()), catalog.getLastModified(), new Document(DATA, data));
    }

    @Override
    public void clearCatalogLastModified(@NotNull String rootId) {
        clearLastModified(catalogs, catalogKey(rootId));
    }

    @Override
    public boolean deleteCatalog(@NotNull String rootId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        // Only the catalog document is disabled; its records, fonts and profiles stay. getRecords
        // still returns those records, while getRecordIds and getRecord throw because the catalog
        // no longer counts as existing.
        return delete(catalogs, catalogKey(rootId), lastModified) != null;
    }

    @NotNull
    private static Document catalogKey(@NotNull String rootId) {
        // A new Document each call, because recordKey, fontKey and profileKey append their own
        // fields to it.
        return new Document(ROOT_ID, rootId);
    }

    // ---- records ----

    @NotNull
    @Override
    public Collection<String> getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        return recordIds(rootId, expectedType, ENABLED);
    }

    @NotNull
    @Override
    public Collection<String> getDisabledRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
        return recordIds(rootId, expectedType, IS_DISABLED);
    }

    @NotNull
    private Collection<String> recordIds(@NotNull String rootId, @NotNull ObjectTypeEnum type, @NotNull Bson filter) throws CatalogException {
        // Throws CatalogException when the catalog is missing or disabled, before any record query
        // runs.
        checkCatalog(rootId);
        final List<String> result = CollectionUtil.list();
        // The type is matched by enum name, the form recordKey stores.
        for (Document record : records.find(Filters.and(catalogKey(rootId), Filters.eq(TYPE, type.name()), filter))) {
            result.add(record.getString(ID));
        }
        return result;
    }

    private void checkCatalog(@NotNull String rootId) throws CatalogException {
        if (!catalogExists(rootId)) {
            throw new CatalogException("Catalog does not exist: '" + rootId + '\'', null);
        }
    }

    @NotNull
    @Override
    public Iterator<CatalogRecord> getRecords(@NotNull String rootId) {
        // Unlike getRecordIds there is no catalog check, so an unknown root id just gives an empty
        // iterator; all matches are read into a list first.
        final List<CatalogRecord> result = CollectionUtil.list();
        for (Document record : records.find(Filters.and(catalogKey(rootId), ENABLED))) {
            result.add(record(record));
        }
        return result.iterator();
    }

    /**
     * Any type when expectedType is null.
     */
    @Override
    public Option<CatalogRecord> getRecord(String rootId, String recordId, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        checkCatalog(rootId);
        Bson filter = Filters.and(catalogKey(rootId), Filters.eq(ID, recordId), ENABLED);
        if (expectedType != null) {
            // The type condition is added only when one is given; without it the first enabled
            // record with this id, of any type, is returned.
            filter = Filters.and(filter, Filters.eq(TYPE, expectedType.name()));
        }
        final Document record = records.find(filter).first();
        return record == null ? Option.<CatalogRecord>empty() : Option.apply(record(record));
    }

    @NotNull
    private static CatalogRecord record(@NotNull Document record) {
        return SerializerUtil.load(CatalogMappings.catalogMappings().recordSerializer(), data(record));
    }

    /**
     * Writes the records whatever their last-modified times.
     */
    @Override
    public void addRecords(@NotNull CatalogRecord... records) {
        for (CatalogRecord record : records) {
            writeRecord(record, false);
        }
    }

    @Override
    public boolean updateRecord(@NotNull CatalogRecord record) {
        return writeRecord(record, true);
    }

    private boolean writeRecord(@NotNull CatalogRecord record, boolean checkLastModified) {
        // A record without a path stores a null path, and logUpdate then writes no log entry for
        // it.
        final String path = record.getPath() == null ? null : record.getPath().getPath();
        final Document values = new Document(PATH, path)
                .append(DIGEST, CatalogUtil.digest(record))
                .append(DATA, SerializerUtil.store(CatalogMappings.catalogMappings().recordSerializer(), record));
        final Document key = recordKey(record.getRootId(), record.getId(), record.getType());
        // addRecords passes null as the time, and isNewer treats that as newer than anything. The
        // write then always replaces the stored record and leaves its stored last-modified time
        // null.
        if (write(records, key, checkLastModified ? record.getLastModified() : null, values)) {
            // Only a write that actually happened is logged, so rejected stale updates leave no
            // trace in the log.
            logUpdate(record.getRootId(), path, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean touchRecord(@NotNull String rootId, @NotNull String recordId, ObjectTypeEnum objType) {
        // Nothing in the document changes; the record's path is logged again so updatesSince
        // reports it as updated. A missing or disabled record gives false.
        final Document record = records.find(Filters.and(recordKey(rootId, recordId, objType), ENABLED)).first();
        if (record == null) {
            return false;
        }
        logUpdate(rootId, record.getString(PATH), false);
        return true;
    }

    @Override
    public void clearRecordLastModified(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type) {
        clearLastModified(records, recordKey(rootId, recordId, type));
    }

    @Override
    public boolean deleteRecord(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type,
                                @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        final Document deleted = delete(records, recordKey(rootId, recordId, type), lastModified);
        // The returned document is the one read before disabling, so its path is the one logged as
        // deleted.
        if (deleted != null) {
            logUpdate(rootId, deleted.getString(PATH), true);
        }
        return deleted != null;
    }

    @Override
    public void removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum type) {
        // Each match is deleted with no time, which isNewer accepts whatever is stored, so every
        // enabled record of the type is disabled and logged.
        for (Document record : records.find(Filters.and(catalogKey(rootId), Filters.eq(TYPE, type.name()), ENABLED))) {
            deleteRecord(rootId, record.getString(ID), type, com.weldezo.is.util.callbacks.Option.<Long>none());
        }
    }

    @Override
    public Iterator<Tuple2<RecordKey, byte[]>> getRecordVersions(String rootId) {
        final List<Tuple2<RecordKey, byte[]>> result = CollectionUtil.list();
        for (Document record : records.find(Filters.and(catalogKey(rootId), ENABLED))) {
            // The type is read back with valueOf on the stored enum name; the digest bytes are the
            // ones writeRecord stored.
            final RecordKey key = RecordKey.recordKey(record.getString(ID), ObjectTypeEnum.valueOf(record.getString(TYPE)));
            result.add(Tuple2.tuple2(key, record.get(DIGEST, Binary.class).getData()));
        }
        return result.iterator();
    }

    @NotNull
    private static Document recordKey(@NotNull String rootId, @NotNull String recordId, @NotNull ObjectTypeEnum type) {
        // A record is identified by root id, id and type together, so one id can exist once per
        // type.
        return catalogKey(rootId).append(ID, recordId).append(TYPE, type.name());
    }

    // ---- fonts ----

    @NotNull
    @Override
    public Map<FontId, FontSpec> getFonts(@NotNull String rootId) {
        return fonts(rootId, ENABLED);
    }

    @NotNull
    @Override
    public Map<FontId, FontSpec> getDisabledFonts(@NotNull String rootId) {
        return fonts(rootId, IS_DISABLED);
    }

    @NotNull
    private Map<FontId, FontSpec> fonts(@NotNull String rootId, @NotNull Bson filter) {
        final Map<FontId, FontSpec> result = CollectionUtil.treeMap();
        for (Document font : fonts.find(Filters.and(catalogKey(rootId), filter))) {
            final String name = font.getString(NAME);
            // A PostScript font is rebuilt from its name alone, others from name, bold and italic,
            // the fields fontKey stored. Option.apply turns a missing path or a cleared time into
            // an empty Option.
            final FontId fontId = font.getBoolean(POSTSCRIPT)
                                  ? FontId.createPostScriptFontId(name)
                                  : FontId.createFontId(name, font.getBoolean(BOLD), font.getBoolean(ITALIC));
            result.put(fontId, FontSpec.fontSpec(font.getString(FONT_PATH),
                                                 Option.apply(font.getString(METRICS_PATH)),
                                                 Option.apply(font.getString(KERNING_PATH)),
                                                 Option.apply(font.getLong(LAST_MODIFIED))));
        }
        return result;
    }

    @Override
    public boolean updateFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull FontSpec fontSpec) {
        final Document values = new Document(FONT_PATH, fontSpec.fontPath)
                .append(METRICS_PATH, fontSpec.metricsPath)
                .append(KERNING_PATH, fontSpec.kerningPath);
        if (write(fonts, fontKey(rootId, fontId), fontSpec.lastModified, values)) {
            // On success, each of the font's three paths gets its own log entry; logUpdate skips
            // absent ones, so a font can add one to three entries.
            logFontUpdate(rootId, values, false);
            return true;
        }
        return false;
    }

    @Override
    public void clearFontLastModified(@NotNull String rootId, @NotNull FontId fontId) {
        clearLastModified(fonts, fontKey(rootId, fontId));
    }

    @Override
    public boolean deleteFont(@NotNull String rootId, @NotNull FontId fontId, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        final Document deleted = delete(fonts, fontKey(rootId, fontId), lastModified);
        if (deleted != null) {
            // Logs the paths of the font as stored before it was disabled.
            logFontUpdate(rootId, deleted, true);
        }
        return deleted != null;
    }

    private void logFontUpdate(@NotNull String rootId, @NotNull Document font, boolean deleted) {
        logUpdate(rootId, font.getString(FONT_PATH), deleted);
        logUpdate(rootId, font.getString(METRICS_PATH), deleted);
        logUpdate(rootId, font.getString(KERNING_PATH), deleted);
    }

    @NotNull
    private static Document fontKey(@NotNull String rootId, @NotNull FontId fontId) {
        // All four fields form the key, so one name gives separate entries for each bold and
        // italic setting and for PostScript.
        return catalogKey(rootId).append(NAME, fontId.name).append(BOLD, fontId.bold).append(ITALIC, fontId.italic)
                .append(POSTSCRIPT, fontId.postscript);
    }

    // ---- ICC profiles ----

    @NotNull
    @Override
    public Map<String, IccProfile> getProfiles(@NotNull String rootId) {
        return profiles(rootId, ENABLED);
    }

    @NotNull
    @Override
    public Map<String, IccProfile> getDisabledProfiles(@NotNull String rootId) {
        return profiles(rootId, IS_DISABLED);
    }

    @NotNull
    private Map<String, IccProfile> profiles(@NotNull String rootId, @NotNull Bson filter) {
        final Map<String, IccProfile> result = CollectionUtil.map();
        for (Document profile : profiles.find(Filters.and(catalogKey(rootId), filter))) {
            try {
                final AbstractPath path = new AbstractPath(profile.getString(PATH));
                // The profile name is the map key. A stored path that no longer parses stops the
                // whole listing with an IllegalStateException.
                result.put(profile.getString(NAME), IccProfile.iccProfile(path, com.weldezo.is.util.callbacks.Option.some(profile.getLong(LAST_MODIFIED))));
            } catch (ParsingException e) {
                // Stored paths were written from parsed paths.
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override
    public boolean updateProfile(@NotNull String rootId, @NotNull String name, @NotNull IccProfile profile) {
        // An unknown time becomes null, which makes the write unconditional.
        if (write(profiles, profileKey(rootId, name), profile.lastModified.orNull(), new Document(PATH, profile.path()))) {
            logUpdate(rootId, profile.path(), false);
            return true;
        }
        return false;
    }

    @Override
    public void clearProfileLastModified(@NotNull String rootId, @NotNull String name) {
        clearLastModified(profiles, profileKey(rootId, name));
    }

    @Override
    public boolean deleteProfile(@NotNull String rootId, @NotNull String name, @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        final Document deleted = delete(profiles, profileKey(rootId, name), lastModified);
        if (deleted != null) {
            logUpdate(rootId, deleted.getString(PATH), true);
        }
        return deleted != null;
    }

    @NotNull
    private static Document profileKey(@NotNull String rootId, @NotNull String name) {
        // A profile is keyed by root id and name only.
        return catalogKey(rootId).append(NAME, name);
    }

    // ---- entries of every table ----

    private static boolean isNewer(@Nullable Long lastModified, @Nullable Long stored) {
        // A missing time on either side counts as newer, so unversioned writes and deletes always
        // win and a cleared stored time accepts any change. Otherwise the new time must be
        // strictly greater: 200 over a stored 100 is newer, 100 over 100 is not.
        return lastModified == null || stored == null || lastModified > stored;
    }

    /**
     * Stores the entry at key (enabled) with values, unless the stored one is newer.
     */
    private synchronized boolean write(@NotNull MongoCollection<Document> table, @NotNull Document key,
                                       @Nullable Long lastModified, @NotNull Document values) {
        // The lookup ignores the disabled flag, so a deleted entry still rejects stale writes
        // using the time that delete kept.
        final Document stored = table.find(key).first();
        if (stored != null && !isNewer(lastModified, stored.getLong(LAST_MODIFIED))) {
            return false;
        }
        // The replacement starts from the key fields so it still matches the filter. The disabled
        // field is never added, so a successful write re-enables a deleted entry, and a null time
        // is stored as null.
        final Document entry = new Document(key).append(LAST_MODIFIED, lastModified);
        entry.putAll(values);
        table.replaceOne(key, entry, UPSERT);
        return true;
    }

    /**
     * Disables the enabled entry at key unless it is newer; returns it, or null when nothing was
     * deleted.
     */
    @Nullable
    private synchronized Document delete(@NotNull MongoCollection<Document> table, @NotNull Document key,
                                         @NotNull com.weldezo.is.util.callbacks.Option<Long> lastModified) {
        // Only enabled entries are found, so a second delete of the same key returns null.
        final Document stored = table.find(Filters.and(key, ENABLED)).first();
        final Long storedLastModified = stored == null ? null : stored.getLong(LAST_MODIFIED);
        if (stored == null || !isNewer(lastModified.orNull(), storedLastModified)) {
            return null;
        }
        // The caller's time is kept when given, otherwise the stored one. A delete at 300 over a
        // stored 200 stores 300, so a later write at 250 is rejected by isNewer.
        final Long time = lastModified.isDefined() ? lastModified.get() : storedLastModified;
        // The disabled time is the wall clock at deletion, which cleanup later compares against.
        table.updateOne(key, Updates.combine(Updates.set(DISABLED, System.currentTimeMillis()),
                                             Updates.set(LAST_MODIFIED, time)));
        return stored;
    }

    private static void clearLastModified(@NotNull MongoCollection<Document> table, @NotNull Document key) {
        // Works on enabled and disabled entries alike; with the stored time null, the next
        // versioned write or delete succeeds whatever its time.
        table.updateOne(key, Updates.set(LAST_MODIFIED, null));
    }

    @NotNull
    private static byte[] data(@NotNull Document entry) {
        return entry.get(DATA, Binary.class).getData();
    }

    @Override
    public void cleanup(long timeout) {
        // Removes entries disabled before now minus timeout: with a timeout of 60000 at clock
        // 1000000, entries disabled before 940000 go. Enabled entries have no disabled value and
        // do not match less-than; aliases, domains and the update log are never touched here.
        final Bson expired = Filters.lt(DISABLED, System.currentTimeMillis() - timeout);
        for (MongoCollection<Document> table : CollectionUtil.listOf(catalogs, records, fonts, profiles)) {
            table.deleteMany(expired);
        }
    }

    @Override
    public DomainInfoTable domainInfo() {
        return domainInfoTable;
    }

    @Override
    public AliasTable companyAliases() {
        return aliasTable;
    }

    @Override
    public void dispose() {
        // Closing the client makes every collection handle of this accessor unusable, the two
        // tables included.
        client.close();
    }

    /**
     * Each alias is one document with its name and target. Updates replace it whole, nothing is
     * versioned or logged, and getAliases looks aliases up in reverse by target.
     */
    private class MongoAliasTable implements AliasTable {
        @Override
        public void update(@NotNull String alias, @NotNull String target) {
            aliases.replaceOne(new Document(NAME, alias), new Document(NAME, alias).append(TARGET, target), UPSERT);
        }

        @Override
        public void remove(@NotNull String alias) {
            aliases.deleteOne(new Document(NAME, alias));
        }

        @NotNull
        @Override
        public Option<String> get(@NotNull String alias) {
            final Document entry = aliases.find(new Document(NAME, alias)).first();
            return entry == null ? Option.<String>empty() : Option.apply(entry.getString(TARGET));
        }

        @NotNull
        @Override
        public scala.collection.Iterable<String> getAliases(@NotNull String companyId) {
            final List<String> result = CollectionUtil.list();
            for (Document entry : aliases.find(new Document(TARGET, companyId))) {
                result.add(entry.getString(NAME));
            }
            return toSeq(result);
        }
    }

    private class MongoDomainInfoTable extends DomainInfoTable {
        @NotNull
        @Override
        public scala.collection.Iterable<String> keys() {
            final List<String> result = CollectionUtil.list();
            for (Document entry : domains.find()) {
                result.add(entry.getString(NAME));
            }
            return toSeq(result);
        }

        @NotNull
        @Override
        public Option<DomainInfo> get(@NotNull String domain) {
            final Document entry = domains.find(new Document(NAME, domain)).first();
            if (entry == null) {
                return Option.empty();
            }
            final DomainInfo result = new DomainInfo();
            result.mapping = entry.getString(MAPPING);
            result.restricted = entry.getBoolean(RESTRICTED);
            // allowedCompanies is stored as a list of strings and copied into the new DomainInfo's
            // own collection.
            result.allowedCompanies.addAll(entry.getList(ALLOWED_COMPANIES, String.class));
            return Option.apply(result);
        }

        @Override
        public boolean update(@NotNull PublishingAction action, @NotNull String domain, @Nullable DomainInfo domainInfo) {
            final Document key = new Document(NAME, domain);
            switch (action) {
                case CREATE:
                case UPDATE:
                case FORCE_CREATE:
                case FORCE_UPDATE:
                    // The assert runs only when assertions are enabled; without it, a null
                    // domainInfo fails on the next line when its fields are read.
                    assert domainInfo != null : domain;
                    domains.replaceOne(key, new Document(key).append(MAPPING, domainInfo.mapping)
                            .append(RESTRICTED, domainInfo.restricted)
                            .append(ALLOWED_COMPANIES, domainInfo.allowedCompanies), UPSERT);
                    // A change is reported even when the stored values were already equal.
                    return true;
                case DELETE:
                case FORCE_DELETE:
                    // Domain entries are removed outright rather than disabled, and the result is
                    // true only when a document was actually deleted.
                    return domains.deleteOne(key).getDeletedCount() > 0;
                case TOUCH:
                    throw new UnsupportedOperationException("TOUCH action is not supported for domain info");
            }
            // Reached only for an action that none of the cases above names.
            throw new AssertionError(action);
        }
    }
}
