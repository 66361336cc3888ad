/*
 * Parses a ruleset from an input stream with RuleSetParser, adds each resulting Rule to the
 * receiver and returns the rule count. Any failure is logged and yields zero. Each instance allows
 * one call: consumed is set in finally, so a second call trips the assertion when assertions are
 * on.
 */
package com.weldezo.is.catalog.ruleset;

import com.weldezo.is.provider.ruleset.Rule;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.CollectionBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

public class RuleSetFileParser {

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(RuleSetFileParser.class.getName());

    @NotNull
    public static RuleSetFileParser ruleSetFileParser(@NotNull CollectionBuilder<Rule, Integer, ParsingException> receiver) {
        return new RuleSetFileParser(receiver);
    }

    @NotNull
    private final CollectionBuilder<Rule, Integer, ParsingException> receiver;

    private boolean consumed;

    // returns number of rules in ruleset file (or zero on failure)
    public Integer parse(@NotNull InputStream inputStream, @NotNull String streamName) {
        assert !consumed;
        try {
            InputSource inputSource = new InputSource(inputStream);
            // Rules reach the receiver only after the whole stream parsed, so a parse failure adds
            // none; a failing receiver.add mid-loop leaves the earlier rules added and still
            // returns zero.
            List<Rule> ruleList = RuleSetParser.ruleSetParserImpl().parse(inputSource, streamName);
            for (Rule rule : ruleList) {
                receiver.add(rule);
            }
            return ruleList.size();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load Ruleset from input stream. Cause: " + e.getMessage());
            LOGGER.log(Level.FINER, "Reason: ", e);
            return 0;
        } finally {
            consumed = true;
        }
    }

    private RuleSetFileParser(@NotNull CollectionBuilder<Rule, Integer, ParsingException> receiver) {
        this.receiver = receiver;
    }
}
