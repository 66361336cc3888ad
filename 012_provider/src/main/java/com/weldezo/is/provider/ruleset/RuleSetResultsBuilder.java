/*
 * Collects the outcome of running a rule set, with public fields that RuleListProcessor updates as
 * each rule matches, and getProduct hands the builder to RuleSetResults' constructor. The copy
 * constructor starts from an existing result, giving new lists and a new attribute builder so
 * edits never reach src. The defaults describe the outcome when no rule has matched.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.util.Factory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.provider.ruleset.RuleAttributeValueMap.ruleAttributeValueMapBuilder;
import static com.weldezo.is.util.collections.CollectionUtil.list;

public class RuleSetResultsBuilder implements Factory<RuleSetResults> {
  @NotNull
  public String imageId = "";
  @NotNull
  public String query = "";
  @NotNull
  public RuleAttributeValueMap.Builder attributes = ruleAttributeValueMapBuilder();
  @NotNull
  public List<IPAddressFilter> addressFilters = list();
  /**
   * Stays BREAK when no rule matches, because processRuleSet only assigns it from a matching rule.
   */
  public OnMatchEnum onMatch = OnMatchEnum.BREAK;
  @NotNull
  public List<HTTPHeader> customHeaders = list();
  /**
   * Set only when a matching rule brought address filters, which tells "filters applied" apart
   * from an empty filter list.
   */
  public boolean appliedAddressFilters;

  @NotNull
  public static RuleSetResultsBuilder ruleSetResultsBuilder() {
    return new RuleSetResultsBuilder();
  }

  public RuleSetResultsBuilder() {
  }

  public RuleSetResultsBuilder(@NotNull RuleSetResults src) {
    imageId = src.imageId;
    query = src.query;
    // A fresh attribute builder and fresh lists, so later puts and adds on this builder leave src
    // unchanged.
    attributes = ruleAttributeValueMapBuilder(src.attributes);
    addressFilters = list(src.addressFilters);
    onMatch = src.onMatch;
    customHeaders = list(src.customHeaders);
    appliedAddressFilters = src.appliedAddressFilters;
  }

  @NotNull
  @Override
  public RuleSetResults getProduct() {
    return new RuleSetResults(this);
  }
}
