/*
 * Holds a start and end fraction and a flow orientation. read and write use the same order: two
 * doubles, then the orientation's ordinal as an int. pathAttrSpec() returns one shared instance
 * covering 0.0 to 1.0 in the NORMAL direction.
 */
package com.weldezo.is.sleng;

import com.weldezo.is.util.Writable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The part of a text path that text runs along, as fractions of its length, and the direction.
 */
public class PathAttrSpec implements Writable, Serializable {

    /**
     * One instance serves every pathAttrSpec() call. Its fields are final, so it cannot change.
     */
    private static final PathAttrSpec WHOLE_PATH = new PathAttrSpec(0.0, 1.0, TextPathFlowOrientationEnum.NORMAL);

    public final double startRange;
    public final double endRange;
    @NotNull
    public final TextPathFlowOrientationEnum flowOrientation;

    /**
     * The whole path, in its own direction.
     */
    @NotNull
    public static PathAttrSpec pathAttrSpec() {
        return WHOLE_PATH;
    }

    @NotNull
    public static PathAttrSpec read(@NotNull DataInputStream input) throws IOException {
        final double startRange = input.readDouble();
        final double endRange = input.readDouble();
        // The stored int indexes values(). An out-of-range value throws
        // ArrayIndexOutOfBoundsException, and reordering the enum's constants changes the meaning
        // of stored data.
        return new PathAttrSpec(startRange, endRange, TextPathFlowOrientationEnum.values()[input.readInt()]);
    }

    @Override
    public void write(@NotNull DataOutputStream output) throws IOException {
        output.writeDouble(startRange);
        output.writeDouble(endRange);
        output.writeInt(flowOrientation.ordinal());
    }

    @Override
    public String toString() {
        // For example, the whole-path spec prints as 0.0,1.0,NORMAL.
        return startRange + "," + endRange + "," + flowOrientation;
    }

    private PathAttrSpec(double startRange, double endRange, @NotNull TextPathFlowOrientationEnum flowOrientation) {
        this.startRange = startRange;
        this.endRange = endRange;
        this.flowOrientation = flowOrientation;
    }
}
