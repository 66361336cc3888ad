/*
 * Tests rule set processing end to end. processRuleSet runs a list of rules over an image path,
 * query and client address, and returns the rewritten id and query, the summed attributes, the
 * custom headers and the address filters of the rules that applied. Those results then feed the
 * debug XML and CatalogUtil's address check. Rules run in list order: a CONTINUE rule passes its
 * output to the next, and a BREAK rule ends the run.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogUtil;
import com.weldezo.is.provider.catalog.ClientAddressForbiddenException;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.callbacks.Option;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;

import static com.weldezo.is.provider.RuleSetRequestType.ruleSetRequestTypeOf;
import static com.weldezo.is.provider.catalog.CatalogStubs.stub;
import static com.weldezo.is.provider.ruleset.RuleListProcessor.processRuleSet;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RuleSetTest {

  /**
   * No override addresses are passed, either to processing or to the address check.
   */
  private static final List<IPAddressFilter> NO_OVERRIDE = Collections.emptyList();
  private static final HTTPHeader HEADER = new HTTPHeader("X-Tag", "shoes", HTTPHeader.ModPolicy.SET);

  /**
   * Sets the three fields that every rule here needs; callers set the rest before calling
   * getProduct.
   */
  private static RuleBuilder rule(String expression, String substitution, OnMatchEnum onMatch) {
    RuleBuilder result = new RuleBuilder();
    result.expression = expression;
    result.substitution = substitution;
    result.onMatch = onMatch;
    return result;
  }

  private static List<Rule> rules() {
    // a path rule for image requests whose query rule adds a height, then a rule with a header,
    // an address filter and a forward target; the third is not reached
    RuleBuilder shoes = rule("^shoes/", "footwear/", OnMatchEnum.CONTINUE);
    shoes.pathRule = true;
    shoes.requestType = ruleSetRequestTypeOf(RequestContextEnum.IS);
    shoes.attributes.put("DefaultPix", "100,80");
    QueryRule.Builder wid = new QueryRule.Builder();
    wid.expression = "wid=(\\d+)";
    // With wid=100 this query rule rewrites "wid=100" to "wid=100&hei=100", copying the width
    // group into the height.
    wid.substitution = "wid=$1&hei=$1";
    shoes.queryRules.add(wid.getProduct());
    RuleBuilder forward = rule("^footwear/", null, OnMatchEnum.BREAK);
    forward.attributes.put("forwardTo", "render");
    forward.headerFields.add(HEADER);
    forward.addressList = new String[]{"10.0.0.0/8"};
    return asList(shoes.getProduct(), forward.getProduct(), rule("footwear", "boots", OnMatchEnum.BREAK).getProduct());
  }

  @Test
  public void ruleSetRewritesTheRequest() throws Exception {
    RuleSetResults results = processRuleSet(rules(), "shoes/red", "wid=100&debug_info=ruleset", "10.1.2.3",
      RequestContextEnum.IS, Option.<String>none(), NO_OVERRIDE);
    // The first rule turns shoes/red into footwear/red, which the second rule's ^footwear/ then
    // matches; the second rule breaks, so the third rule's "boots" never appears.
    assertEquals("footwear/red", results.imageId);
    assertEquals("wid=100&hei=100&debug_info=ruleset", results.query);
    assertEquals(Size.size(100, 80), results.attributes.get(RuleAttributeEnum.DEFAULTPIX));
    assertEquals(ForwardToEnum.RENDER, results.attributes.get(RuleAttributeEnum.FORWARDTO));
    assertEquals(asList(HEADER), results.customHeaders);

    Element xml = results.createDebugXMLElement(XMLUtil.createDocument());
    // The debug URLs leave out debug_info=ruleset, although results.query keeps it.
    assertEquals("shoes/red?wid=100", xml.getAttribute("original_url"));
    assertEquals("footwear/red?wid=100&hei=100", xml.getAttribute("transformed_url"));
    assertEquals(2, xml.getElementsByTagName("matched_rule").getLength());
    Element forwardRule = (Element) xml.getElementsByTagName("matched_rule").item(1);
    assertEquals("2", forwardRule.getAttribute("position"));
    assertEquals("^footwear/", forwardRule.getAttribute("expression"));
    assertEquals("shoes", ((Element) forwardRule.getElementsByTagName("custom_header").item(0)).getAttribute("value"));
    // The third rule_attributes element in document order must sit directly under the root; it
    // carries the summed attributes, with DefaultPix's size written as doubles.
    Element attributes = (Element) xml.getElementsByTagName("rule_attributes").item(2);
    assertEquals(xml, attributes.getParentNode());
    assertEquals("100.0,80.0", attributes.getAttribute("DEFAULTPIX"));
    assertEquals("RENDER", attributes.getAttribute("FORWARDTO"));
    // Neither rule's onMatch shows up among the summed attributes.
    assertFalse(attributes.hasAttribute("ONMATCH"));

    // the matching rule's address filter replaces the catalog's
    Catalog catalog = stub(Catalog.class);
    CatalogUtil.validateClientAddressFilter(catalog, results, "10.1.2.3", Option.<String>none(), NO_OVERRIDE);
    try {
      CatalogUtil.validateClientAddressFilter(catalog, results, "192.168.1.1", Option.<String>none(), NO_OVERRIDE);
      fail();
    } catch (ClientAddressForbiddenException expected) {
    }

    // the path matches, but no query rule does: the request stays as it was
    RuleSetResults unmatched = processRuleSet(rules(), "shoes/red", "hei=5", "10.1.2.3",
      RequestContextEnum.IS, Option.<String>none(), NO_OVERRIDE);
    assertEquals("shoes/red", unmatched.imageId);
    assertEquals("hei=5", unmatched.query);
    assertTrue(unmatched.attributes.isEmpty());
    assertTrue(unmatched.customHeaders.isEmpty());
    assertFalse(unmatched.appliedAddressFilters);

    // a matching ERROR rule refuses the request
    try {
      // A matching ERROR rule ends processing with RuleSetException; this one runs in the STATIC
      // context with an empty query.
      processRuleSet(asList(rule("^shoes/", null, OnMatchEnum.ERROR).getProduct()), "shoes/red", "", "10.1.2.3",
        RequestContextEnum.STATIC, Option.<String>none(), NO_OVERRIDE);
      fail();
    } catch (RuleSetException expected) {
    }
  }

  @Test
  public void aPathRulePassesOnItsHeaders() throws Exception {
    // without query rules, and with a query rule that matches
    RuleBuilder moved = rule("^old/", "", OnMatchEnum.BREAK);
    moved.pathRule = true;
    moved.headerFields.add(HEADER);
    // The first call has no query rule; in the second, wid=10 matches the added query rule. Both
    // calls must return the rule's header.
    assertEquals(asList(HEADER), processRuleSet(asList(moved.getProduct()), "old/red", "wid=10", "10.1.2.3",
      RequestContextEnum.IS, Option.<String>none(), NO_OVERRIDE).customHeaders);
    QueryRule.Builder wid = new QueryRule.Builder();
    wid.expression = "wid=(\\d+)";
    wid.substitution = "wid=$1&hei=$1";
    moved.queryRules.add(wid.getProduct());
    assertEquals(asList(HEADER), processRuleSet(asList(moved.getProduct()), "old/red", "wid=10", "10.1.2.3",
      RequestContextEnum.IS, Option.<String>none(), NO_OVERRIDE).customHeaders);
  }
}
