package com.weldezo.is.sleng.ipp.operations;

import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;

import org.jetbrains.annotations.NotNull;

/**
 * One exchange with the image server that gives a result of type R.
 */
public interface SlengOp<R> {

    R execute(@NotNull IppConnection connection) throws IppAccessException;
}
