package com.weldezo.is.sleng;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colour model of an image and the ICC profile it carries, if any.
 */
public class ColorProfileInfo {

    @NotNull
    private final ColorSpaceEnum colorSpace;
    @Nullable
    private final String filePath;

    /**
     * No profile: the plain colour model.
     */
    public ColorProfileInfo(@NotNull ColorSpaceEnum colorSpace) {
        this(colorSpace, null);
    }

    public ColorProfileInfo(@NotNull ColorSpaceEnum colorSpace, @Nullable String filePath) {
        this.colorSpace = colorSpace;
        this.filePath = filePath;
    }

    @NotNull
    public ColorSpaceEnum getColorSpace() {
        return colorSpace;
    }

    @Nullable
    public String getFilePath() {
        return filePath;
    }

    public boolean isDefined() {
        return filePath != null;
    }

    /**
     * Same colour model and the same profile, or both without one.
     */
    public boolean matches(@NotNull ColorProfileInfo other) {
        return colorSpace == other.colorSpace &&
               (filePath == null ? other.filePath == null : filePath.equals(other.filePath));
    }

    @Override
    public String toString() {
        return filePath == null ? colorSpace.toString() : colorSpace + ":" + filePath;
    }
}
