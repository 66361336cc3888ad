/*
 * Parses a ruleset held in a String with RuleSetParser, adds each resulting Rule to the receiver
 * and returns the count. Only ParsingException is turned into a logged zero result; other
 * exceptions propagate to the caller. The reader is closed and the instance marked consumed in
 * finally, so each instance allows one call.
 */
package com.weldezo.is.catalog.ruleset;

import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;

import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

public class RuleSetStringParser {

    /**
     * Log records go under RuleSetParser's logger name, not this class's.
     */
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(RuleSetParser.class.getName());

    @NotNull
    public static RuleSetStringParser ruleSetStringParser(@NotNull CollectionBuilder<Rule, Integer, ParsingException> receiver) {
        return new RuleSetStringParser(receiver);
    }

    @NotNull
    private final CollectionBuilder<Rule, Integer, ParsingException> receiver;

    private boolean consumed;

    // returns number of rules in ruleset String (or zero if string is malformed)
    public Integer parse(@NotNull String xmlData) {
        assert !consumed;
        StringReader in = new StringReader(xmlData);
        InputSource inputSource = new InputSource(in);
        try {
            // A fixed stream name stands in for a filename, since a string has none.
            List<Rule> ruleList = RuleSetParser.ruleSetParserImpl().parse(inputSource, "(no filename)");
            for (Rule rule : ruleList) {
                receiver.add(rule);
            }
            return ruleList.size();
        } catch (ParsingException e) {
            LOGGER.log(Level.WARNING,
                    "Failed to load Ruleset from string. Cause: " + e.getMessage());
            LOGGER.log(Level.FINER, "Reason: ", e);
            return 0;
        } finally {
            // Closing quietly means a close failure cannot replace the result or the exception
            // already in flight.
            IOUtils.closeQuietly(in);
            consumed = true;
        }
    }

    private RuleSetStringParser(@NotNull CollectionBuilder<Rule, Integer, ParsingException> receiver) {
        this.receiver = receiver;
    }
}
