package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.InMessage;
import com.weldezo.is.ipp.messages.OutMessage;

import org.jetbrains.annotations.NotNull;

/**
 * Sends IPP requests to an image server and returns their replies; an error reply is thrown as an
 * IppAccessException.
 */
public interface IppConnection {

    /**
     * The reply, typed as the caller expects it for its request.
     */
    @NotNull
    <R extends InMessage> R send(@NotNull OutMessage request) throws IppAccessException;

    void dispose();

    /**
     * Marks a point between requests where the connection may be replaced by another.
     */
    void okToChangeConnection();

    boolean isClosed();
}
