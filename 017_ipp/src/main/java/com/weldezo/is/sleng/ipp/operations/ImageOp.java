package com.weldezo.is.sleng.ipp.operations;

/**
 * An operation on one view, which gives the view's new state. The view is set just before the op
 * is applied, so an op can be built before the view it acts on is known.
 */
public interface ImageOp<T extends ImageOp<T>> extends SlengOp<ImageState> {

    T setViewId(int viewId);
}
