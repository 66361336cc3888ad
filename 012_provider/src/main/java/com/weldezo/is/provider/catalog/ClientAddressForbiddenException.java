package com.weldezo.is.provider.catalog;

import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.Nullable;

/**
 * The client's address does not pass the address filter of the catalog or of the rule set.
 */
public class ClientAddressForbiddenException extends ApplicationException {

    public ClientAddressForbiddenException(@Nullable String remoteAddr, @Nullable Throwable cause) {
        super(0, remoteAddr, cause);
    }

    @Override
    protected String getMessage(int code) {
        return "Client address forbidden";
    }
}
