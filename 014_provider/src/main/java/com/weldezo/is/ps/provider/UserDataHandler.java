/*
 * Turns a request's user data into a response body as XML, JSON, JavaScript or another text type.
 * getResponse reads the encoding, response type, locale map, locale and the optional id and
 * handler modifiers from the request. It sets an expiration computed from the request and image
 * server, turns client caching on, and then passes the formatting to formatUserData. User data is
 * either a set of key/value props, localized through the locale map, or a single unformatted
 * localized text that is used only when props is empty. The public static helpers createXmlElement
 * and getJsonAttributes build the same content as an element or an attribute map, leaving out a
 * given label key.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.provider.ProcessingStatus;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.provider.TextResponseGenerator;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UserDataHandler implements RequestHandler {

    /**
     * Serves as the XML root element name and as the map key for unformatted text in text outputs.
     */
    private static final String USER_DATA_NAME = "userdata";
    private final ImageServer imageServer;

    UserDataHandler(ImageServer imageServer) {
        // Checked only when assertions are enabled; otherwise a null server fails later, in the
        // expiration calculation.
        assert imageServer != null;

        this.imageServer = imageServer;
    }

    @Override
    @NotNull
    public Response getResponse(@NotNull final Request parsedRequest,
                                @NotNull final ProcessingStatus status) throws IZoomException {

        final ModifierSet attr = parsedRequest.getGlobalAttributes();
        final UserData userData = parsedRequest.getUserData();
        final TextEncodingTypeEnum encoding = parsedRequest.getResponseEncoding();
        final TextResponseTypeEnum responseType = parsedRequest.getResponseType();
        final LocaleMap localeMap = parsedRequest.getCatalogValue(ModifierEnum.I_LOCALE_STR_MAP);
        final String locale = parsedRequest.getGlobalAttributes().getOrDie(ModifierEnum.LOCALE);

        // ID and HANDLER default to empty strings when absent, which meets the non-null parameters
        // of formatUserData.
        final String jsonId = attr.get(ModifierEnum.ID, "");
        final String jsonHandler = attr.get(ModifierEnum.HANDLER, "");

        final Response response = new Response()
                .setExpiration(Util.computeExpiration(parsedRequest, imageServer))
                .setClientCacheUse(CacheEnum.ON)
                .setRequestType(parsedRequest.getType());

        final ResponseData data = formatUserData(userData, encoding, responseType, localeMap, locale, jsonId, jsonHandler);
        response.setData(data);
        return response;
    }

    public static ResponseData formatUserData(@NotNull final UserData userData,
                                              @NotNull final TextEncodingTypeEnum encoding,
                                              @NotNull final TextResponseTypeEnum responseType,
                                              @NotNull final LocaleMap localeMap,
                                              @NotNull final String locale,
                                              @NotNull final String jsonId,
                                              @NotNull final String jsonHandler) throws IZoomException {
        // XML and plain text without props are sent as a response message built from a string,
        // while the JSON and JavaScript paths and plain text with props send the bytes made by
        // toText.
        switch (responseType) {
            case XML:
                return ResponseData.createResponseMessage(toXml(localeMap, locale, userData, encoding),
                        encoding, responseType.getMimeType());
            case JSON:
            case JAVASCRIPT:
                return ResponseData.createResponseData(toText(localeMap, locale, userData, responseType, jsonId, jsonHandler),
                        encoding, responseType.getMimeType());
            default:
                // For example, empty props with the localized text "Hello" returns "Hello" as it
                // is, while props {a=1} are formatted as a map by the text generator.
                if (userData.props.isEmpty()) {
                    return ResponseData.createResponseMessage(userData.unformatted.get(localeMap, locale),
                            encoding, responseType.getMimeType());
                } else {
                    return ResponseData.createResponseData(toText(localeMap, locale, userData, responseType, jsonId, jsonHandler),
                            encoding, responseType.getMimeType());
                }
        }
    }

    public static Element createXmlElement(@NotNull final Document doc,
                                           @NotNull final LocaleMap localeMap,
                                           @NotNull final String locale,
                                           @NotNull final UserData userData,
                                           @NotNull final String labelKey) throws IZoomException {
        final Element root = XMLUtil.createElement(doc, USER_DATA_NAME);

        // When props are present, each localized entry becomes an attribute of the root element;
        // otherwise the unformatted text is placed in a CDATA section.
        if (!userData.props.isEmpty()) {
            Map<String, String> map = LocalizedText.localize(localeMap, locale, userData.props);

            for (final Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    // The entry named by labelKey is skipped; toXml passes "", so there only an
                    // entry with an empty key is skipped.
                    if (!entry.getKey().equals(labelKey))
                    {
                        // This exception is not a DOMException, so the catch below does not wrap
                        // it, and it propagates with its own message.
                        if (entry.getKey().contains(":"))
                            throw new IZoomException(
                                    IZoomException.XML_ATTRIBUTE_ERROR,
                                    "Colon character is not allowed in userdata property key names", null);
                        root.setAttribute(entry.getKey(), entry.getValue());
                    }
                } catch (DOMException e) {
                    // setAttribute rejects names that are not valid XML names, for example a key
                    // that contains a space; the key and value are added to the error.
                    throw new IZoomException(
                            IZoomException.XML_ATTRIBUTE_ERROR,
                            "Invalid user data property: " + entry.getKey() + ", " + entry.getValue(), e);
                }
            }
        } else {
            XMLUtil.appendCDATASection(doc, root, userData.unformatted.get(localeMap, locale));
        }
        return root;
    }

    public static Map<String, String> getJsonAttributes(@NotNull final LocaleMap localeMap,
                                                        @NotNull final String locale,
                                                        @NotNull final UserData userData,
                                                        @NotNull final String labelKey) {

        if (!userData.props.isEmpty()) {
            final Map<String, String> localizedMap = LocalizedText.localize(localeMap, locale, userData.props);
            // Removes the label key so that it does not appear among the returned attributes.
            localizedMap.remove(labelKey);
            return localizedMap;
        }

        final Map<String, String> map = CollectionUtil.hashMap();
        // Without props, the localized text is returned under the single key "$t".
        map.put("$t", userData.unformatted.get(localeMap, locale));
        return map;
    }

    @NotNull
    private static String toXml(@NotNull final LocaleMap localeMap,
                                @NotNull final String locale,
                                @NotNull final UserData userData,
                                @NotNull final TextEncodingTypeEnum encoding) throws IZoomException {
        final Document doc = XMLUtil.createDocument();
        // Passes an empty label key, so all non-empty prop keys become attributes.
        final Element root = createXmlElement(doc, localeMap, locale, userData, "");
        doc.appendChild(root);
        return XMLUtil.toXMLString(doc, encoding, false);
    }


    private static byte[] toText(@NotNull final LocaleMap localeMap,
                                 @NotNull final String locale,
                                 @NotNull final UserData userData,
                                 @NotNull final TextResponseTypeEnum responseType,
                                 @NotNull final String jsonId,
                                 @NotNull final String jsonHandler) {

        final Map<String, String> map;
        // Makes the same props-or-text choice as the XML path, but stores the unformatted text
        // under the "userdata" key instead of in CDATA.
        if (userData.props.isEmpty()) {
            map = CollectionUtil.hashMap();
            map.put(USER_DATA_NAME, userData.unformatted.get(localeMap, locale));
        } else {
            map = LocalizedText.localize(localeMap, locale, userData.props);
        }

        // Passes the id and handler modifiers on to the generator, which uses them with the JSON
        // or JavaScript response type.
        return TextResponseGenerator.generateNoTextComments(map, responseType, jsonId, jsonHandler);
    }

}
