package com.weldezo.is.agm.server;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.FontSpec;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An FXG request: the catalog record of its document and its query, and what is sent to the AGM
 * server with it: the document once processed, and the fonts it uses.
 */
public class AGMRequest {

    /**
     * The FXG version of a document (the version attribute of its root); each has its own AGM servers.
     */
    public enum FxgVersion {
        FXG_ONE,
        FXG_TWO
    }

    @NotNull
    private final ObjectRecord record;
    @NotNull
    private final QueryProcessor queryProcessor;
    @NotNull
    private volatile Map<FontId, FontSpec> fontsUsed = Collections.emptyMap();
    @Nullable
    private volatile String fxg;

    public AGMRequest(@NotNull ObjectRecord record, @NotNull QueryProcessor queryProcessor) {
        this.record = record;
        this.queryProcessor = queryProcessor;
    }

    @NotNull
    public ObjectRecord getRecord() {
        return record;
    }

    @NotNull
    public QueryProcessor getQueryProcessor() {
        return queryProcessor;
    }

    @NotNull
    public Map<FontId, FontSpec> getFontsUsed() {
        return fontsUsed;
    }

    public void setFontsUsed(@NotNull Map<FontId, FontSpec> fontsUsed) {
        this.fontsUsed = fontsUsed;
    }

    /**
     * The processed document to send; null until a document is processed, when the record's file is sent.
     */
    @Nullable
    public String getFxg() {
        return fxg;
    }

    public void setFxg(@Nullable String fxg) {
        this.fxg = fxg;
    }
}
