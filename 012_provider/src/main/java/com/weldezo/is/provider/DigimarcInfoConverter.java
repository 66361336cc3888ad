/*
 * Parses and prints Digimarc info as comma-separated text. convert splits on commas and keeps
 * empty items. It reads the first item as a DigimarcWatermarkType name in any case, then up to
 * seven integers: three flags followed by four numbers. revert writes the same order with each
 * flag as 1 or 0.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.DigimarcWatermarkType;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.text.ParsingException;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * A record's Digimarc info as text: "watermarkType,adult,restricted,copyProtected,imageId,
 * transactionId,copyright1,copyright2", the type a DigimarcWatermarkType name, the flags 0 or 1;
 * missing trailing items are 0.
 */
public class DigimarcInfoConverter extends Converter<String, DigimarcInfo> {

    private static final DigimarcInfoConverter INSTANCE = new DigimarcInfoConverter();

    @NotNull
    public static Converter<String, DigimarcInfo> digimarcInfoConverter() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public DigimarcInfo convert(@NotNull String src) throws ConversionException {
        // The -1 limit keeps trailing empty items, which count as 0 like missing ones. For
        // "…,1,,0" the adult flag is true and the restricted flag is false.
        String[] items = src.split(",", -1);
        try {
            DigimarcWatermarkType type = DigimarcWatermarkType.valueOf(items[0].trim().toUpperCase());
            int[] values = new int[7];
            // i runs from 1 to at most 7 and fills values[0] to values[6]. Items after the eighth
            // are ignored.
            for (int i = 1; i < items.length && i <= values.length; i++) {
                String item = items[i].trim();
                values[i - 1] = item.isEmpty() ? 0 : Integer.parseInt(item);
            }
            // Any nonzero flag value, not just 1, becomes true.
            return new DigimarcInfo(type, values[0] != 0, values[1] != 0, values[2] != 0, values[3], values[4], values[5],
                                    values[6]);
        } catch (IllegalArgumentException e) {
            throw new ConversionException(new ParsingException(4, "Invalid Digimarc info: " + src, e));
        }
    }

    @Override
    @NotNull
    public String revert(@NotNull DigimarcInfo src) {
        return src.watermarkType + "," + (src.adultContentFlag ? 1 : 0) + ',' + (src.restrictedFlag ? 1 : 0) + ','
               + (src.copyProtectedFlag ? 1 : 0) + ',' + src.imageId + ',' + src.transactionId + ',' + src.copyright1 + ','
               + src.copyright2;
    }

    private DigimarcInfoConverter() {
        super(String.class, DigimarcInfo.class);
    }
}
