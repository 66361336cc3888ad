/*
 * Turns hot spots into image map areas for XML or JSON responses. Both public methods pass each
 * hot spot through getAttributes, which builds one key-sorted attribute map: the localized
 * properties, plus a shape and, for outlined spots, coords.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.XMLUtil;

import java.awt.geom.PathIterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hot spots as an image map: an area each, its outline as a polygon (shape "poly", coords
 * "x1,y1,x2,y2,...") or shape "default", with its localized properties (href, alt ...).
 */
public final class HotSpotResponseGenerator {

    @NotNull
    public static Element createHotspotXmlElement(@NotNull Document doc, @NotNull LocaleMap localeMap,
                                                  @NotNull String locale, @NotNull List<HotSpot> hotSpots) {
        final Element map = XMLUtil.createElement(doc, "map");
        for (HotSpot hotSpot : hotSpots) {
            final Element area = XMLUtil.createElement(doc, "area");
            XMLUtil.appendAsAttributes(area, getAttributes(localeMap, locale, hotSpot));
            map.appendChild(area);
        }
        return map;
    }

    @NotNull
    public static JSONObject createHotspotJsonObject(@NotNull LocaleMap localeMap, @NotNull String locale,
                                                     @NotNull List<HotSpot> hotSpots) {
        final JSONObject map = new JSONObject();
        for (HotSpot hotSpot : hotSpots) {
            // accumulate keeps a single hot spot as an object under "area" and turns the value
            // into an array from the second one on.
            map.accumulate("area", getAttributes(localeMap, locale, hotSpot));
        }
        return map;
    }

    @NotNull
    private static Map<String, String> getAttributes(@NotNull LocaleMap localeMap, @NotNull String locale,
                                                     @NotNull HotSpot hotSpot) {
        // A TreeMap keeps the attributes in key order. shape and coords are put after the
        // properties, so they replace any property with the same name.
        final Map<String, String> result = new TreeMap<String, String>();
        for (Map.Entry<String, LocalizedText> property : hotSpot.getProperties().entrySet()) {
            result.put(property.getKey(), property.getValue().get(localeMap, locale));
        }
        if (hotSpot.isDefault()) {
            result.put("shape", "default");
        } else {
            final StringBuilder coords = new StringBuilder();
            // currentSegment fills up to three x,y pairs, as a cubic segment does.
            final double[] point = new double[6];
            for (PathIterator i = hotSpot.getPathIterator(); !i.isDone(); i.next()) {
                // a segment's end point: curves are written by their end points
                final int type = i.currentSegment(point);
                // The index of the segment's end point: a quad fills four values and ends at 2, a
                // cubic ends at 4, and moveto and lineto end at 0.
                final int end = type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 4 : 0;
                // Close has no point of its own. A square moveto(0,0), lineto(10,0),
                // lineto(10,10), close gives "0,0,10,0,10,10", each value rounded to the nearest
                // integer.
                if (type != PathIterator.SEG_CLOSE) {
                    coords.append(coords.length() == 0 ? "" : ",").append(Math.round(point[end])).append(',')
                          .append(Math.round(point[end + 1]));
                }
            }
            result.put("shape", "poly");
            result.put("coords", coords.toString());
        }
        return result;
    }

    private HotSpotResponseGenerator() {
    }
}
