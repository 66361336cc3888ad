/*
 * Turns the property map a subclass builds for a request into a text response. The map, the
 * response type the request asks for, and its id and handler attributes go to the text generator.
 * The resulting UTF-8 bytes become the response data, typed with the format's MIME type.
 * Subclasses supply the map and may turn client caching off before answering.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Answers a request with properties, in the text format the request asks for (req=type,format;
 * JAVASCRIPT with id= and handler=).
 */
public abstract class PropertiesHandler implements RequestHandler {
    private boolean useClientCache = true;

    /**
     * Called once per getResponse, before anything is generated; an exception thrown here ends the
     * request with no response built.
     */
    protected abstract Map<String, Object> getProperties(Request request) throws ApplicationException;

    /**
     * Whether clients may cache the answer.
     */
    protected void useClientCache(boolean useClientCache) {
        this.useClientCache = useClientCache;
    }

    @NotNull
    @Override
    public Response getResponse(@NotNull Request request, @NotNull ProcessingStatus status) throws ApplicationException {
        final Map<String, Object> props = getProperties(request);
        final ModifierSet attr = request.getGlobalAttributes();
        final TextResponseTypeEnum format = request.getResponseType();
        // Missing id or handler attributes are passed to the generator as empty strings.
        final byte[] data = TextResponseGenerator.generate(props, format, attr.get(ModifierEnum.ID, ""),
                                                           attr.get(ModifierEnum.HANDLER, ""));
        // The cache flag read here is whatever useClientCache last set, or true if it was never
        // called.
        return new Response()
                .setData(ResponseData.createResponseData(data, TextEncodingTypeEnum.UTF_8, format.getMimeType()))
                .setClientCacheUse(useClientCache ? CacheEnum.ON : CacheEnum.OFF)
                .setRequestType(request.getType());
    }
}
