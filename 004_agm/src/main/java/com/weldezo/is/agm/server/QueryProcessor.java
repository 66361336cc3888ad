package com.weldezo.is.agm.server;

import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.util.Size;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The query of an FXG request, its $macro$ references expanded from the catalog's macros. Names are
 * matched in any case. req=TYPE[,FORMAT] selects what is asked: no type renders the document
 * (fmt=pdf, swf or a raster format), merge, validate, paginate, validatepagination, savetofile
 * (renders into the catalog's save path, name=), fvctx (the document's context), exists,
 * catalogprops and the batch job types (batchjobsubmit with jobData=, batchjobbriefstatus,
 * batchjobdetailedstatus, batchjobinternalstatus, batchjobdelete, batchjobgetoutput and
 * batchjobinternalobjectretreive with jobID=). getPoolInfo, getISDownloads and clearBlocks ask for
 * the AGM server pool, the raw bitmap downloads and their clean-up. The other names: fmt=FORMAT[,PIXELTYPE],
 * wid=, hei=, printRes= (dpi), cache=on|off, debug=, id=, handler=, joboption= and the content
 * stories of pagination (contentStory.ID=FXG).
 */
public class QueryProcessor {

    public enum AGMServerRequestType {
        Merge,
        MergeAndSave,
        HealthStatus,
        Validate,
        RenderAsPDF,
        RenderAsSWF,
        RenderAsRaster,
        RenderAndSave,
        Paginate,
        PaginateAsPDF,
        PaginateAsSWF,
        PaginateAsRaster,
        ValidatePagination,
        RenderStatus
    }

    private static final String[] REQUEST_TYPES = {"", "merge", "validate", "paginate", "validatepagination", "savetofile",
        "fvctx", "exists", "catalogprops", "batchjobsubmit", "batchjobbriefstatus", "batchjobdetailedstatus",
        "batchjobinternalstatus", "batchjobdelete", "batchjobgetoutput", "batchjobinternalobjectretreive"};

    /**
     * The query's values by lower-case name.
     */
    @NotNull
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    @NotNull
    private final String requestType;
    @NotNull
    private final String requestFormat;
    @Nullable
    private final Size defaultPix;
    @Nullable
    private final Size maxPix;
    @NotNull
    private final String name;
    private final long printResolution;
    @Nullable
    private final String savePath;
    @NotNull
    private final String bitmapTileSize;
    private final boolean useRawFiles;
    @Nullable
    private String jobOptionModifier;
    /**
     * The nested FXG documents and content stories sent with the document, by their embed id.
     */
    @NotNull
    private final Map<String, String> embeddedFxgs = new ConcurrentHashMap<String, String>();
    /**
     * The query's content stories by embed id ("contentStory.ID", the id in its own case).
     */
    @NotNull
    private final Map<String, String> contentStories = new LinkedHashMap<String, String>();

    public QueryProcessor(@NotNull String query, @Nullable Size defaultPix, @NotNull String name, @Nullable Size maxPix,
                          long printResolution, @NotNull Map<String, ModifierList<PSModifierEnum>> macros,
                          @Nullable String savePath, @NotNull String catalogPath, @NotNull String bitmapTileSize,
                          boolean useRawFiles) {
        this.defaultPix = defaultPix;
        this.maxPix = maxPix;
        this.name = name;
        this.printResolution = printResolution;
        this.savePath = savePath;
        this.bitmapTileSize = bitmapTileSize;
        this.useRawFiles = useRawFiles;
        for (String pair : expandMacros(query, macros).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (key.toLowerCase().startsWith("contentstory.")) {
                contentStories.put("contentStory." + key.substring(13), value);
            } else {
                params.put(key.toLowerCase(), value);
            }
        }
        final String[] req = get("req", "").trim().split("\\s*,\\s*");
        requestType = req[0].toLowerCase();
        requestFormat = req.length > 1 ? req[1] : "";
        jobOptionModifier = params.get("joboption");
    }

    @NotNull
    private static String expandMacros(@NotNull String query, @NotNull Map<String, ModifierList<PSModifierEnum>> macros) {
        for (Map.Entry<String, ModifierList<PSModifierEnum>> macro : macros.entrySet()) {
            query = query.replace('$' + macro.getKey() + '$', macro.getValue().toString());
        }
        return query;
    }

    @NotNull
    private static String decode(@NotNull String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @NotNull
    private String get(@NotNull String key, @NotNull String defaultValue) {
        final String value = params.get(key);
        return value == null ? defaultValue : value;
    }

    private int getInt(@NotNull String key) {
        try {
            return Integer.parseInt(get(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isType(@NotNull String type) {
        return requestType.equals(type);
    }

    public boolean IsPoolStatsRequest() {
        return params.containsKey("getpoolinfo");
    }

    public boolean IsActiveISDownloads() {
        return params.containsKey("getisdownloads");
    }

    public boolean IsClearBlockedDownloads() {
        return params.containsKey("clearblocks");
    }

    /**
     * No names but debug=.
     */
    public boolean IsEmptyQuery() {
        return params.isEmpty() || (params.size() == 1 && params.containsKey("debug"));
    }

    public boolean IsCatalogPropsRequest() {
        return isType("catalogprops");
    }

    public boolean IsMergeRequest() {
        return isType("merge");
    }

    public boolean IsBatchJobSubmitRequest() {
        return isType("batchjobsubmit");
    }

    public boolean IsBatchJobDetailedStatusRequest() {
        return isType("batchjobdetailedstatus");
    }

    public boolean IsBatchJobBriefStatusRequest() {
        return isType("batchjobbriefstatus");
    }

    public boolean IsBatchJobInternalStatusRequest() {
        return isType("batchjobinternalstatus");
    }

    public boolean IsBatchJobDeleteRequest() {
        return isType("batchjobdelete");
    }

    public boolean IsBatchJobGetOutputRequest() {
        return isType("batchjobgetoutput");
    }

    public boolean IsBatchJobInternalObjectRetreiveRequest() {
        return isType("batchjobinternalobjectretreive");
    }

    /**
     * An unknown req= type, or a format that is not a text format.
     */
    public boolean IsRequestTypeModifierInValid() {
        for (String type : REQUEST_TYPES) {
            if (isType(type)) {
                return !requestFormat.isEmpty() && getRequestFormat() == null;
            }
        }
        return true;
    }

    public boolean IsAssetExistsRequest() {
        return isType("exists");
    }

    public boolean IsContextRequest() {
        return isType("fvctx");
    }

    public boolean IsSaveToFile() {
        return isType("savetofile");
    }

    public boolean UseRawFilesForBitmaps() {
        return useRawFiles;
    }

    /**
     * A handler= that can name a JavaScript function (letters, digits, '_', '$' and '.').
     */
    public boolean isHandlerValid() {
        return getHandler().matches("[A-Za-z0-9_$.]*");
    }

    @Nullable
    public String GetJobData() {
        return params.get("jobdata");
    }

    @Nullable
    public String GetJobID() {
        return params.get("jobid");
    }

    @Nullable
    public String getJobOptionModifier() {
        return jobOptionModifier;
    }

    public void setJobOptionModifier(@Nullable String jobOptionModifier) {
        this.jobOptionModifier = jobOptionModifier;
    }

    @NotNull
    public AGMServerRequestType getAgmServerRequestType() {
        final String format = getFormat();
        if (isType("merge")) {
            return AGMServerRequestType.Merge;
        } else if (isType("validate")) {
            return AGMServerRequestType.Validate;
        } else if (isType("validatepagination")) {
            return AGMServerRequestType.ValidatePagination;
        } else if (isType("savetofile")) {
            return AGMServerRequestType.RenderAndSave;
        } else if (isType("paginate")) {
            return format.equals("pdf") ? AGMServerRequestType.PaginateAsPDF : format.equals("swf")
                   ? AGMServerRequestType.PaginateAsSWF : format.isEmpty() || format.equals("fxg")
                   ? AGMServerRequestType.Paginate : AGMServerRequestType.PaginateAsRaster;
        }
        return format.equals("pdf") ? AGMServerRequestType.RenderAsPDF : format.equals("swf")
               ? AGMServerRequestType.RenderAsSWF : AGMServerRequestType.RenderAsRaster;
    }

    @NotNull
    public AgmDebugType getDebugType() {
        try {
            return AgmDebugType.valueOf(get("debug", "NONE").trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return AgmDebugType.NONE;
        }
    }

    /**
     * The text format of req= (exists,json); TEXT when none is given, null for an unknown one.
     */
    @Nullable
    public TextResponseTypeEnum getRequestFormat() {
        if (requestFormat.isEmpty()) {
            return TextResponseTypeEnum.TEXT;
        }
        for (TextResponseTypeEnum format : TextResponseTypeEnum.values()) {
            if (format.name().equalsIgnoreCase(requestFormat)) {
                return format;
            }
        }
        return null;
    }

    @NotNull
    public String getHandler() {
        return get("handler", "");
    }

    @NotNull
    public String getID() {
        return get("id", "");
    }

    public boolean getCacheOnClient() {
        return !get("cache", "on").trim().toLowerCase().startsWith("off");
    }

    /**
     * The output format of fmt=, lower case; "" when none is given.
     */
    @NotNull
    public String getFormat() {
        return get("fmt", "").split(",")[0].trim().toLowerCase();
    }

    /**
     * The pixel type of fmt= (rgb, gray, cmyk); rgb when none is given.
     */
    @NotNull
    public String getPixelType() {
        final String[] fmt = get("fmt", "").split(",");
        return fmt.length > 1 ? fmt[1].trim().toLowerCase() : "rgb";
    }

    /**
     * The dpi of printRes=, else of the record; 72 when neither gives one.
     */
    public long getImageResolution() {
        final int dpi = getInt("printres");
        return dpi > 0 ? dpi : printResolution > 0 ? printResolution : 72;
    }

    /**
     * The size asked for, in pixels; 0 where wid= or hei= is not given.
     */
    public int getWidth() {
        return getInt("wid");
    }

    public int getHeight() {
        return getInt("hei");
    }

    @Nullable
    public Size getDefaultPix() {
        return defaultPix;
    }

    @Nullable
    public Size getMaxPix() {
        return maxPix;
    }

    /**
     * The record's name.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Where savetofile saves: name= under the catalog's save path; null without either, or when name=
     * holds a parent-directory segment.
     */
    @Nullable
    public String getSaveFile() {
        final String file = params.get("name");
        if (file != null && Arrays.asList(file.split("[/\\\\]")).contains("..")) {
            return null;
        }
        return savePath == null || savePath.isEmpty() || file == null ? null : savePath + '/' + file;
    }

    @NotNull
    public String getBitmapTileSize() {
        return bitmapTileSize;
    }

    /**
     * A content story of pagination: one added by a document, else the query's; "" when neither has it.
     */
    @NotNull
    public String getContentFxg(@NotNull String id) {
        final String added = embeddedFxgs.get(id);
        final String story = contentStories.get(id);
        return added != null ? added : story != null ? story : "";
    }

    public void addContentFXG(@NotNull String id, @NotNull String fxg) {
        embeddedFxgs.put(id, fxg);
    }

    public void addNestedFXG(@NotNull String id, @NotNull String fxg) {
        embeddedFxgs.put(id, fxg);
    }

    /**
     * The nested FXG documents and content stories to send with the document: the query's content
     * stories and those the documents added, by embed id.
     */
    @NotNull
    public Map<String, String> getEmbeddedFxgs() {
        final Map<String, String> result = new LinkedHashMap<String, String>(contentStories);
        result.putAll(embeddedFxgs);
        return Collections.unmodifiableMap(result);
    }
}
