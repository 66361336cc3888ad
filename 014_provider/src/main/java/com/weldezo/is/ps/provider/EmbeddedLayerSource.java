package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.LayerSourceEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A layer source embedded in the request: an is{...}, ir{...}, svg{...} or fxg{...} request (the
 * value is the path and query between the braces) or a URL (the value keeps its braces).
 */
public class EmbeddedLayerSource extends LayerSource {

    public EmbeddedLayerSource(@NotNull String value, @NotNull LayerSourceEnum type) {
        super(value, type);
    }

    @Override
    public String toString() {
        return getType() == LayerSourceEnum.URL ? getValue() : getType().name().toLowerCase() + '{' + getValue() + '}';
    }
}
