/*
 * Holds an immutable set of watermark values with value equality and a text form for XML binding.
 * The nested adapter maps an instance to and from a string by delegating both ways to
 * DigimarcInfoConverter, revert for writing and convert for reading. The no-argument constructor
 * gives type NONE with every flag false and every number zero.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.provider.DigimarcInfoConverter;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * What a Digimarc watermark carries: its type, usage flags, the image or transaction id and the
 * two copyright values.
 */
@XmlJavaTypeAdapter(type = String.class, value = DigimarcInfo.Adapter.class)
public class DigimarcInfo implements Serializable {

    /**
     * Never null; equals compares it by identity, as with any enum.
     */
    @NotNull
    public final DigimarcWatermarkType watermarkType;
    public final boolean adultContentFlag;
    public final boolean restrictedFlag;
    public final boolean copyProtectedFlag;
    public final int imageId;
    public final int transactionId;
    public final int copyright1;
    public final int copyright2;

    /**
     * No watermark.
     */
    public DigimarcInfo() {
        this(DigimarcWatermarkType.NONE, false, false, false, 0, 0, 0, 0);
    }

    public DigimarcInfo(@NotNull DigimarcWatermarkType watermarkType, boolean adultContentFlag, boolean restrictedFlag,
                        boolean copyProtectedFlag, int imageId, int transactionId, int copyright1, int copyright2) {
        this.watermarkType = watermarkType;
        this.adultContentFlag = adultContentFlag;
        this.restrictedFlag = restrictedFlag;
        this.copyProtectedFlag = copyProtectedFlag;
        this.imageId = imageId;
        this.transactionId = transactionId;
        this.copyright1 = copyright1;
        this.copyright2 = copyright2;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DigimarcInfo)) {
            return false;
        }
        final DigimarcInfo that = (DigimarcInfo) obj;
        // All eight fields take part; a null obj fails instanceof and gives false.
        return watermarkType == that.watermarkType && adultContentFlag == that.adultContentFlag &&
               restrictedFlag == that.restrictedFlag && copyProtectedFlag == that.copyProtectedFlag &&
               imageId == that.imageId && transactionId == that.transactionId && copyright1 == that.copyright1 &&
               copyright2 == that.copyright2;
    }

    @Override
    public int hashCode() {
        return ((watermarkType.hashCode() * 31 + imageId) * 31 + transactionId) * 31 + copyright1 * 7 + copyright2;
    }

    @Override
    public String toString() {
        return watermarkType + ",adult=" + adultContentFlag + ",restricted=" + restrictedFlag + ",copyProtected=" +
               copyProtectedFlag + "," + imageId + "," + transactionId + "," + copyright1 + "," + copyright2;
    }

    /**
     * The wire form: the text DigimarcInfoConverter reads and writes.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, DigimarcInfo> {
        /**
         * Hands the wire and value classes to the base adapter.
         */
        public Adapter() {
            super(String.class, DigimarcInfo.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull DigimarcInfo v) {
            return DigimarcInfoConverter.digimarcInfoConverter().revert(v);
        }

        @Override
        @NotNull
        protected DigimarcInfo doUnmarshal(@NotNull String v) {
            return DigimarcInfoConverter.digimarcInfoConverter().convert(v);
        }
    }
}
