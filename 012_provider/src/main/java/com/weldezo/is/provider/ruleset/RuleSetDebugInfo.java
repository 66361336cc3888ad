package com.weldezo.is.provider.ruleset;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.list;

/**
 * The request URL before the rule set ran and the rules that matched it, in order.
 */
public class RuleSetDebugInfo {
  @NotNull
  public String originalUrl;
  @NotNull
  public final List<RuleSetDebugEntry> matchedRules = list();

  public RuleSetDebugInfo(@NotNull String originalUrl) {
    this.originalUrl = originalUrl;
  }

  /**
   * Puts rules that matched before this rule set ran (the asset rules) ahead of its own.
   */
  public void addMatchedRules(@NotNull List<RuleSetDebugEntry> rules) {
    matchedRules.addAll(0, rules);
  }

  /**
   * The attributes by name, each value in its text form.
   */
  @NotNull
  public static Map<String, String> convertAttributeValueMap(@NotNull RuleAttributeValueMap attributes) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (Map.Entry<RuleAttributeEnum<?>, Object> entry : attributes.entrySet()) {
      result.put(entry.getKey().name(), revert(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static <T> String revert(@NotNull RuleAttributeEnum<T> key, @NotNull Object value) {
    return RuleAttributeConverterHMap.revert(key, (T) value);
  }
}
