/*
 * Turns a ruleset XML document into Rule objects and feeds them to a CollectionBuilder receiver.
 * startElement opens a new Rule or QueryRule, with its builder and a Substitution, for each
 * rule-like tag. characters collects text into one shared buffer, and endElement reads that text
 * into the open rule's expression, substitution, address filters or header fields. Closing a rule
 * builds it and hands it to the receiver. A query rule must sit inside a rule and is added to it
 * on close. Closing the ruleset completes the receiver and stores its result, and endDocument
 * fails if that never happened.
 */
package com.weldezo.is.catalog.ruleset;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.IPAddressFilterListParser;
import com.weldezo.is.provider.HTTPHeader;
import com.weldezo.is.provider.RuleSetRequestType;
import com.weldezo.is.provider.ruleset.OnMatchEnum;
import com.weldezo.is.provider.ruleset.QueryRule;
import com.weldezo.is.provider.ruleset.ReplaceEnum;
import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.provider.ruleset.RuleAttributeConverterHMap;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleAttributeParser;
import com.weldezo.is.provider.ruleset.RuleAttributeValueMap;
import com.weldezo.is.provider.ruleset.RuleBuilder;
import com.weldezo.is.provider.ruleset.Substitution;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class RuleListHandler extends DefaultHandler implements Factory<Integer> {

    /**
     * Rule opened by a pathrule, rule or asset-rule tag; it is null outside one, and
     * isPathRuleValid tests exactly that.
     */
    private Rule pathRule;
    private RuleBuilder pathRuleBuilder;

    /**
     * Non-null only while inside a queryrule; expression and substitution text then go to
     * queryRuleSubst instead of pathRuleSubst.
     */
    private QueryRule queryRule;
    private QueryRule.Builder queryRuleBuilder;

    private Substitution pathRuleSubst;
    private Substitution queryRuleSubst;

    /**
     * Set when a header tag opens and consumed when it closes, where the element text becomes the
     * value.
     */
    private String headerFieldName;
    private String headerFieldValue;
    private HTTPHeader.ModPolicy modPolicy;

    /**
     * Reset by every startElement, so it holds only the text seen since the most recently opened
     * tag.
     */
    private StringBuffer buffer = new StringBuffer();

    private static final int UNINITIALIZED = -1;

    private static final String TAG_RULE_SET = "ruleset";
    private static final String TAG_PATH_RULE = "pathrule";
    private static final String TAG_RULE = "rule";
    private static final String TAG_ASSET_RULE = "asset-rule";
    private static final String TAG_QUERY_RULE = "queryrule";
    private static final String TAG_EXPRESSION = "expression";
    private static final String TAG_SUBSTITUTION = "substitution";
    private static final String TAG_ADDRESS_FILTER = "addressfilter";
    private static final String TAG_HEADER_FIELD = "header";

    /**
     * Stays -1 until the ruleset tag closes; endDocument uses this sentinel to detect a missing
     * root element.
     */
    private int product = UNINITIALIZED;

    @NotNull
    private final CollectionBuilder<Rule, Integer, ParsingException> receiver;

    private static final Logger LOGGER = Logger.getLogger(RuleListHandler.class.getName());

    RuleListHandler(@NotNull CollectionBuilder<Rule, Integer, ParsingException> receiver) {
        this.receiver = receiver;
    }

    @Override
    @NotNull
    public Integer getProduct() {
        // Returns -1 until the ruleset element has closed, then the receiver's product.
        return product;
    }

    @Override
    public void startElement(@NotNull String uri, @NotNull String localName, @NotNull String qName,
                             @NotNull Attributes attributes) throws SAXParseException {

        try {
            // The three rule tags differ only in the two boolean flags passed to Rule: true/false
            // for pathrule, false/false for rule, false/true for asset-rule.
            if (qName.equals(TAG_PATH_RULE)) {
                Map<String, String> unknownAttributes = attributeMap(attributes);
                // Java evaluates arguments left to right, so extractKnownAttributes first strips
                // recognized names from the map, and the same map then goes in holding only the
                // unrecognized attributes.
                pathRule = new Rule(extractKnownAttributes(unknownAttributes), unknownAttributes, true, false);
                pathRuleBuilder = Rule.ruleBuilder(pathRule);
                pathRuleSubst = new Substitution();
            } else if (qName.equals(TAG_RULE)) {
                Map<String, String> unknownAttributes = attributeMap(attributes);
                pathRule = new Rule(extractKnownAttributes(unknownAttributes), unknownAttributes, false, false);
                pathRuleBuilder = Rule.ruleBuilder(pathRule);
                pathRuleSubst = new Substitution();
                // Only a plain rule tag clears header state on open.
                clearHeaderFields();
            } else if (qName.equals(TAG_ASSET_RULE)) {
                Map<String, String> unknownAttributes = attributeMap(attributes);
                pathRule = new Rule(extractKnownAttributes(unknownAttributes), unknownAttributes, false, true);
                pathRuleBuilder = Rule.ruleBuilder(pathRule);
                pathRuleSubst = new Substitution();
            } else if (qName.equals(TAG_QUERY_RULE)) {
                Map<String, String> unknownAttributes = attributeMap(attributes);
                // A QueryRule takes only the recognized attributes; whatever
                // extractKnownAttributes leaves in the map is dropped.
                queryRule = new QueryRule(extractKnownAttributes(unknownAttributes));
                queryRuleBuilder = QueryRule.queryRuleBuilder(queryRule);
                queryRuleSubst = new Substitution();
            } else if (qName.equals(TAG_HEADER_FIELD)) {
                // The Name attribute is required and matched case-sensitively; without it parsing
                // stops.
                headerFieldName = attributes.getValue(ATTR_HEADER_NAME);
                if (headerFieldName == null) {
                    throw new SAXParseException("header name attribute is missing", null);
                }
                // Without an Action attribute the policy defaults to SET; otherwise the value is
                // upper-cased before the enum lookup, so any letter case matches, and a name
                // matching no constant makes valueOf throw IllegalArgumentException.
                String modPolicyString = attributes.getValue(ATTR_MOD_POLICY);
                if (modPolicyString == null) {
                    modPolicy = HTTPHeader.ModPolicy.SET;
                } else {
                    modPolicyString = modPolicyString.toUpperCase();
                    modPolicy = HTTPHeader.ModPolicy.valueOf(modPolicyString);
                }
            } else {
                // Other known tags open no state; this check runs only when assertions are
                // enabled.
                assert VALID_TAGS.contains(qName);
            }

            // start collecting character data for this element afresh
            buffer.setLength(0);
        } catch (ConversionException e) {
            // Attribute conversion failures surface to the SAX parser as a parse error with no
            // locator.
            throw new SAXParseException(e.getMessage(), null);
        }
    }

    /**
     * Used only by the assertion in startElement.
     */
    private static final Set<String> VALID_TAGS = CollectionUtil.hashSetOf(
            TAG_RULE_SET,
            TAG_PATH_RULE,
            TAG_RULE,
            TAG_QUERY_RULE,
            TAG_EXPRESSION,
            TAG_SUBSTITUTION,
            TAG_ADDRESS_FILTER,
            TAG_HEADER_FIELD);

    private static final String ATTR_HEADER_NAME = "Name";
    private static final String ATTR_MOD_POLICY = "Action";

    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may split one element's text across several calls, so text is appended rather
        // than assigned.
        buffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXParseException {
        try {
            if (qName.equals(TAG_PATH_RULE) || qName.equals(TAG_RULE) || qName.equals(TAG_ASSET_RULE)) {
                // Copies the collected expression and substitution into the builder, builds the
                // rule and passes it on, then nulls the state so stray query rules, filters or
                // headers after it are ignored.
                pathRuleBuilder.expression = pathRuleSubst.getExpression();
                pathRuleBuilder.substitution = pathRuleSubst.getSubstitution();
                receiver.add(pathRuleBuilder.getProduct());
                pathRule = null;
                pathRuleSubst = null;
                pathRuleBuilder = null;
            } else if (qName.equals(TAG_QUERY_RULE)) {
                // A queryrule outside any rule is discarded rather than reported.
                if (!isPathRuleValid()) {
                    queryRule = null;
                    queryRuleSubst = null;
                    queryRuleBuilder = null;
                    return;
                }
                queryRuleBuilder.expression = queryRuleSubst.getExpression();
                queryRuleBuilder.substitution = queryRuleSubst.getSubstitution();

                pathRuleBuilder.queryRules.add(queryRuleBuilder.getProduct());
                queryRule = null;
                queryRuleSubst = null;
                queryRuleBuilder = null;
            } else if (qName.equals(TAG_EXPRESSION)) {
                // The expression text is compiled as a regular expression as is, untrimmed, and
                // goes to the query rule when one is open, else to the path rule.
                if (!isSubstitutionValid()) {
                    return;
                }
                String value = buffer.toString();
                Pattern regEx = Pattern.compile(value);
                if (queryRule != null) {
                    queryRuleSubst.setExpression(regEx, value);
                } else {
                    pathRuleSubst.setExpression(regEx, value);
                }
            } else if (qName.equals(TAG_SUBSTITUTION)) {
                if (!isSubstitutionValid()) {
                    return;
                }
                String value = buffer.toString();
                if (queryRule != null) {
                    queryRuleSubst.setSubstitution(value);
                } else {
                    pathRuleSubst.setSubstitution(value);
                }
            } else if (qName.equals(TAG_ADDRESS_FILTER)) {
                if (!isPathRuleValid()) {
                    return;
                }
                // Surrounding whitespace is trimmed; an empty filter element yields a list of one
                // default IPAddressFilter instead of an empty list.
                String value = buffer.toString().trim();
                List<IPAddressFilter> filters;
                if (value.isEmpty()) {
                    filters = CollectionUtil.list();
                    filters.add(IPAddressFilter.ipAddressFilter());
                } else {
                    filters = IPAddressFilterListParser.ipAddressFilterListParser().parse(value);
                }
                // marshal the filter list
                try {
                    // The filters are stored in marshalled string form; if marshalling fails the
                    // error is logged and the rule gets an empty array instead of aborting the
                    // parse.
                    pathRuleBuilder.addressList = Rule.IP_ADDRESS_FILTER_ADAPTER.marshal(ArrayUtil.toArray(IPAddressFilter.class, filters));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "error marshalling address filters", e);
                    pathRuleBuilder.addressList = new String[0];
                }
            } else if (qName.equals(TAG_HEADER_FIELD)) {
                if (!isPathRuleValid()) {
                    return;
                }
                // The header value is kept untrimmed, and header state is cleared after use so the
                // next header starts fresh.
                headerFieldValue = buffer.toString();
                pathRuleBuilder.headerFields.add(new HTTPHeader(headerFieldName, headerFieldValue, modPolicy));
                clearHeaderFields();
            } else if (qName.equals(TAG_RULE_SET)) {
                // complete() must run before getProduct() so the receiver can finish its result.
                receiver.complete();
                product = receiver.getProduct();
            } else {
                // Unlike the check in startElement, this always throws, even with assertions
                // disabled.
                throw new AssertionError(qName);
            }
        } catch (ParsingException e) {
            // ParsingException from the receiver or the filter parser is reported using its title.
            throw new SAXParseException(e.getTitle(), null);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Product still being the sentinel means the ruleset tag never closed.
        if (product == UNINITIALIZED) {
            throw new SAXException("Missing root element (<ruleset>)");
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException {
        // DefaultHandler ignores recoverable errors by default; rethrowing makes them abort the
        // parse.
        throw e;
    }

    private boolean isPathRuleValid() {
        return pathRule != null;
    }

    private boolean isSubstitutionValid() {
        // && binds tighter than ||, so this is true when the query rule and its substitution are
        // both open, or whenever a path rule substitution exists.
        return queryRule != null && queryRuleSubst != null || pathRuleSubst != null;
    }

    @NotNull
    private static Map<String, String> attributeMap(@NotNull Attributes attributes) {
        // Keys are qualified attribute names; well-formed XML cannot repeat one on an element.
        Map<String, String> result = CollectionUtil.map(attributes.getLength());
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            result.put(name, value);
        }
        return result;
    }

    @NotNull
    private static RuleAttributeValueMap extractKnownAttributes(@NotNull Map<String, String> attributes) throws
            ConversionException {

        // Defaults go in first so that attributes given on the element overwrite them.
        RuleAttributeValueMap.Builder result = RuleAttributeValueMap.ruleAttributeValueMapBuilder();
        result.put(RuleAttributeEnum.NAME, "Unnamed Rule");
        result.put(RuleAttributeEnum.ONMATCH, OnMatchEnum.BREAK);
        result.put(RuleAttributeEnum.REPLACE, ReplaceEnum.FIRST);
        result.put(RuleAttributeEnum.REQUESTTYPE, RuleSetRequestType.ALLOW_ALL);
        // Iterates over a copy because recognized entries are removed from the map inside the
        // loop, which would otherwise break iteration.
        for (Map.Entry<String, String> entry : CollectionUtil.copy(attributes.entrySet())) {
            String name = entry.getKey();
            String value = entry.getValue();
            try {
                RuleAttributeEnum<?> key = RuleAttributeParser.ruleAttributeEnumParser().parse(name);
                // DIGIMARCID="enable" is stored as EXTRACTDIGIMARCID = true instead of under its
                // own key; any other value is converted and stored under the attribute's own key.
                if (key == RuleAttributeEnum.DIGIMARCID && "enable".equals(value)) {
                    result.put(RuleAttributeEnum.EXTRACTDIGIMARCID, true);
                } else if (key == RuleAttributeEnum.DIGIMARCINFO && "enable".equals(value)) {
                    result.put(RuleAttributeEnum.EXTRACTDIGIMARCINFO, true);
                } else {
                    storeAttribute(key, value, result);
                }
                // Only recognized names are removed; an unrecognized name throws ParsingException
                // first, is logged, and stays in the map.
                attributes.remove(name);
            } catch (ParsingException ignore) {
                LOGGER.log(Level.WARNING, "skipping unrecognized attribute: " + name);
            }
        }
        return result.getProduct();
    }

    /**
     * The type parameter ties the converted value to the key's type, which a wildcard key cannot
     * express at the call site.
     */
    private static <T> void storeAttribute(RuleAttributeEnum<T> key, String value, RuleAttributeValueMap.Builder result) {
        result.put(key, RuleAttributeConverterHMap.convertAttribute(key, value));
    }

    private void clearHeaderFields() {
        headerFieldName = null;
        headerFieldValue = null;
        modPolicy = null;
    }

}
