package com.weldezo.is.agm.server;

import com.weldezo.is.agm.util.FXGUtils;
import com.weldezo.is.sleng.FontSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

/**
 * One call of an AGM server: POSTs a request's document to one of its URLs as a form (UTF-8): fxg
 * (the processed document, else the record's file), embed.ID for each nested FXG document and
 * content story, font for each font file it uses, fmt, pixelType, dpi, bitmapTileSize, jobOption
 * and saveFile where the query gives them, then the call's own parameters (name=value&amp;...).
 */
public class AgmConnection {
    @NotNull
    private final String serverURL;
    @NotNull
    private final String parameters;
    private int responseCode;

    /**
     * @param parameters further form fields, already encoded (name=value&amp;...); blank for none
     */
    public AgmConnection(@NotNull String serverURL, @NotNull String parameters) {
        this.serverURL = serverURL;
        this.parameters = parameters.trim();
    }

    /**
     * @return the answer's body, whatever its status (getResponseCode)
     * @throws AGMServerResponseException when the server cannot be reached or does not answer in time
     */
    @NotNull
    public byte[] getResponseFromAgmSrv(@NotNull AGMRequest request) throws AGMServerResponseException {
        final StringBuilder form = new StringBuilder();
        try {
            final String fxg = request.getFxg();
            add(form, "fxg", fxg != null ? fxg : FXGUtils.readFxg(request.getRecord()));
        } catch (IOException e) {
            throw new AGMServerResponseException("Unable to read FXG document " + request.getRecord().getImagePath(), e);
        }
        final QueryProcessor query = request.getQueryProcessor();
        for (Map.Entry<String, String> embed : query.getEmbeddedFxgs().entrySet()) {
            add(form, "embed." + embed.getKey(), embed.getValue());
        }
        for (FontSpec font : request.getFontsUsed().values()) {
            add(form, "font", font.fontPath);
        }
        add(form, "fmt", query.getFormat());
        add(form, "pixelType", query.getPixelType());
        add(form, "dpi", String.valueOf(query.getImageResolution()));
        add(form, "bitmapTileSize", query.getBitmapTileSize());
        add(form, "jobOption", query.getJobOptionModifier());
        add(form, "saveFile", query.getSaveFile());
        if (!parameters.isEmpty()) {
            form.append('&').append(parameters);
        }
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(serverURL).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(FXGConfig.config.getResponseTimeout());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(form.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            responseCode = connection.getResponseCode();
            final InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                return in == null ? new byte[0] : IOUtils.toByteArray(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } catch (IOException e) {
            throw new AGMServerResponseException("No answer from AGM server " + serverURL, e);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    private static void add(@NotNull StringBuilder form, @NotNull String name, String value) {
        if (value != null && !value.isEmpty()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(FXGUtils.ISURLEncode(name)).append('=').append(FXGUtils.ISURLEncode(value));
        }
    }
}
