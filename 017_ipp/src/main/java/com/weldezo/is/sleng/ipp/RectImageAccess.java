package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppRect;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.PerspectiveQuad;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.GeometryUtil;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.SizeInt;

import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.NotNull;

/**
 * The image access of a RectLayer: only the rectangle the image would cover, changed by each
 * geometry op as the image server changes a view's size, without pixels.
 */
public class RectImageAccess implements ImageAccess {

    @NotNull
    private RectInt rect;

    RectImageAccess(@NotNull RectInt rect) {
        this.rect = rect;
    }

    @NotNull
    public RectInt getRect() {
        return rect;
    }

    @NotNull
    public RectImageAccess copy() {
        return new RectImageAccess(rect);
    }

    /**
     * The crop rectangle is relative to the current origin.
     */
    public void applyCrop(@NotNull IppRect crop) {
        rect = RectInt.rectInt(rect.x + crop.x(), rect.y + crop.y(), crop.width(), crop.height());
    }

    public void moveTo(int x, int y) {
        rect = rect.relocate(x, y);
    }

    /**
     * A negative factor flips the axis and keeps the size; a size is at least one pixel.
     */
    public void applyScale(double xFactor, double yFactor) {
        rect = rect.resize(Math.max(1, ConversionUtil.roundToInt(Math.abs(rect.width * xFactor))),
                           Math.max(1, ConversionUtil.roundToInt(Math.abs(rect.height * yFactor))));
    }

    /**
     * The angle is in degrees; the size becomes that of the rotated rectangle's bounds.
     */
    public void applyRotate(double angle) {
        applyTransform(AffineTransform.getRotateInstance(Math.toRadians(angle)));
    }

    public void applyAffine(double a, double b, double c, double d, double tx, double ty) {
        applyTransform(new AffineTransform(a, b, c, d, tx, ty));
    }

    /**
     * The size becomes that of the quad's bounds.
     */
    public void applyPerspective(@NotNull PerspectiveQuad quad) {
        setBounds(Rect.rect(quad.getPoints()));
    }

    private void applyTransform(@NotNull AffineTransform transform) {
        setBounds(Rect.rect(GeometryUtil.transform(transform, Rect.rect(rect).vertices())));
    }

    private void setBounds(@NotNull Rect bounds) {
        rect = rect.resize(ConversionUtil.roundToInt(bounds.width), ConversionUtil.roundToInt(bounds.height));
    }

    @NotNull
    public SizeInt getSize() {
        return rect.size();
    }

    /**
     * There are no pixels to encode.
     */
    @NotNull
    public byte[] getRaw() {
        throw new UnsupportedOperationException("A RectLayer has no pixels");
    }

    @NotNull
    public byte[] getRaw(@NotNull RectInt rect, double scale) {
        throw new UnsupportedOperationException("A RectLayer has no pixels");
    }

    public void dispose() {
    }

    @Override
    public String toString() {
        return "RectImageAccess" + rect;
    }
}
