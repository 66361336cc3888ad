package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.util.StringMerger;
import com.weldezo.is.util.callbacks.Option;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.provider.ruleset.Rule.buildURL;
import static com.weldezo.is.provider.ruleset.RuleSetDebugInfo.convertAttributeValueMap;
import static com.weldezo.is.provider.ruleset.RuleSetResultsBuilder.ruleSetResultsBuilder;
import static com.weldezo.is.util.collections.CollectionUtil.list;

/**
 * Runs a catalog's rule set over a request's image id and query.
 */
public class RuleListProcessor {
  private static final Logger LOGGER = Logger.getLogger(RuleListProcessor.class.getName());

  /**
   * The query modifier that asks for debug output; it is left out of the URLs the debug XML shows.
   */
  private static final String DEBUG_MODIFIER = "debug_info";

  /**
   * Applies the rules in order, each to the id and query the rules before it produced, until a
   * matching rule's onMatch is not CONTINUE. The results hold the rewritten id and query, the
   * attributes and headers of the matching rules (later ones win), the address filters of the last
   * matching rule that has any, and the debug info. The client address arguments are those
   * CatalogUtil.validateClientAddressFilter checks the results' filters with.
   *
   * @throws RuleSetException if a matching rule's onMatch is ERROR
   */
  @NotNull
  public static RuleSetResults processRuleSet(@NotNull List<Rule> rules, @NotNull String imageId, @NotNull String query,
                                              @NotNull String remoteAddr, @NotNull RequestContextEnum context,
                                              @NotNull Option<String> ipAddrOverride,
                                              @NotNull Collection<IPAddressFilter> allowIPOverrideAddressList)
    throws RuleSetException {
    RuleSetResultsBuilder builder = ruleSetResultsBuilder();
    builder.imageId = imageId;
    builder.query = query;
    RuleSetDebugInfo debugInfo = new RuleSetDebugInfo(buildURL(imageId, stripDebugModeModifier(query)));

    for (int i = 0; i < rules.size(); i++) {
      Rule rule = rules.get(i);
      RuleSetResults matched = rule.process(builder.imageId, builder.query, context);
      if (matched == null) {
        continue;
      }
      builder.imageId = matched.imageId;
      builder.query = matched.query;
      for (Map.Entry<RuleAttributeEnum<?>, Object> entry : matched.attributes.entrySet()) {
        put(builder.attributes, entry.getKey(), entry.getValue());
      }
      builder.customHeaders.addAll(matched.customHeaders);
      if (!matched.addressFilters.isEmpty()) {
        builder.addressFilters = list(matched.addressFilters);
        builder.appliedAddressFilters = true;
      }
      builder.onMatch = matched.onMatch;
      debugInfo.matchedRules.add(new RuleSetDebugEntry(i + 1, ruleType(rule), rule.subst.getExpression(),
        rule.subst.getSubstitution(), buildURL(matched.imageId, stripDebugModeModifier(matched.query)),
        convertAttributeValueMap(matched.attributes), matched.customHeaders));
      if (matched.onMatch != OnMatchEnum.CONTINUE) {
        break;
      }
    }

    RuleSetResults result = builder.getProduct();
    result.setRuleSetDebugInfo(debugInfo);
    LOGGER.finer("Rule set results: " + result);
    return result;
  }

  /**
   * The query without its debug_info modifier, e.g. "wid=100&debug_info=ruleset" gives "wid=100".
   */
  @NotNull
  public static String stripDebugModeModifier(@NotNull String query) {
    StringMerger result = new StringMerger("&");
    for (String modifier : query.split("&")) {
      int end = modifier.indexOf('=');
      String key = end < 0 ? modifier : modifier.substring(0, end);
      if (!modifier.isEmpty() && !key.equalsIgnoreCase(DEBUG_MODIFIER)) {
        result.append(modifier);
      }
    }
    return result.toString();
  }

  @NotNull
  private static String ruleType(@NotNull Rule rule) {
    return rule.isAssetRule() ? "asset-rule" : rule.isPathRule() ? "pathrule" : "rule";
  }

  @SuppressWarnings("unchecked")
  private static <T> void put(@NotNull RuleAttributeValueMap.Builder attributes, @NotNull RuleAttributeEnum<T> key, Object value) {
    attributes.put(key, (T) value);
  }

  private RuleListProcessor() {
  }
}
