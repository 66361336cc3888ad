/*
 * Reads named values out of a request's query for ParamAccess. The query is parsed once, when the
 * object is built, and getValue then scans every modifier. Each modifier matches by the enum name
 * its key converts to, or by its raw key when there is no conversion, and case is ignored. A later
 * match overwrites an earlier one, and the value found is URL-decoded before it is returned.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryModifier;
import com.weldezo.is.provider.QueryModifierType;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.ps.provider.parsers.query.PSModifierKeyConverter;
import com.weldezo.is.util.text.ParamAccess;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modifiers of a request's query by their names, in any case, as the URL commands name them ("debug" is
 * DEBUG_INFO): the last one of a name, URL-decoded.
 */
public class ServletRequestAccess extends ParamAccess {

  @NotNull
  private final Query query;

  public ServletRequestAccess(@NotNull HttpServletRequest request) {
    // Takes the query part of the servlet request through ServletHelperUtil.netQuery, so both
    // constructors end in the same parsing.
    this(ServletHelperUtil.netQuery(request));
  }

  public ServletRequestAccess(@NotNull String query) {
    this.query = QueryParser.queryParser().parse(query);
  }

  public boolean isEmpty() {
    return query.getModifiers().isEmpty();
  }

  @Override
  @Nullable
  protected String getValue(@NotNull String name) {
    String result = null;
    for (QueryModifier modifier : query.getModifiers()) {
      // When the converter returns null for a key, the raw key is compared instead.
      final PSModifierEnum key = PSModifierKeyConverter.psModifierKeyConverter().convert(modifier.getKey());
      // Only entries of type MODIFIER count, and other entries with the same key are skipped.
      if (modifier.getType() == QueryModifierType.MODIFIER
          && name.equalsIgnoreCase(key != null ? key.name() : modifier.getKey())) {
        // There is no break, so the loop sees every modifier: with name=1 followed by name=2 the
        // result is 2.
        result = modifier.getValue();
      }
    }
    try {
      return result == null ? null : URLDecodeParser.urlDecodeParser().parse(result);
    } catch (ParsingException e) {
      // A value that fails to decode is returned as it stands in the query, and the lookup does
      // not fail.
      return result;
    }
  }
}
