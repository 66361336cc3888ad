package com.weldezo.is.ps.j2ee.content;

/**
 * The query modifiers of a static content request, read by their names: locale=, type= (the record's user type),
 * debug=, cache=, req=, id= and handler= (the JSON id and callback).
 */
enum StaticContentModifierEnum {
    LOCALE,
    TYPE,
    DEBUG_INFO,
    CACHE,
    REQ,
    ID,
    HANDLER
}
