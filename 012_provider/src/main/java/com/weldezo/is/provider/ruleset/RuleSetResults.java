/*
 * Carries the outcome of a matched rule: the rewritten image id and query, typed attributes, IP
 * filters, onMatch and headers to add. Instances are built from a RuleSetResultsBuilder, and
 * getBuilder returns a builder for derived copies. ruleSetDebugInfo is the one field that can be
 * reassigned after construction. createDebugXMLElement renders it, together with the final
 * attributes and headers, as a "transformation" XML element.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.util.Buildable;
import com.weldezo.is.util.callbacks.Option;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static com.weldezo.is.provider.ruleset.Rule.buildURL;
import static com.weldezo.is.provider.ruleset.RuleListProcessor.stripDebugModeModifier;
import static com.weldezo.is.provider.ruleset.RuleSetDebugInfo.convertAttributeValueMap;
import static com.weldezo.is.util.callbacks.Option.some;
import static com.weldezo.is.util.collections.CollectionUtil.immutable;

/**
 * results from an applied RuleSet to an asset's IMAGEID, QueryServlet string combos
 */

public class RuleSetResults implements Buildable<RuleSetResults, RuleSetResultsBuilder> {

  /**
   * image id after the rules were applied
   */
  @NotNull
  public final String imageId;

  /**
   * may be empty string
   */
  @NotNull
  public final String query;

  /**
   * rule attributes
   */
  @NotNull
  public final RuleAttributeValueMap attributes;

  /**
   * IP address filters
   */
  @NotNull
  public final List<IPAddressFilter> addressFilters;

  public final OnMatchEnum onMatch;

  /*
   * list of header fields to be added to original request
   */
  @NotNull
  public final List<HTTPHeader> customHeaders;

  public final boolean appliedAddressFilters;

  /**
   * Starts as none and is filled only through setRuleSetDebugInfo; while it is none,
   * createDebugXMLElement returns an empty element.
   */
  @NotNull
  public Option<RuleSetDebugInfo> ruleSetDebugInfo = Option.none();

  /**
   * Construct a RuleSetResults
   *
   * @param src builder
   */
  RuleSetResults(@NotNull RuleSetResultsBuilder src) {

    imageId = src.imageId;
    query = src.query;
    // The builder holds an attribute builder, and its product is taken here, so the stored map no
    // longer depends on later builder changes.
    attributes = src.attributes.getProduct();
    addressFilters = immutable(src.addressFilters);
    onMatch = src.onMatch;
    customHeaders = immutable(src.customHeaders);
    appliedAddressFilters = src.appliedAddressFilters;
  }


  @Override
  @NotNull
  public String toString() {
    return "RuleSetResults{" +
      "imageId='" + imageId + '\'' +
      ", query='" + query + '\'' +
      ", attributes=" + attributes +
      ", customHeaders=" + customHeaders +
      ", appliedAddressFilters=" + appliedAddressFilters +
      '}';
  }

  /**
   * @param ruleSetDebugInfo debug info for xml
   */
  public void setRuleSetDebugInfo(@NotNull RuleSetDebugInfo ruleSetDebugInfo) {
    this.ruleSetDebugInfo = some(ruleSetDebugInfo);
  }

  @Override
  @NotNull
  public RuleSetResultsBuilder getBuilder() {
    return new RuleSetResultsBuilder(this);
  }

  /**
   * The cast is unchecked, so a wrong T only fails with ClassCastException where the caller uses
   * the value; the default is returned only when the key is absent.
   */
  public <T> T getAttribute(RuleAttributeEnum attribute, T defaultValue) {
    if (attributes.containsKey(attribute)) {
      return (T)attributes.get(attribute);
    }
    return defaultValue;
  }

  /**
   * Output ruleset debug info into a XML element which can be returned in XML response info "transformation" tag
   *
   * @return "transformation" element built from the ruleset debug info
   */
  public Element createDebugXMLElement(@NotNull Document document) {
    // first, open <transformation> tag.
    Element root = document.createElement("transformation");

    // Without debug info the element has no attributes and no children.
    if (!ruleSetDebugInfo.isDefined()) {
      return root;
    }

    // then, write original and transformed URL
    root.setAttribute("original_url", ruleSetDebugInfo.get().originalUrl);
    // The transformed URL is rebuilt from the final image id and the query with the debug modifier
    // removed, using the same '?' rule as Rule.buildURL.
    root.setAttribute("transformed_url", buildURL(imageId, stripDebugModeModifier(query)));

    for (RuleSetDebugEntry entry : ruleSetDebugInfo.get().matchedRules) {
      // prepare <matched_rule> tag to hold rule's information
      Element matchedRule = document.createElement("matched_rule");
      matchedRule.setAttribute("position", Integer.toString(entry.position));
      matchedRule.setAttribute("type", entry.ruleType);
      setNullableAttribute(matchedRule, "expression", entry.expression);
      setNullableAttribute(matchedRule, "substitution", entry.substitution);
      matchedRule.setAttribute("transformed_url", entry.transformedUrl);
      appendAttributeElement(document, matchedRule, entry.matchedAttributes, false);
      appendHeaderElements(document, matchedRule, entry.matchedHeaders);
      root.appendChild(matchedRule);
    }

    // write <rule_attributes> tag
    Map<String, String> finalAttributes = convertAttributeValueMap(attributes);
    // The root-level rule_attributes element is added only when non-empty, while each matched_rule
    // gets one even when it holds no attributes.
    if (finalAttributes.size() > 0) {
      appendAttributeElement(document, root, finalAttributes, true);
    }

    appendHeaderElements(document, root, customHeaders);
    return root;
  }

  public static void appendAttributeElement(
    @NotNull Document document, @NotNull Element parent, @NotNull Map<String, String> attrMap, boolean isRoot) {
    Element ruleAttributeElement = document.createElement("rule_attributes");

    for (Map.Entry<String, String> entry : attrMap.entrySet()) {
      if (shouldAddAttribute(isRoot, entry.getKey())) {
        ruleAttributeElement.setAttribute(entry.getKey(), entry.getValue());
      }
    }
    parent.appendChild(ruleAttributeElement);
  }

  /**
   * Each header becomes its own custom_header child appended directly to the parent; an empty list
   * adds nothing.
   */
  public static void appendHeaderElements(@NotNull Document document, @NotNull Element parent, @NotNull List<HTTPHeader> headers) {
    if (headers.size() == 0) {
      return;
    }

    for (HTTPHeader header : headers) {
      Element headerElement = document.createElement("custom_header");
      headerElement.setAttribute("name", header.name);
      headerElement.setAttribute("value", header.value);
      headerElement.setAttribute("mod_type", header.modPolicy.name());
      parent.appendChild(headerElement);
    }
  }

  private void setNullableAttribute(@NotNull Element node, @NotNull String name, @Nullable String value) {
    if (value != null) {
      node.setAttribute(name, value);
    }
  }

  /**
   * Only the root-level element filters: NAME, ONMATCH, REPLACE and REQUESTTYPE are dropped in any
   * letter case, so "onMatch" appears inside matched_rule but not under the root.
   */
  private static boolean shouldAddAttribute(boolean isRoot, @NotNull String attrName) {
    if (!isRoot) {
      return true;
    }

    if (attrName.equalsIgnoreCase("NAME") || attrName.equalsIgnoreCase("ONMATCH") ||
        attrName.equalsIgnoreCase("REPLACE") || attrName.equalsIgnoreCase("REQUESTTYPE")) {
      return false;
    }
    return true;
  }
}
