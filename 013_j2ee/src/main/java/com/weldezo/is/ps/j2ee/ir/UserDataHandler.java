/*
 * Finds the user data of the request's vignette record and localizes it. Without label-value
 * pairs, the unformatted text for the locale is answered as plain text. Otherwise the pairs are
 * localized and go through PropsHandler with the server cache on. Both branches take their
 * expiration from the request's time to live.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.util.MimeTypeEnum;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * req=userdata: the user data of the vignette record in the request's locale, its label-value
 * pairs as properties or else its text.
 */
public class UserDataHandler implements RequestHandler {

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws CatalogException {
    final Catalog catalog = request.getCatalog();
    final UserData userData = request.getVignette().getRecord().getUserData();
    final LocaleMap localeMap = catalog.getLocaleStrMap();
    // The request's locale wins. Without one, the catalog's default is used, and without a default
    // as well, the empty string is passed to the lookups.
    String locale = request.getContext().getLocaleId();
    if (locale == null) {
      locale = catalog.getDefaultLocale() == null ? "" : catalog.getDefaultLocale();
    }
    final Response response = userData.props.isEmpty()
                              ? new Response().setData(ResponseData.createResponseMessage(
                                  userData.unformatted.get(localeMap, locale), MimeTypeEnum.TEXT_PLAIN))
                                  .setRequestType(request.getRequestType())
                              : PropsHandler.propsResponse(request, LocalizedText.localize(localeMap, locale, userData.props),
                                                           CacheEnum.ON);
    // The expiration is set after the branch, so the text response and the property response
    // expire alike.
    return response.setExpiration(Response.ttl2Expiration(request.getResponseTimes().getTimeToLive()));
  }
}
