/*
 * Turns the text of an address into 16 octets. Text without a colon is IPv4: its four octets go
 * after a ::ffff: mapping prefix. Other text is read as hex groups of two octets each, with the
 * position of a single "::" recorded so that IPAddress.ipAddress can fill in the zero groups. A
 * dotted IPv4 tail may replace the last two groups. Any error gives ParsingException code 4.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Parses a dotted IPv4 address (kept IPv4-mapped) or an IPv6 address of hex groups, where "::"
 * stands for a run of zero groups and the last 32 bits may be written as dotted IPv4.
 */
public class IPAddressParser implements Parser<IPAddress> {

    @NotNull
    public static Parser<IPAddress> ipAddressParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public IPAddress parse(@NotNull String value) throws ParsingException {
        byte[] octets = new byte[IPAddress.NUM_OCTETS];
        if (value.indexOf(':') == -1) {
            octets[10] = (byte) 0xFF;
            octets[11] = (byte) 0xFF;
            parseIPv4(value, value, octets, IPAddress.IPV4_OFFSET / 8);
            return IPAddress.ipAddress(octets);
        }
        // zeroPadIdx is the octet position where "::" stands, or -1 when there is none. length
        // counts the octets written so far.
        int zeroPadIdx = -1;
        int length = 0;
        int idx = 0;
        if (value.startsWith("::")) {
            zeroPadIdx = 0;
            idx = 2;
        }
        while (idx < value.length()) {
            int end = value.indexOf(':', idx);
            String group = value.substring(idx, end == -1 ? value.length() : end);
            if (end == -1 && group.indexOf('.') != -1) {
                length = parseIPv4(value, group, octets, length);
                break;
            }
            // Rejects a ninth group ("1:2:3:4:5:6:7:8:9"), more than four hex digits ("12345::")
            // and an empty group, such as one left by a lone leading colon.
            if (length + 2 > octets.length || group.isEmpty() || group.length() > 4) {
                throw invalid(value);
            }
            int v = parseHex(value, group);
            octets[length++] = (byte) (v >> 8);
            octets[length++] = (byte) v;
            if (end == -1) {
                break;
            }
            idx = end + 1;
            // Two colons in a row mark the zero run, so a second "::", as in "1::2::3", fails.
            if (value.startsWith(":", idx)) {
                // "::" may stand only once, and must leave at least one zero group.
                if (zeroPadIdx != -1) {
                    throw invalid(value);
                }
                zeroPadIdx = length;
                idx++;
            } else if (idx == value.length()) {
                // A single trailing colon leaves no group after it.
                throw invalid(value);
            }
        }
        // Without "::" all 16 octets must be written. With it, at most 14 may be, so that at least
        // one zero group remains.
        if (zeroPadIdx == -1 ? length != octets.length : length > octets.length - 2) {
            throw invalid(value);
        }
        return IPAddress.ipAddress(octets, length, zeroPadIdx);
    }

    // PRIVATE

    private static final Parser<IPAddress> INSTANCE = new IPAddressParser();

    private IPAddressParser() {
    }

    /**
     * Writes the four octets of a dotted IPv4 address at offset and returns the offset after them.
     */
    private static int parseIPv4(@NotNull String value, @NotNull String ipv4, @NotNull byte[] octets, int offset)
        throws ParsingException {
        String[] parts = ipv4.split("\\.", -1);
        // split with limit -1 keeps trailing empty parts, so "1.2.3." yields four parts and its
        // empty last part is caught below, while "10.0.0" has only three.
        if (parts.length != 4 || offset + 4 > octets.length) {
            throw invalid(value);
        }
        for (String part : parts) {
            // The part is checked to be at most three digits before parseInt, so no sign or
            // overflow reaches it. "256" fails the 255 limit.
            if (part.isEmpty() || part.length() > 3 || !isDigits(part) || Integer.parseInt(part) > 255) {
                throw invalid(value);
            }
            octets[offset++] = (byte) Integer.parseInt(part);
        }
        return offset;
    }

    private static int parseHex(@NotNull String value, @NotNull String group) throws ParsingException {
        int v = 0;
        for (int i = 0; i < group.length(); i++) {
            int digit = Character.digit(group.charAt(i), 16);
            if (digit == -1) {
                throw invalid(value);
            }
            // Since a group has at most four digits, v fits in 16 bits; the caller splits it into
            // a high and a low octet.
            v = (v << 4) | digit;
        }
        return v;
    }

    private static boolean isDigits(@NotNull String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static ParsingException invalid(@NotNull String value) {
        ParsingException e = new ParsingException(4, "Invalid IP address", null);
        e.setProperty("value", value);
        return e;
    }
}
