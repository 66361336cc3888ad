/*
 * Parses a rule set from an XML input source with a new SAX parser. RuleListHandler hands each
 * rule to an anonymous collection builder, which appends it to a list, and that list is returned.
 * Read and parse errors become a ParsingException with code 4 and the source name in front.
 */
package com.weldezo.is.catalog.ruleset;

import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a rule set document (&lt;ruleset&gt; with &lt;rule&gt;, &lt;pathrule&gt;, &lt;asset-rule&gt;
 * elements) into its rules, in document order. A document that is not a rule set fails with code 4.
 */
public class RuleSetParser {

    /**
     * Holds no state, so one shared instance serves every caller, and the private constructor
     * keeps it the only one.
     */
    private static final RuleSetParser INSTANCE = new RuleSetParser();

    @NotNull
    public static RuleSetParser ruleSetParserImpl() {
        return INSTANCE;
    }

    @NotNull
    public List<Rule> parse(@NotNull InputSource source, @NotNull String name) throws ParsingException {
        final List<Rule> result = CollectionUtil.list();
        CollectionBuilder<Rule, Integer, ParsingException> receiver = new CollectionBuilder<Rule, Integer, ParsingException>() {
            @Override
            public void add(@NotNull Rule element) {
                result.add(element);
            }

            @Override
            public void complete() {
            }

            @Override
            @NotNull
            public Integer getProduct() {
                return result.size();
            }
        };
        try {
            // The factory and the parser are made anew for each call, so concurrent parses share
            // no parser.
            SAXParserFactory.newInstance().newSAXParser().parse(source, new RuleListHandler(receiver));
        } catch (SAXException e) {
            // The message starts with the name, for example "rules.xml: " followed by the SAX
            // error text.
            throw new ParsingException(4, name + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ParsingException(4, name + ": " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            // A default factory is expected to build a plain parser, so a failure here is treated
            // as a broken runtime, not as bad input.
            throw new AssertionError(e);
        }
        return result;
    }

    private RuleSetParser() {
    }
}
