/*
 * Supplies a non-null product of type T through getProduct.
 */
package com.weldezo.is.util;

import org.jetbrains.annotations.NotNull;

public interface Factory<T> {

    @NotNull
    T getProduct();
}
