package com.weldezo.is.ps.provider;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * A request for a record the catalog does not hold (or does not allow); failingRecordId names it.
 */
public class CatalogRecordException extends ApplicationException {

    public static final int INVALID_CATALOG_RECORD = 1;

    @Nullable
    public final String failingRecordId;

    public CatalogRecordException(int code, @Nullable String msg, @Nullable String failingRecordId,
                                  @Nullable Throwable cause) {
        super(code, msg, cause);
        this.failingRecordId = failingRecordId;
    }

    @Override
    protected String getMessage(int code) {
        return code == INVALID_CATALOG_RECORD ? "Invalid catalog record" : "Catalog record error " + code;
    }
}
