package com.weldezo.is.ps.provider.defs;

import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ProfileTypeEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A color= or bgColor= value: the colour and whether it is given in the output space or in the
 * input (source) profile of its colour model (a trailing "S").
 */
public final class IZColor implements Serializable {
    @NotNull
    private final Color color;
    @NotNull
    private final ProfileTypeEnum profileType;

    public IZColor(@NotNull Color color, @NotNull ProfileTypeEnum profileType) {
        this.color = color;
        this.profileType = profileType;
    }

    @NotNull
    public Color getColor() {
        return color;
    }

    @NotNull
    public ProfileTypeEnum getProfileType() {
        return profileType;
    }

    @Override
    public String toString() {
        return color.toHexString() + (profileType == ProfileTypeEnum.INPUT ? "S" : "");
    }
}
