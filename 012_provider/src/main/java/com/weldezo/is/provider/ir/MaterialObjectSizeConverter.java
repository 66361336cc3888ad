/*
 * Hands out the shared SizeParser for material texture sizes; it adds no rule beyond what that
 * parser accepts.
 */
package com.weldezo.is.provider.ir;

import com.weldezo.is.util.Size;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.parsers.SizeParser;

import org.jetbrains.annotations.NotNull;

/**
 * The real-world size of a material's texture: "width,height".
 */
public class MaterialObjectSizeConverter {

    @NotNull
    public static Parser<Size> materialObjectSizeParser() {
        return SizeParser.sizeParser();
    }

    private MaterialObjectSizeConverter() {
    }
}
