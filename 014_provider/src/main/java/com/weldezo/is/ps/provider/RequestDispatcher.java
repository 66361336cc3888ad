/*
 * Routes each built request to the handler registered for its type in one enum-keyed map, and
 * answers two types itself. The constructor puts one shared image request handler under the five
 * image types, then adds the given handlers. Those handlers replace the image handler for any type
 * both name. getResponse looks the type up first, so a registered handler wins over the built-in
 * validate and message answers.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.util.CacheAgent;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.IOUtil;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.error.ApplicationException;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Hands a built request to the handler of its request type: the image types to the image request
 * handler it makes, the other types to the handlers it is given. A validate request, built and
 * checked already, is answered with the server's OK report, a message request with its message.
 */
class RequestDispatcher {
    /**
     * Filled only in the constructor; getResponse only reads it.
     */
    @NotNull
    private final Map<RequestTypeEnum, RequestHandler> handlers = new EnumMap<RequestTypeEnum, RequestHandler>(RequestTypeEnum.class);

    RequestDispatcher(@NotNull Cache cache, @NotNull ImageServer imageServer, @NotNull FXGServer fxgServer,
                      @NotNull ResponseStatistics statistics, boolean extendedCommandSet,
                      @NotNull Map<RequestTypeEnum, RequestHandler> handlers, @NotNull CacheAgent cacheAgent) {
        final RequestHandler imageHandler = new ImageRequestHandler(imageServer, fxgServer, cacheAgent);
        for (RequestTypeEnum type : new RequestTypeEnum[]{RequestTypeEnum.IMG, RequestTypeEnum.TMB, RequestTypeEnum.TILE,
                                                          RequestTypeEnum.MASK, RequestTypeEnum.LOAD_CACHE}) {
            this.handlers.put(type, imageHandler);
        }
        this.handlers.putAll(handlers);
    }

    @NotNull
    Response getResponse(@NotNull Request request, @NotNull ProcessingStatus status) throws ApplicationException {
        final RequestTypeEnum type = request.getType();
        // EnumMap.get returns null for a type with no entry, which falls through to the built-in
        // cases below.
        final RequestHandler handler = handlers.get(type);
        if (handler != null) {
            return handler.getResponse(request, status);
        }
        final ResponseData data;
        if (type == RequestTypeEnum.VALIDATE) {
            // The plain-text body is built from a fixed OK marker and '#' followed by the current
            // date as text, so each answer differs by its time.
            data = ResponseData.createResponseData(IOUtil.toByteArray("#S7Z OK", '#' + new Date().toString()), MimeTypeEnum.TEXT_PLAIN);
        } else if (type == RequestTypeEnum.MESSAGE) {
            // The message attribute, empty when absent, is encoded in the response encoding the
            // request names.
            data = ResponseData.createResponseMessage(request.getGlobalAttributes().get(ModifierEnum.MESSAGE, ""),
                                                      request.getResponseEncoding(), MimeTypeEnum.TEXT_PLAIN);
        } else {
            // Any other type without a handler is refused as an invalid request, carrying the type
            // in the message.
            throw new IZoomException(IZoomException.INVALID_REQUEST, "Unsupported request type: " + type, null);
        }
        // Only the data and request type are set on these built-in answers.
        return new Response().setData(data).setRequestType(type);
    }
}
