/*
 * Binds a rule to and from XML through JAXB as the type "rule", using public fields as the bound
 * properties. The field initializers give the values a rule takes when its XML leaves an element
 * out. getProduct hands the whole builder to Rule's constructor. Adapter lets JAXB read and write
 * Rule values through this form: marshalling builds one with Rule.ruleBuilder and unmarshalling
 * calls getProduct.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.RuleSetRequestType;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.collections.CollectionUtil.list;
import static com.weldezo.is.util.collections.CollectionUtil.map;

/**
 * The mutable form of a Rule, and its XML form. The attributes hold every attribute as text, the
 * known ones under their RuleAttributeEnum names.
 */
@XmlType(name = "rule")
public class RuleBuilder implements Factory<Rule> {
  public List<QueryRule> queryRules = list();
  public String name;
  /**
   * Defaults when the XML gives none: BREAK stops the rule set at this rule when it matches, FIRST
   * replaces only the first occurrence of the expression, and ALLOW_ALL is the default request
   * type.
   */
  public OnMatchEnum onMatch = OnMatchEnum.BREAK;
  public ReplaceEnum replace = ReplaceEnum.FIRST;
  public RuleSetRequestType requestType = RuleSetRequestType.ALLOW_ALL;
  public List<HTTPHeader> headerFields = list();
  public String expression;
  public String substitution;
  /**
   * Starts as an empty array rather than null, so code reading an unset list can loop without a
   * null check.
   */
  public String[] addressList = new String[0];
  public boolean pathRule;
  public boolean assetRule;
  public Map<String, String> attributes = map();

  @NotNull
  @Override
  public Rule getProduct() {
    return new Rule(this);
  }

  public static class Adapter extends NullSafeXmlAdapter<RuleBuilder, Rule> {
    public Adapter() {
      super(RuleBuilder.class, Rule.class);
    }

    @Override
    protected RuleBuilder doMarshal(@NotNull Rule v) {
      return Rule.ruleBuilder(v);
    }

    @Override
    protected Rule doUnmarshal(@NotNull RuleBuilder v) {
      // Each unmarshal builds a new Rule from the builder's current field values.
      return v.getProduct();
    }
  }
}
