/*
 * Turns text into ZoomTargets. The text passes through FidTextParser and then a properties parser,
 * and each resulting key of the form "target.<n>.<attr>" sets one field on the builder at index n.
 * The builder list grows on demand, so gaps become default builders. The shared instance is
 * non-pedantic: it logs and skips a bad property instead of failing the whole parse. Builders are
 * turned into targets in index order at the end.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedTextParser;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.PropertiesStringParser;
import com.weldezo.is.util.text.parsers.RectParser;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class ZoomTargetsParser implements Parser<ZoomTargets> {
    @NotNull
    public static Parser<ZoomTargets> zoomTargetsParser() {
        return ZOOM_TARGETS_PARSER;
    }

    @NotNull
    public ZoomTargets parse(@NotNull String text) throws ParsingException {
        // The output of FidTextParser is parsed as properties; that map's iteration order decides
        // the order in which properties are applied.
        final Map<String, String> props =
                PropertiesStringParser.propertiesStringParser().parse(FidTextParser.FID_TEXT_PARSER.parse(text));

        final List<ZoomTarget.Builder> targets = CollectionUtil.list();

        for (Map.Entry<String, String> entry : props.entrySet()) {
            final String name = entry.getKey().trim(); // name of property e.g. "target.0.label"
            final String value = entry.getValue().trim(); // corresponding value

            // Splits on dots. Keys with fewer than three parts make a nextToken call throw
            // NoSuchElementException, which is handled below. Tokens after the third are ignored,
            // so "target.0.label.x" sets the label.
            final StringTokenizer tok = new StringTokenizer(name, ".");
            try {
                if (!"target".equals(tok.nextToken())) {
                    throw new ParsingException(4, "Zoom target property did not start with 'target.'", null);
                }

                final int targetNumber = IntegerParser.NONNEGATIVE.parse(tok.nextToken());
                // Checked before the list grows, so one key such as "target.100000.rect" is
                // rejected instead of allocating 100001 builders.
                if (targetNumber >= ZoomTargets.MAX_TARGET_COUNT) {
                    throw new ParsingException(4, "Zoom target number " + targetNumber + " exceeds the maximum of " + (ZoomTargets.MAX_TARGET_COUNT - 1), null);
                }

                final String attr = tok.nextToken();
                // Attribute names match case-insensitively, so "Frame" and "FRAME" both set the
                // frame.
                if (attr.equalsIgnoreCase("frame")) {
                    // An empty frame value neither sets the frame nor creates a builder for that
                    // index.
                    if (!value.isEmpty()) {
                        targetBuilder(targets, targetNumber).frame = IntegerParser.NONNEGATIVE.parse(value);
                    }
                } else if (attr.equalsIgnoreCase("rect")) {
                    targetBuilder(targets, targetNumber).rect = RectInt.rectInt(RectParser.RECT_PARSER.parse(value));
                } else if (attr.equalsIgnoreCase("label")) {
                    targetBuilder(targets, targetNumber).label = LocalizedTextParser.localizedTextParser().parse(value);
                } else if (attr.equalsIgnoreCase("userdata")) {
                    targetBuilder(targets, targetNumber).userData = LocalizedTextParser.localizedTextParser().parse(value);
                } else {
                    throw new ParsingException(4, "Zoom target property has an unknown attribute name '" + attr + "'", null);
                }
            }
            catch (ParsingException ex) {
                // In lenient mode the bad property is logged with its value, not its key, and
                // parsing goes on with the next entry; fields already set on other builders stay.
                if (!pedantic) {
                    LOGGER.log(Level.WARNING, "Invalid zoom target property: " + value + ", ignored." + ex.getMessage());
                    LOGGER.log(Level.FINE, "Reason:", ex);
                } else {
                    // In pedantic mode the whole input text goes into the message, and the first
                    // bad property aborts the parse.
                    throw new ParsingException(4, "Unable to parse zoom target specification: " + text, ex);
                }
            }
            catch (NoSuchElementException ex) {
                // Raised when a key has too few dot-separated parts; it is handled the same way as
                // a parsing error.
                if (!pedantic) {
                    LOGGER.log(Level.WARNING, "Invalid zoom target property: " + value + ", ignored." + ex.getMessage());
                    LOGGER.log(Level.FINE, "Reason:", ex);
                } else {
                    throw new ParsingException(4, "Unable to parse zoom target specification: " + text, ex);
                }
            }
        }
        return new ZoomTargets.Builder().addAll(targets).getProduct();
    }

////// INTERNALS

    // returns the builder for the given target number, growing the list as needed
    @NotNull
    private static ZoomTarget.Builder targetBuilder(@NotNull List<ZoomTarget.Builder> targets, int num) {
        assert num >= 0;
        // Fills any gap up to num with default builders: setting only target 2 on an empty list
        // adds three builders, at indexes 0, 1 and 2.
        while (targets.size() <= num) {
            targets.add(new ZoomTarget.Builder());
        }
        return targets.get(num);
    }

    private static final Logger LOGGER = Logger.getLogger(ZoomTargetsParser.class.getName());

    private final boolean pedantic;

    private ZoomTargetsParser(boolean pedantic) {
        this.pedantic = pedantic;
    }

    /**
     * The only shared instance is lenient, so callers of zoomTargetsParser() never get pedantic
     * failures.
     */
    private static final Parser<ZoomTargets> ZOOM_TARGETS_PARSER = new ZoomTargetsParser(false);
}
