/*
 * Holds one parsed ruleset rule and applies it to an image id and query string. A rule can be
 * built from typed attributes or from a RuleBuilder, whose fields are all strings; ruleBuilder and
 * the RuleBuilder constructor convert between the two forms. process() first checks the request
 * context. It then runs the substitution on the path alone (path rules) or on the whole URL. A
 * match under ERROR throws; any other match is turned into RuleSetResults, and path rules pass
 * through their query sub-rules first. Attribute keys that the enum converter cannot parse are
 * kept as raw strings in unknownAttributes.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RuleSetRequestType;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.UrlRequest;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.provider.ruleset.RuleAttributeEnum.NAME;
import static com.weldezo.is.provider.ruleset.RuleAttributeEnum.ONMATCH;
import static com.weldezo.is.provider.ruleset.RuleAttributeEnum.REPLACE;
import static com.weldezo.is.provider.ruleset.RuleAttributeEnum.REQUESTTYPE;
import static com.weldezo.is.provider.ruleset.RuleAttributeValueMap.ruleAttributeValueMapBuilder;
import static com.weldezo.is.provider.ruleset.RuleSetResultsBuilder.ruleSetResultsBuilder;
import static com.weldezo.is.remoting.adapters.ArrayAdapter.arrayAdapter;
import static com.weldezo.is.util.collections.CollectionUtil.immutable;
import static com.weldezo.is.util.collections.CollectionUtil.list;
import static com.weldezo.is.util.collections.CollectionUtil.listOf;
import static com.weldezo.is.util.collections.CollectionUtil.map;
import static com.weldezo.is.util.text.converters.EnumConverter.enumConverter;
import static java.util.logging.Level.SEVERE;

/**
 * Represents the value class for <Rule> elements in a ruleset.xml document.
 */
@XmlJavaTypeAdapter(type = RuleBuilder.class, value = RuleBuilder.Adapter.class)
public class Rule implements Serializable {
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(Rule.class.getName());

  /**
   * Converts element by element between the builder's String[] address list and IPAddressFilter[];
   * it is used in both directions, by the RuleBuilder constructor and by ruleBuilder.
   */
  @NotNull
  public static final XmlAdapter<String[], IPAddressFilter[]> IP_ADDRESS_FILTER_ADAPTER =
    arrayAdapter(String.class, IPAddressFilter.class, new IPAddressFilter.Adapter());


  /**
   * Sub-rules associated with this rule
   */
  @NotNull
  public final List<QueryRule> queryRules;

  /**
   * Allows identifying the rule for debugging, may be absent
   */
  @Nullable
  public final String name;

  /**
   * Taken from the ONMATCH attribute or the builder; ERROR makes process throw on a match, and the
   * value is copied into every RuleSetResults this rule returns.
   */
  @NotNull
  public final OnMatchEnum onMatch;

  /**
   * How the substitution is applied
   */
  @NotNull
  public final ReplaceEnum replace;

  /**
   * Request types this rule applies to
   */
  @NotNull
  public final RuleSetRequestType requestType;

  /**
   * Headers to be added to the result
   */
  @NotNull
  public final List<HTTPHeader> headerFields;

  /**
   * Describes substitution to be made
   */
  @NotNull
  public final Substitution subst;

  /**
   * IP address filters
   */
  @NotNull
  public final List<IPAddressFilter> addressFilters;

  /**
   * Indicates whether or not this is a pathRule
   */
  private final boolean pathRule;

  /**
   * Indicates whether or not this is an assetRule
   */
  private final boolean assetRule;

  /**
   * Map of all known attributes in this rule's attributeMap
   */
  @NotNull
  public final RuleAttributeValueMap parsedAttributes;

  /**
   * Map of all unknown attributes in this rule's attributeMap
   */
  @NotNull
  public final Map<String, String> unknownAttributes;

  /**
   * Parses an attribute name into its RuleAttributeEnum key; a name it cannot parse throws
   * ConversionException, and callers treat that as an unknown attribute.
   */
  private static final Converter<String, RuleAttributeEnum<?>> RULE_ATTRIBUTE_ENUM_CONVERTER =
    enumConverter(RuleAttributeEnum.helper(), false);

  @NotNull
  public static Rule rule(
    @NotNull RuleAttributeValueMap attributes,
    @NotNull Map<String, String> unknownAttributes,
    @NotNull List<QueryRule> queryRules,
    boolean pathRule,
    boolean isAssetRule
  ) {
    // The attribute constructor always leaves queryRules empty, so the rule goes through a
    // builder, gets a copy of the query rules and is turned back into a product.
    RuleBuilder builder = ruleBuilder(new Rule(attributes, unknownAttributes, pathRule, isAssetRule));
    builder.queryRules = list(queryRules);
    return builder.getProduct();
  }

  /**
   * Create Rule with no query rules, headers, substitution or address filters
   */
  public Rule(
    @NotNull RuleAttributeValueMap attributes,
    @NotNull Map<String, String> unknownAttributes,
    boolean isPathRule,
    boolean isAssetRule) {

    // Only name, onMatch, replace and requestType come from the attributes; lists start empty and
    // the substitution is a fresh default Substitution.
    this.queryRules = Collections.emptyList();
    this.name = attributes.get(NAME);
    this.onMatch = attributes.get(ONMATCH);
    this.replace = attributes.get(REPLACE);
    this.requestType = attributes.get(REQUESTTYPE);

    this.headerFields = Collections.emptyList();
    this.subst = new Substitution();
    this.addressFilters = Collections.emptyList();
    this.pathRule = isPathRule;
    this.assetRule = isAssetRule;

    this.parsedAttributes = attributes;
    // The attribute map is stored as passed in, while the unknown attributes are wrapped with
    // immutable.
    this.unknownAttributes = immutable(unknownAttributes);
  }

  /**
   * Inverse of ruleBuilder: rebuilds the typed form from the builder's strings, lists and string
   * attribute map.
   */
  public Rule(@NotNull RuleBuilder src) {
    queryRules = immutable(src.queryRules);
    name = src.name;
    onMatch = src.onMatch;
    replace = src.replace;
    requestType = src.requestType;

    headerFields = immutable(src.headerFields);
    subst = new Substitution(src.expression, src.substitution);
    try {
      // Any failure while unmarshalling the address strings becomes an unchecked AssertionError,
      // so a bad address aborts construction instead of being skipped.
      addressFilters = immutable(listOf(IP_ADDRESS_FILTER_ADAPTER.unmarshal(src.addressList)));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    pathRule = src.pathRule;
    assetRule = src.assetRule;

    RuleAttributeValueMap.Builder parsedAttributes = ruleAttributeValueMapBuilder();
    Map<String, String> unknownAttributes = map();
    // Each raw key is tried against the enum converter; for example a key "foo" that matches no
    // RuleAttributeEnum is kept verbatim as "foo" → value, while a recognised key has its value
    // converted to that key's type.
    for (String key : src.attributes.keySet()) {
      RuleAttributeEnum<?> keyAsEnum;
      try {
        keyAsEnum = RULE_ATTRIBUTE_ENUM_CONVERTER.convert(key);
      }
      catch (ConversionException ignore) {
        unknownAttributes.put(key, src.attributes.get(key));
        continue;
      }
      storeParsed(parsedAttributes, keyAsEnum, src.attributes.get(key));
    }
    this.parsedAttributes = parsedAttributes.getProduct();
    this.unknownAttributes = immutable(unknownAttributes);
  }

  /**
   * Flattens a rule into a mutable RuleBuilder: lists are copied, the Substitution is split into
   * expression and substitution strings, and the filters are marshalled back to strings.
   */
  public static RuleBuilder ruleBuilder(Rule rule) {
    RuleBuilder result = new RuleBuilder();
    result.queryRules = list(rule.queryRules);
    result.name = rule.name;
    result.onMatch = rule.onMatch;
    result.replace = rule.replace;
    result.requestType = rule.requestType;

    result.headerFields = list(rule.headerFields);
    result.expression = rule.subst.getExpression();
    result.substitution = rule.subst.getSubstitution();
    try {
      // A marshalling failure is logged and replaced by an empty array, so the builder is still
      // produced but without its address filters.
      result.addressList = IP_ADDRESS_FILTER_ADAPTER.marshal(ArrayUtil.toArray(IPAddressFilter.class, rule.addressFilters));
    } catch (Exception e) {
      LOGGER.log(SEVERE, "error marshalling address list", e);
      result.addressList = new String[0];
    }
    result.pathRule = rule.pathRule;
    result.assetRule = rule.assetRule;

    // Parsed attributes are turned back to strings first and unknown ones are added after, so an
    // unknown key with the same string as a reverted key overwrites it.
    for (Map.Entry<RuleAttributeEnum<?>, Object> entry : rule.parsedAttributes.entrySet()) {
      storeUnParsed(result, entry);
    }
    for (String key : rule.unknownAttributes.keySet()) {
      result.attributes.put(key, rule.unknownAttributes.get(key));
    }
    return result;
  }

  @Override
  @NotNull
  public String toString() {
    // Scalar fields are always printed; collections and maps are appended only when non-empty,
    // which keeps log lines short.
    StringBuilder result = new StringBuilder()
      .append('"').append(name).append('"').append(" { ")
      .append("onMatch:").append(onMatch)
      .append(", replace:").append(replace)
      .append(", requestType:").append(requestType)
      .append(", subst:").append(subst)
      .append(", pathRule:").append(pathRule)
      .append(", assetRule:").append(assetRule);
    if (!queryRules.isEmpty()) {
      result.append(", queryRules:").append(queryRules);
    }
    if (!headerFields.isEmpty()) {
      result.append(", headerFields:").append(headerFields);
    }
    if (!addressFilters.isEmpty()) {
      result.append(", addressFilters:").append(addressFilters);
    }
    if (!parsedAttributes.isEmpty()) {
      result.append(", parsedAttributes:").append(parsedAttributes);
    }
    if (!unknownAttributes.isEmpty()) {
      result.append(", unknownAttributes:").append(unknownAttributes);
    }
    return result.append('}').toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Rule)) return false;

    Rule rule = (Rule)obj;

    if (!addressFilters.equals(rule.addressFilters)) return false;
    if (!parsedAttributes.equals(rule.parsedAttributes)) return false;
    if (!unknownAttributes.equals(rule.unknownAttributes)) return false;
    if (!headerFields.equals(rule.headerFields)) return false;
    if (name != null ? !name.equals(rule.name) : rule.name != null) return false;
    if (onMatch != rule.onMatch) return false;
    if (!queryRules.equals(rule.queryRules)) return false;
    if (!subst.equals(rule.subst)) return false;
    if (!requestType.equals(rule.requestType)) return false;
    if (pathRule != rule.pathRule) return false;
    if (assetRule != rule.assetRule) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = parsedAttributes.hashCode();
    result = 31 * result + unknownAttributes.hashCode();
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + onMatch.hashCode();
    result = 31 * result + headerFields.hashCode();
    result = 31 * result + subst.hashCode();
    result = 31 * result + requestType.hashCode();
    result = 31 * result + queryRules.hashCode();
    result = 31 * result + addressFilters.hashCode();
    // Booleans add 0 for true and 1 for false; this only has to agree with equals, which compares
    // both flags.
    result = 31 * result + (pathRule ? 0 : 1);
    result = 31 * result + (assetRule ? 0 : 1);
    return result;
  }

  /**
   * Gets the name of this rule.  Used for logging.
   */
  @Nullable
  public String getName() {
    return name;
  }


  /**
   * Gets requestType attribute.
   *
   * @return the rule's requestType object.  This value is never <code>null</code>.
   */
  @NotNull
  public RuleSetRequestType getRequestType() {
    return requestType;
  }

  /**
   * Does rule apply to asset requests
   */
  public boolean isAssetRule() {
    return assetRule;
  }


  /**
   * Does rule use the path component of a Url
   */
  public boolean isPathRule() {
    return pathRule;
  }


  /**
   * @return null - rule didn't match, or the new RuleSetResults
   */
  @Nullable
  public RuleSetResults process(@NotNull String imageId, @NotNull String query,
                                @NotNull RequestContextEnum actualRequestType) throws RuleSetException {
    String modifiedString;
    final String requestMappedString;
    // The context check comes first, so a skipped rule never runs its substitution and returns
    // null just like a rule that did not match.
    if (!shouldProcessRule(actualRequestType)) {
      LOGGER.finest("Rule skipped due to RequestType attribute or asset context");
      return null;
    }

    // Path rules substitute on the image id alone and add the query only to the logged mapping;
    // for example "a/b" rewritten to "c/b" with query "x=1" logs "c/b?x=1".
    if (pathRule) {
      modifiedString = subst.apply(imageId, replace);
      if (modifiedString == null) {
        requestMappedString = '?' + query;
      } else {
        requestMappedString = modifiedString + '?' + query;
      }
    } else {
      // Non-path rules match against the whole URL; "a/b" with query "x=1" becomes "a/b?x=1"
      // before the substitution runs.
      modifiedString = buildURL(imageId, query);
      modifiedString = subst.apply(modifiedString, replace);
      requestMappedString = modifiedString;
    }

    // A null from subst.apply means the expression did not match this input.
    if (modifiedString == null) {
      LOGGER.finest("Rule NOT matched : " + name + "( " + subst.getExpression() + ')');
      return null;
    }

    LOGGER.finer("Rule matched : " + name);
    LOGGER.finest("Rule regular expression : " + subst.getExpression());
    LOGGER.finest("Rule subsititution : " + subst.getSubstitution());

    // With ERROR, a match aborts the request with a RuleSetException that carries the original
    // query, and no result is built.
    if (onMatch == OnMatchEnum.ERROR) {
      LOGGER.finer("Rule returned an ERROR. No changes made.");
      throw new RuleSetException(0, query, null);
    }

    LOGGER.finer("Request mapped to: " + requestMappedString);

    logHeaderFields();

    // Path rules go on to the query sub-rules; other rules split the substituted URL back into
    // path and query with UrlRequest.
    if (pathRule) {
      return processQuery(modifiedString, query);
    } else {
      UrlRequest urlRequest = UrlRequest.splitUrlRequest(modifiedString);
      RuleSetResultsBuilder builder = ruleSetResultsBuilder();
      builder.imageId = urlRequest.path;
      builder.query = urlRequest.query;
      builder.attributes = mergeUnknownAttributes();
      builder.addressFilters = addressFilters;
      builder.onMatch = onMatch;
      builder.customHeaders = headerFields;
      return builder.getProduct();
    }
  }

  /**
   * The '?' separator is added only for a non-empty query, so "img" with "" gives "img" and "img"
   * with "x=1" gives "img?x=1".
   */
  public static String buildURL(@NotNull String imageId, @NotNull String query) {
    StringBuilder buffer = new StringBuilder();

    buffer.append(imageId);
    if (query.length() != 0) {
      buffer.append('?');
      buffer.append(query);
    }

    return buffer.toString();
  }

  private void logHeaderFields() {
    for (HTTPHeader entry : headerFields) {
      String headerName = entry.getName();
      String headerValue = entry.getValue();
      HTTPHeader.ModPolicy modPolicy = entry.getModPolicy();
      LOGGER.finer("Adding header field: name=" + headerName + ", value=" + headerValue + ", action=" + modPolicy);
    }
  }

  /**
   * Runs the query sub-rules in order, each one seeing the query as changed by earlier matches; a
   * null result leaves the query unchanged, and BREAK stops at the first matching sub-rule.
   */
  @Nullable
  private RuleSetResults processQuery(@NotNull String newImageId, @NotNull String query)
    throws RuleSetException {

    if (queryRules.isEmpty()) {
      RuleSetResultsBuilder builder = ruleSetResultsBuilder();
      builder.imageId = newImageId;
      builder.query = query;
      builder.attributes = mergeUnknownAttributes();
      builder.addressFilters = addressFilters;
      builder.onMatch = onMatch;
      builder.customHeaders = headerFields;
      return builder.getProduct();
    }

    String newQuery = query;
    boolean matched = false;
    for (QueryRule rule : queryRules) {
      QueryRuleResults queryRuleResults = rule.processQuery(newImageId, newQuery);      
      if (queryRuleResults ==  null)  {
        continue;
      }
      newQuery = queryRuleResults.getQuery();
      matched = true;
      if (queryRuleResults.getOnMatch() == OnMatchEnum.BREAK) {
        break;
      }
    }

    // When sub-rules exist but none matched, null is returned, so the whole rule counts as
    // unmatched even though its path substitution matched.
    if (matched) {
      RuleSetResultsBuilder builder = ruleSetResultsBuilder();
      builder.imageId = newImageId;
      builder.query = newQuery;
      builder.attributes = mergeUnknownAttributes();
      builder.addressFilters = addressFilters;
      builder.onMatch = onMatch;
      builder.customHeaders = headerFields;
      return builder.getProduct();
    }
    return null;
  }

  /**
   * Starts a builder seeded from parsedAttributes and tries again to convert each unknown key;
   * keys that still fail are logged at WARNING and dropped, and keys that convert are stored over
   * any seeded value.
   */
  private RuleAttributeValueMap.Builder mergeUnknownAttributes() {
    RuleAttributeValueMap.Builder result = ruleAttributeValueMapBuilder(parsedAttributes);
    for (String key : unknownAttributes.keySet()) {
      RuleAttributeEnum keyAsEnum;
      try {
        keyAsEnum = RULE_ATTRIBUTE_ENUM_CONVERTER.convert(key);
      }
      catch (ConversionException ignore) {
        LOGGER.log(Level.WARNING, "skipping unknown attribute: " + key);
        continue;
      }
      storeParsed(result, keyAsEnum, unknownAttributes.get(key));
    }
    return result;
  }

  /**
   * The type parameter ties the converted value to the key's declared type, so put receives a
   * value that matches its key.
   */
  private static <T> void storeParsed(
    RuleAttributeValueMap.Builder parsedAttributes,
    RuleAttributeEnum<T> keyAsEnum,
    String value) {
    
    T valueAsObject = RuleAttributeConverterHMap.convertAttribute(keyAsEnum, value);
    parsedAttributes.put(keyAsEnum, valueAsObject);
  }

  /**
   * The unchecked cast recovers T from the wildcard key so that revert receives a value of the
   * type that key expects.
   */
  private static <T> void storeUnParsed(RuleBuilder result, Map.Entry<RuleAttributeEnum<?>, T> entry) {
    @SuppressWarnings("unchecked")
    RuleAttributeEnum<T> key = (RuleAttributeEnum<T>) entry.getKey();
    String keyAsString = RULE_ATTRIBUTE_ENUM_CONVERTER.revert(key);
    String valueAsString = RuleAttributeConverterHMap.revert(key, entry.getValue());
    result.attributes.put(keyAsString, valueAsString);
  }

  /**
   * Determines if this rule should be executed based on the asset context and request type params
   *
   * @param actualRequestType context of the current request
   * @return a boolean
   */
  private boolean shouldProcessRule(@NotNull RequestContextEnum actualRequestType) {
    // An asset rule runs only in ASSET context. A non-asset rule runs only outside ASSET and only
    // if its requestType accepts the context. Every other pairing is skipped.
    if (isAssetRule() && actualRequestType == RequestContextEnum.ASSET) {
      return true;
    } else if (!isAssetRule() && actualRequestType != RequestContextEnum.ASSET) {
      return requestType.checkRequestType(actualRequestType);
    } else {
      return false;
    }
  }
}
