package com.weldezo.is.provider.catalog;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * A catalog or one of its records could not be looked up or read.
 */
public class CatalogException extends ApplicationException {

    public CatalogException(@Nullable String msg, @Nullable Throwable cause) {
        super(0, msg, cause);
    }

    @Override
    protected String getMessage(int code) {
        return "Catalog error";
    }
}
