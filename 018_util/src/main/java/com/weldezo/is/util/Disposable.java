/*
 * Types that can be told to release what they hold through one no-argument method.
 */
package com.weldezo.is.util;

public interface Disposable {

    void dispose();
}
