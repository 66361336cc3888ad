package com.weldezo.is.provider;

import com.weldezo.is.ps.provider.RequestSlengAdapter;
import com.weldezo.is.sleng.ImageAccessException;

import org.jetbrains.annotations.NotNull;

/**
 * Where a layer's image comes from: a catalog file, a URL or a nested request. It emits the code
 * that opens it.
 */
public interface ImageSource {

  void injectSleng(@NotNull RequestSlengAdapter sleng) throws ImageAccessException;
}
