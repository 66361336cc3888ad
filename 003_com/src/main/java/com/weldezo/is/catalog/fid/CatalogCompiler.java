/*
 * Brings a store of compiled catalogs, reached through Dao, in line with the files of one source
 * folder. compile() walks the ".ini" files in name order and hands each one to the private
 * compile(File, ...). That method reads the settings with attributes(), returns early when nothing
 * changed, and otherwise reads rules() and records() and stores them through save, saveRecords and
 * commit, in that order. Afterwards compile() drops stored catalogs that no file produced and
 * passes the changed root ids to the resync service. The resynced flag, kept across runs, decides
 * whether a run resyncs every compiled catalog or only the changed ones.
 */
package com.weldezo.is.catalog.fid;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogAttributesBuilder;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.Dao;
import com.weldezo.is.catalog.ips.CatalogRecordBuilder;
import com.weldezo.is.catalog.ips.IRCatalogRecordBuilder;
import com.weldezo.is.catalog.ruleset.RuleSetFileParser;
import com.weldezo.is.catalog.service.publish.CatalogResyncService;
import com.weldezo.is.catalog.util.IPAddressFilterListParser;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.DigimarcInfoConverter;
import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.ExpirationConverter;
import com.weldezo.is.provider.FmtSpecConverter;
import com.weldezo.is.provider.JpegQualitySpec;
import com.weldezo.is.provider.Parsers;
import com.weldezo.is.provider.ResModeSpecConverter;
import com.weldezo.is.provider.ResolutionParser;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.ps.provider.parsers.ColorConverter;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.sleng.ImageEncodingEnum;
import com.weldezo.is.sleng.RenderIntentEnum;
import com.weldezo.is.sleng.ir.MaterialSharpenEnum;
import com.weldezo.is.sleng.ir.ObjectSelFailEnum;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingContext;
import com.weldezo.is.util.text.ParsingErrorHandler;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.AbstractPathParser;
import com.weldezo.is.util.text.parsers.BooleanParser;
import com.weldezo.is.util.text.parsers.CollectionBuilder;
import com.weldezo.is.util.text.parsers.DateParser;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.ObjectBuilder;
import com.weldezo.is.util.text.parsers.PropertiesStringParser;
import com.weldezo.is.util.text.parsers.SizeParser;
import com.weldezo.is.util.text.parsers.StringParser;
import com.weldezo.is.util.text.parsers.beans.PropertyHandler;
import com.weldezo.is.util.text.parsers.beans.PropertyHandlerMapFactory;
import com.weldezo.is.util.text.parsers.excel.ExcelTableFileParser;
import com.weldezo.is.util.text.parsers.excel.FidCellHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiles the catalog source folder into the compiled-catalog store. Each "NAME.ini" file is one
 * catalog: its settings as "name=value" lines (rootId, the settings below; map entries as
 * "macros.NAME=", "irMacros.NAME=", "localeMap.LOCALE=suffix,suffix", "localeStrMap.LOCALE=",
 * "profiles.NAME=path", "defaultProfiles.RGB=NAME", "defaultSourceProfiles.RGB=NAME"), with its
 * records in "NAME.txt" (IS, STATIC, FXG ... records by their "type" column), "NAME.vnt.txt" and
 * "NAME.mat.txt" (IR vignette and material records): tab-separated tables whose first row names
 * the columns; and its rule set in "NAME.xml". A catalog whose files have not changed since it was
 * compiled is left as it is, a record file that has not changed keeps its compiled records, and
 * catalogs whose files are gone are removed; one that fails to compile keeps its last compiled form.
 */
public class CatalogCompiler {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(CatalogCompiler.class.getName());

    /**
     * A catalog's name is its settings file name with this suffix stripped, so "shop.ini" gives
     * "shop", and its rules and records are then looked for as "shop.xml", "shop.txt",
     * "shop.vnt.txt" and "shop.mat.txt".
     */
    private static final String ATTRIBUTES = ".ini";

    /**
     * The record files of a catalog, by suffix, and the type of their records.
     */
    private static final String[][] RECORD_FILES = {{".txt", "IS"}, {".vnt.txt", "IR_VNT"}, {".mat.txt", "IR_MAT"}};

    /**
     * Each handler parses a setting's text and sets the result on CatalogAttributesBuilder.
     * attributes() looks settings up here by their lower-cased name, so a setting is found only if
     * this map holds its key in that form.
     */
    private static final Map<String, PropertyHandler<CatalogAttributesBuilder, ?>> HANDLERS =
        PropertyHandlerMapFactory.propertyHandlerMapFactory(CatalogAttributesBuilder.class, false)
            .add("rootId", StringParser.stringParser())
            .add("allowDirectUrls", BooleanParser.booleanParser())
            .add("remoteImageValidation", BooleanParser.booleanParser())
            .add("bgColor", ColorConverter.colorParser())
            .add("catalogBasedValidation", BooleanParser.booleanParser())
            .add("defaultExpiration", ExpirationConverter.expirationParser())
            .add("defaultExt", StringParser.stringParser())
            .add("defaultFont", StringParser.stringParser())
            .add("defaultImage", StringParser.stringParser())
            .add("defaultLocale", StringParser.stringParser())
            .add("defaultPix", SizeParser.sizeParser())
            .add("defaultThumbPix", SizeParser.sizeParser())
            .add("digimarcInfo", ParserUtil.parser(DigimarcInfoConverter.digimarcInfoConverter()))
            .add("errorDetail", ParserUtil.enumParser(ErrorDetailEnum.class, false))
            .add("errorImage", StringParser.stringParser())
            .add("expiration", ExpirationConverter.expirationParser())
            .add("fullMatch", BooleanParser.booleanParser())
            .add("iccBlackPointCompensation", BooleanParser.booleanParser())
            .add("iccDither", BooleanParser.booleanParser())
            .add("ignoreLeadingAndTrailingParagraphs", BooleanParser.booleanParser())
            .add("isTrial", BooleanParser.booleanParser())
            .add("jpegQuality", new Parser<JpegQualitySpec>() {
                // "quality[,downsampleChroma]" as qlt= takes it, e.g. "80" or "90,1"
                @Override
                @NotNull
                public JpegQualitySpec parse(@NotNull String value) throws ParsingException {
                    // The second item is optional; when it is absent the && short-circuits, so no
                    // boolean is parsed and the flag is false.
                    List<String> items = ParserUtil.stringListParser().parse(value);
                    return JpegQualitySpec.jpegQualitySpec(IntegerParser.integerParser(1, 100).parse(items.get(0)),
                                                           items.size() > 1 && BooleanParser.booleanParser().parse(items.get(1)));
                }
            })
            .add("lastModified", DateParser.DEFAULT)
            .add("maxPix", SizeParser.sizeParser())
            .add("nonImgExpiration", ExpirationConverter.expirationParser())
            .add("printResolution", ResolutionParser.DEFAULT)
            .add("publishInfo", StringParser.stringParser())
            .add("renderIntent", ParserUtil.enumParser(RenderIntentEnum.class, false))
            .add("resamplingMode", ResModeSpecConverter.resModeParser())
            .add("resamplingPrefilter", ParserUtil.doubleParser())
            .add("resolution", ResolutionParser.DEFAULT)
            .add("rootPath", AbstractPathParser.abstractPathParser())
            .add("rootUrl", StringParser.stringParser())
            .add("savePath", StringParser.stringParser())
            .add("staticContentRootPath", AbstractPathParser.abstractPathParser())
            .add("synthesizeFontStyles", BooleanParser.booleanParser())
            .add("thumbBgColor", ColorConverter.colorParser())
            .add("thumbHalign", ParserUtil.doubleParser())
            .add("thumbResolution", ResolutionParser.DEFAULT)
            .add("thumbType", Parsers.THUMB_TYPE_PARSER)
            .add("thumbValign", ParserUtil.doubleParser())
            .add("trustedDomains", ParserUtil.stringListParser())
            .add("useLastModified", BooleanParser.booleanParser())
            .add("useRequestLock", BooleanParser.booleanParser())
            .add("useRequestObfuscation", BooleanParser.booleanParser())
            .add("watermark", StringParser.stringParser())
            .add("maxFXGBitmapPix", ParserUtil.longParser())
            .add("clientAddressFilter", IPAddressFilterListParser.ipAddressFilterListParser())
            .add("irUseCatalogService", BooleanParser.booleanParser())
            .add("format", ParserUtil.parser(FmtSpecConverter.fmtSpecConverter()))
            .add("materialClass", StringParser.stringParser())
            .add("materialIllum", IntegerParser.integerParser(-1, 2))
            .add("materialResolution", ResolutionParser.DEFAULT)
            .add("materialRenderSettings", StringParser.stringParser())
            .add("materialSharpen", ParserUtil.enumParser(MaterialSharpenEnum.class, true))
            .add("onFailObj", ParserUtil.enumParser(ObjectSelFailEnum.class, true))
            .add("onFailSel", ParserUtil.enumParser(ObjectSelFailEnum.class, true))
            .add("sharpen", BooleanParser.booleanParser())
            .add("showOverlapObjs", BooleanParser.booleanParser())
            .add("tiffEncoding", ParserUtil.enumParser(ImageEncodingEnum.class, false))
            .add("irResamplingMode", ResModeSpecConverter.resModeParser())
            .add("irErrorImage", StringParser.stringParser())
            .add("irRootPath", AbstractPathParser.abstractPathParser())
            .add("irIccProfilePath", AbstractPathParser.abstractPathParser())
            .add("irVignettePath", AbstractPathParser.abstractPathParser())
            .add("httpFlashStreamingContext", StringParser.stringParser())
            .add("httpAppleStreamingContext", StringParser.stringParser())
            .add("rtmpStreamingContext", StringParser.stringParser())
            .add("allowDirectAccess", CatalogAttributesBuilder.AllowDirectAccessAdapter.PARSER)
            .add("applyEffectMask", BooleanParser.booleanParser())
            .add("useDatabase", BooleanParser.booleanParser())
            .add("autosyncEnabled", BooleanParser.booleanParser())
            .getProduct();

    /**
     * A bad record row is left out with a warning; the rest of the file is compiled.
     */
    private static final ParsingErrorHandler ROW_ERROR_LOGGER = new ParsingErrorHandler() {
        @Override
        public void handleError(@NotNull ParsingContext context, @NotNull ParsingException e) {
            // Returning without throwing lets the table parser go on with the next row; only the
            // error title is logged, not the stack trace.
            LOGGER.log(Level.WARNING, context + ": record left out: " + e.getTitle());
        }
    };

    /**
     * The store read and written by every compile run; catalogs are found, saved, committed and
     * removed here by root id.
     */
    @NotNull
    private final Dao dao;
    /**
     * A relative path, so by default the folder is resolved against the process working directory.
     */
    @NotNull
    private File sourceDir = new File("catalogs");
    /**
     * With no service, resync() does nothing and resynced stays false.
     */
    @Nullable
    private CatalogResyncService resyncService;
    /**
     * False until resync() first runs with a service set; while it is false, every catalog
     * compiled or kept in a run is resynced, not only the changed ones.
     */
    private boolean resynced;

    public CatalogCompiler(@NotNull Dao dao) {
        this.dao = dao;
    }

    /**
     * Takes effect at the next compile(); every catalog file path is built from this folder.
     */
    public void setSourceDir(@NotNull File sourceDir) {
        this.sourceDir = sourceDir;
    }

    /**
     * The database catalogs to bring in line with the compiled ones: at the first run all, then those
     * that changed or are gone.
     */
    public void setResyncService(@Nullable CatalogResyncService resyncService) {
        // Because resynced is only set when a service is present, a service set after earlier runs
        // still gets the full first resync.
        this.resyncService = resyncService;
    }

    /**
     * Brings the store in line with the source folder.
     */
    public synchronized void compile() {
        // rootIds gathers the ids compiled or kept unchanged in this run, failed the settings
        // files that threw, and changed the ids to resync.
        Set<String> rootIds = CollectionUtil.hashSet();
        Set<File> failed = CollectionUtil.hashSet();
        Set<String> changed = CollectionUtil.hashSet();
        // listFiles() returns null when the folder is missing or is not a directory; with an empty
        // array no catalog is kept, so the removal loop below drops every stored catalog that
        // find() returns.
        File[] files = sourceDir.listFiles();
        if (files == null) {
            LOGGER.log(Level.WARNING, "No catalog source folder: " + sourceDir.getAbsolutePath());
            files = new File[0];
        }
        // Sorting by path makes the earlier name win a duplicate root id: if "a.ini" and "b.ini"
        // both set rootId=x, a.ini is compiled and b.ini is skipped.
        Arrays.sort(files);
        for (File file : files) {
            // Only regular files ending in ".ini" start a catalog; the rule and record files are
            // reached through that file's name.
            if (file.isFile() && file.getName().endsWith(ATTRIBUTES)) {
                try {
                    // A null result means the file was skipped as a duplicate, so nothing is
                    // added.
                    String rootId = compile(file, rootIds, changed);
                    if (rootId != null) {
                        rootIds.add(rootId);
                    }
                } catch (Exception e) {
                    // Any exception, parse or I/O, stops only this catalog; its file is remembered
                    // so the removal loop below keeps the catalog last compiled from it.
                    LOGGER.log(Level.SEVERE, "Failed to compile catalog " + file, e);
                    failed.add(file);
                }
            }
        }
        // The loop walks a list built from getRootIds() before any remove() call made inside it.
        for (String rootId : CollectionUtil.list(dao.getRootIds())) {
            CatalogAttributes catalog = dao.find(rootId);
            // A stored catalog survives when this run compiled or kept its id, or when its source
            // file failed this run. A catalog whose rootId was edited in its file is removed under
            // the old id and compiled under the new one.
            if (!rootIds.contains(rootId) && catalog != null && !failed.contains(catalog.getSourceFile())) {
                LOGGER.log(Level.INFO, "Removing catalog '" + rootId + "'");
                dao.remove(rootId);
                changed.add(rootId);
            }
        }
        // On the first run with a service, every compiled or unchanged catalog joins the ids
        // removed or recompiled in this run.
        if (!resynced) {
            changed.addAll(rootIds);
        }
        resync(changed);
    }

    /**
     * Each id is resynced on its own; a failure is logged and the remaining ids are still tried.
     */
    private void resync(@NotNull Set<String> rootIds) {
        if (resyncService != null) {
            resynced = true;
            for (String rootId : rootIds) {
                try {
                    resyncService.resyncCatalog(rootId);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Failed to resync the database catalog '" + rootId + "'", e);
                }
            }
        }
    }

    /**
     * @return the root id of the catalog, null when the root id is taken by an earlier file
     */
    @Nullable
    private String compile(@NotNull File attributesFile, @NotNull Set<String> taken, @NotNull Set<String> changed) throws ParsingException, IOException {
        // Strips ".ini" to get the base name used for the catalog's other files.
        String name = attributesFile.getName().substring(0, attributesFile.getName().length() - ATTRIBUTES.length());
        File rulesFile = new File(sourceDir, name + ".xml");
        // File.lastModified() gives 0 for a missing file, so without a rules file the settings
        // file's time alone decides.
        long sourceTimeStamp = Math.max(attributesFile.lastModified(), rulesFile.lastModified());
        List<SourceSpec> sources = CollectionUtil.list();
        List<ObjectTypeEnum> types = CollectionUtil.list();
        // sources and types are filled in step, so index i of one matches index i of the other;
        // the order follows RECORD_FILES and missing record files are left out.
        for (String[] recordFile : RECORD_FILES) {
            File file = new File(sourceDir, name + recordFile[0]);
            if (file.isFile()) {
                sources.add(new SourceSpec(file.getPath(), file.lastModified()));
                types.add(ObjectTypeEnum.valueOf(recordFile[1]));
            }
        }

        // The settings are parsed before the unchanged check because the root id comes from the
        // file; a parse failure propagates to compile().
        CatalogAttributesBuilder builder = attributes(attributesFile);
        if (taken.contains(builder.rootId)) {
            LOGGER.log(Level.WARNING, attributesFile + ": catalog '" + builder.rootId + "' is compiled already, file skipped");
            return null;
        }
        // The cast relies on the store returning a CatalogAttributesBean for the id.
        CatalogAttributesBean existing = (CatalogAttributesBean) dao.find(builder.rootId);
        // The catalog is unchanged only when its source file, the combined time stamp and the full
        // record source list (same order, via List.equals on SourceSpec) all match. The id is then
        // returned as kept but not added to changed.
        if (existing != null && attributesFile.equals(existing.getSourceFile())
            && Long.valueOf(sourceTimeStamp).equals(existing.getSourceTimeStamp()) && sources.equals(existing.getRecordSources())) {
            return builder.rootId;
        }

        LOGGER.log(Level.INFO, "Compiling catalog '" + builder.rootId + "' from " + attributesFile);
        // Rules are read only when the catalog is recompiled.
        builder.rules = rules(rulesFile);
        CatalogAttributesBean catalog = builder.getProduct();
        catalog.setSourceFile(attributesFile);
        catalog.setSourceTimeStamp(sourceTimeStamp);
        catalog.setCompileTimeStamp(System.currentTimeMillis());
        catalog.setRecordSources(sources);
        // The catalog is saved before its records so that records bound to it through setCatalog
        // can be added with saveRecords.
        dao.save(catalog);
        // Previously compiled sources are not parsed again. For example, if only "shop.txt" was
        // edited, its SourceSpec no longer matches and it alone is re-read, while "shop.vnt.txt"
        // keeps its stored records.
        Collection<SourceSpec> compiled = existing != null ? existing.getRecordSources() : CollectionUtil.<SourceSpec>list();
        for (int i = 0; i < sources.size(); i++) {
            SourceSpec source = sources.get(i);
            if (!compiled.contains(source)) {
                List<CatalogRecord> records = records(source, types.get(i));
                for (CatalogRecord record : records) {
                    record.setCatalog(catalog);
                }
                dao.saveRecords(records);
            }
        }
        // The commit runs last so the stored catalog carries the record sources recorded above
        // together with the records just added.
        dao.commit(catalog);
        changed.add(builder.rootId);
        return builder.rootId;
    }

    @NotNull
    private static CatalogAttributesBuilder attributes(@NotNull File file) throws ParsingException, IOException {
        CatalogAttributesBuilder result = new CatalogAttributesBuilder();
        // The two default profile maps start empty as enum maps keyed by colour space; the other
        // maps filled below are taken as the builder provides them.
        result.defaultProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
        result.defaultSourceProfiles = CollectionUtil.enumMap(ColorSpaceEnum.class);
        LocaleMap.Builder localeMap = LocaleMap.localeMapBuilder();
        LocaleMap.Builder localeStrMap = LocaleMap.localeMapBuilder();
        // Read as ISO-8859-1, so every byte maps to one character and no decoding error can occur.
        String text = FileUtils.readFileToString(file, "ISO-8859-1");
        for (Map.Entry<String, String> entry : PropertiesStringParser.propertiesStringParser().parse(text).entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The key is split at its first dot: "macros.a.b" gives map "macros" and name "a.b",
            // while a key with no dot gives map "" and the whole key as name.
            int dot = key.indexOf('.');
            String map = dot < 0 ? "" : key.substring(0, dot);
            String name = key.substring(dot + 1);
            try {
                if (map.equals("macros")) {
                    result.macros.put(name, value);
                } else if (map.equals("irMacros")) {
                    result.irMacros.put(name, value);
                } else if (map.equals("localeMap")) {
                    localeMap.add(name, ParserUtil.stringListParser().parse(value));
                } else if (map.equals("localeStrMap")) {
                    localeStrMap.add(name, ParserUtil.stringListParser().parse(value));
                } else if (map.equals("profiles")) {
                    // Each profile is stamped with the settings file's modification time.
                    result.profiles.put(name, IccProfile.iccProfile(new AbstractPath(value), Option.some(file.lastModified())));
                } else if (map.equals("defaultProfiles")) {
                    // The name is upper-cased before the enum lookup, so "rgb" and "RGB" both
                    // work; an unknown name throws IllegalArgumentException, which is rewrapped
                    // below.
                    result.defaultProfiles.put(ColorSpaceEnum.valueOf(name.toUpperCase()), value);
                } else if (map.equals("defaultSourceProfiles")) {
                    result.defaultSourceProfiles.put(ColorSpaceEnum.valueOf(name.toUpperCase()), value);
                } else if (HANDLERS.containsKey(key.toLowerCase())) {
                    HANDLERS.get(key.toLowerCase()).set(result, HANDLERS.get(key.toLowerCase()).parse(value));
                } else {
                    LOGGER.log(Level.WARNING, file + ": unknown catalog setting ignored: " + key);
                }
            } catch (IllegalArgumentException e) {
                // The first bad setting ends the whole file; the message names the file and the
                // key.
                throw new ParsingException(4, file + ": " + key + ": " + e.getMessage(), e);
            } catch (ParsingException e) {
                // Keeps the parser's code and adds the file and key to its title.
                throw new ParsingException(e.getCode(), file + ": " + key + ": " + e.getTitle(), e);
            }
        }
        // A map with no entries is stored as null rather than as an empty map.
        result.localeMap = localeMap.localeMap.isEmpty() ? null : localeMap.getProduct();
        result.localeStrMap = localeStrMap.localeMap.isEmpty() ? null : localeStrMap.getProduct();
        return result;
    }

    /**
     * No file: no rules. A file that is not a rule set gives none either (RuleSetFileParser logs it).
     */
    @NotNull
    private static List<Rule> rules(@NotNull File file) throws IOException {
        // The list is final so the anonymous builder can add to it; the parser's product, the
        // count, is not used.
        final List<Rule> result = CollectionUtil.list();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                RuleSetFileParser.ruleSetFileParser(new CollectionBuilder<Rule, Integer, ParsingException>() {
                    @Override
                    public void add(@NotNull Rule element) {
                        result.add(element);
                    }

                    @Override
                    public void complete() {
                    }

                    @Override
                    @NotNull
                    public Integer getProduct() {
                        return result.size();
                    }
                }).parse(in, file.getPath());
            } finally {
                // Runs in the finally block, so the stream is closed even when parsing throws.
                IOUtils.closeQuietly(in);
            }
        }
        return result;
    }

    @NotNull
    private static List<CatalogRecord> records(@NotNull final SourceSpec source, @NotNull final ObjectTypeEnum type)
        throws ParsingException {
        assert source.path != null;
        // IS records use CatalogRecordBuilder and the IR vignette and material types use
        // IRCatalogRecordBuilder; each builder is given the source path and time stamp.
        Factory<ObjectBuilder<CatalogRecord>> builders = new Factory<ObjectBuilder<CatalogRecord>>() {
            @Override
            @NotNull
            public ObjectBuilder<CatalogRecord> getProduct() {
                return type == ObjectTypeEnum.IS ? new CatalogRecordBuilder(type, source.path, source.timeStamp)
                                                 : new IRCatalogRecordBuilder(type, source.path, source.timeStamp);
            }
        };
        // Rows that fail are dropped through ROW_ERROR_LOGGER, so the list holds only the rows
        // that parsed.
        return ExcelTableFileParser.create(FidCellHandler.factory(builders), ROW_ERROR_LOGGER).parse(source.path);
    }
}
