package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ImageSource;
import com.weldezo.is.sleng.ImageAccessException;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * An image the image server fetches from a URL. The braces that delimit a URL source ("{...}", also
 * after a prepended catalog root URL) are not part of the URL.
 */
public class UrlImageSource implements ImageSource {
    @NotNull
    private final URL url;
    private final boolean validate;

    public UrlImageSource(@NotNull String url, boolean validate) throws MalformedURLException {
        this.url = new URL(url.replace("{", "").replace("}", ""));
        this.validate = validate;
    }

    @Override
    public void injectSleng(@NotNull RequestSlengAdapter sleng) throws ImageAccessException {
        sleng.openURL(url, validate);
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
