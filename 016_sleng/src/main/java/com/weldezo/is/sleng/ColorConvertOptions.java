/*
 * Immutable settings for an ICC colour conversion: a rendering intent and two flags. Write and
 * read put them on a stream in one fixed order: the intent's ordinal as an int, then black point
 * compensation, then dither. Equals and hashCode compare all three fields.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Settings of an ICC colour conversion.
 */
public class ColorConvertOptions implements Writable, Serializable {

    @NotNull
    private final RenderIntentEnum renderIntent;
    private final boolean blackPointCompensation;
    private final boolean dither;

    public ColorConvertOptions(@NotNull RenderIntentEnum renderIntent, boolean blackPointCompensation, boolean dither) {
        this.renderIntent = renderIntent;
        this.blackPointCompensation = blackPointCompensation;
        this.dither = dither;
    }

    @NotNull
    public RenderIntentEnum getRenderIntent() {
        return renderIntent;
    }

    public boolean getBlackPointCompensation() {
        return blackPointCompensation;
    }

    public boolean getDither() {
        return dither;
    }

    /**
     * The intent as an int ordinal, then the two flags.
     */
    @NotNull
    public static ColorConvertOptions read(@NotNull DataInputStream input) throws IOException {
        // The intent is restored by its ordinal, so RenderIntentEnum must keep the same constant
        // order for writer and reader. An int outside the range throws
        // ArrayIndexOutOfBoundsException.
        final RenderIntentEnum renderIntent = RenderIntentEnum.values()[input.readInt()];
        final boolean blackPointCompensation = input.readBoolean();
        // Dither is read last, matching the order in write.
        return new ColorConvertOptions(renderIntent, blackPointCompensation, input.readBoolean());
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        output.writeInt(renderIntent.ordinal());
        output.writeBoolean(blackPointCompensation);
        output.writeBoolean(dither);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColorConvertOptions)) {
            return false;
        }
        final ColorConvertOptions that = (ColorConvertOptions) obj;
        return renderIntent == that.renderIntent && blackPointCompensation == that.blackPointCompensation &&
               dither == that.dither;
    }

    @Override
    public int hashCode() {
        // The flags fill the two low values under the intent's hash times 4. Black point
        // compensation adds 2 and dither adds 1, so the four flag combinations of one intent give
        // hash, hash+1, hash+2 and hash+3.
        return renderIntent.hashCode() * 4 + (blackPointCompensation ? 2 : 0) + (dither ? 1 : 0);
    }

    @Override
    public String toString() {
        return renderIntent + "," + blackPointCompensation + "," + dither;
    }
}
