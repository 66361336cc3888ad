/*
 * Turns an HTML image map into hot spots. The parser finds each area tag with a regex and reads
 * its attributes. Shape and coords go to area(), which builds a java.awt Area from the integers
 * that coords() parses. Every other attribute becomes a localized property in a sorted map. The
 * patterns and the parser hold no per-call state, so the one static parser instance is shared by
 * every caller.
 */
package com.weldezo.is.ps.provider.parsers;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.catalog.util.localization.LocalizedTextParser;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A record's hot spots from an HTML image map: each &lt;area&gt; tag gives one hot spot, its shape
 * (rect "x1,y1,x2,y2", circle "x,y,r", poly "x1,y1,x2,y2,...", default: none) from shape and
 * coords, and every other attribute as a (localizable) property. Empty text has none.
 */
public class HTMLMapConverter {

    /**
     * The word boundary after "area" keeps tags such as "<areas>" from matching. Group 1 is the
     * raw attribute text up to the next '>'.
     */
    private static final Pattern AREA = Pattern.compile("<area\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * The value is double-quoted, single-quoted or bare up to whitespace or '>'. Exactly one of
     * groups 2 to 4 is set for each match.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private static final Parser<List<HotSpot>> PARSER = new Parser<List<HotSpot>>() {
        @Override
        @NotNull
        public List<HotSpot> parse(@NotNull String value) throws ParsingException {
            List<HotSpot> result = CollectionUtil.list();
            for (Matcher area = AREA.matcher(value); area.find(); ) {
                Map<String, LocalizedText> props = CollectionUtil.treeMap();
                // A tag with no shape attribute is treated as a rectangle, so four coords and no
                // shape still give a rect.
                String shape = "rect";
                String coords = null;
                for (Matcher attribute = ATTRIBUTE.matcher(area.group(1)); attribute.find(); ) {
                    // Lower-casing makes SHAPE and shape the same name. A repeated attribute
                    // overwrites the earlier one, in props as well as in shape and coords.
                    String name = attribute.group(1).toLowerCase();
                    String text = attribute.group(2) != null ? attribute.group(2)
                                  : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                    if (name.equals("shape")) {
                        shape = text.toLowerCase();
                    } else if (name.equals("coords")) {
                        coords = text;
                    } else {
                        props.put(name, LocalizedTextParser.localizedTextParser().parse(text));
                    }
                }
                // A "default" area gets a null Area but still becomes a hot spot carrying its
                // properties.
                result.add(new HotSpot(area(shape, coords), props));
            }
            return result;
        }
    };

    @NotNull
    public static Parser<List<HotSpot>> htmlMapParser() {
        return PARSER;
    }

    /**
     * Unknown shapes and wrong coordinate counts fail with code 4.
     */
    @Nullable
    private static Area area(@NotNull String shape, @Nullable String coords) throws ParsingException {
        // "default" is checked before the coords are parsed, so its coords are ignored even when
        // malformed.
        if (shape.equals("default")) {
            return null;
        }
        int[] c = coords(coords);
        if ((shape.equals("rect") || shape.equals("rectangle")) && c.length == 4) {
            // The corners may come in either order. For example, "30,40,10,20" gives x=10, y=20,
            // width 20 and height 20.
            return new Area(new Rectangle(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1])));
        } else if ((shape.equals("circle") || shape.equals("circ")) && c.length == 3) {
            // The circle becomes its bounding ellipse. For example, "50,50,10" gives a 20 by 20
            // box at (40,40).
            return new Area(new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]));
        } else if ((shape.equals("poly") || shape.equals("polygon")) && c.length >= 6 && c.length % 2 == 0) {
            Polygon polygon = new Polygon();
            for (int i = 0; i < c.length; i += 2) {
                polygon.addPoint(c[i], c[i + 1]);
            }
            return new Area(polygon);
        }
        // This is reached for an unknown shape or a wrong count, such as a rect with three values
        // or a poly with five.
        throw new ParsingException(4, "Bad map area: shape=" + shape + " coords=" + coords, null);
    }

    @NotNull
    private static int[] coords(@Nullable String coords) throws ParsingException {
        // Null or blank coords give no numbers, which only the default shape accepts.
        if (coords == null || coords.trim().isEmpty()) {
            return new int[0];
        }
        // String.split drops trailing empty parts, so "1,2," yields two values. An empty middle
        // part, as in "1,,2", fails in parseDouble.
        String[] parts = coords.split(",");
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                // Decimals are accepted and rounded half up, so "12.5" becomes 13.
                result[i] = (int) Math.round(Double.parseDouble(parts[i].trim()));
            }
        } catch (NumberFormatException e) {
            throw new ParsingException(4, "Bad map coords: " + coords, e);
        }
        return result;
    }

    private HTMLMapConverter() {
    }
}
