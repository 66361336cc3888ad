/*
 * Turns one filter entry into an IPAddressFilter. The address part goes to IPAddressParser, and
 * the prefix size is checked against the address family and then widened into a 128-bit prefix.
 * Errors come out as ParsingException code 4 carrying the raw value.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParsingException;

import org.jetbrains.annotations.NotNull;

/**
 * Parses "address[/bits]" with spaces around it. The bits of an IPv4 address count from its
 * IPv4-mapped form, so "10.0.0.0/8" has prefix 104; without bits the whole address must match.
 */
public class IPAddressFilterParser implements Parser<IPAddressFilter> {

    @NotNull
    public static Parser<IPAddressFilter> ipAddressFilterParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public IPAddressFilter parse(@NotNull String value) throws ParsingException {
        String text = value.trim();
        int slash = text.indexOf('/');
        String address = slash == -1 ? text : text.substring(0, slash);
        boolean ipv4 = address.indexOf(':') == -1;
        // Without a slash the prefix is the whole 128 bits, which also covers an IPv4 address in
        // its mapped form.
        int prefixSize = IPAddress.IPV6_NUM_BITS;
        if (slash != -1) {
            String bits = text.substring(slash + 1);
            int maxBits = ipv4 ? IPAddress.IPV4_NUM_BITS : IPAddress.IPV6_NUM_BITS;
            try {
                prefixSize = Integer.parseInt(bits);
            } catch (NumberFormatException e) {
                throw invalid(value, e);
            }
            if (prefixSize < 0 || prefixSize > maxBits) {
                throw invalid(value, null);
            }
            if (ipv4) {
                prefixSize += IPAddress.IPV4_OFFSET;
            }
        }
        return IPAddressFilter.ipAddressFilter(IPAddressParser.ipAddressParser().parse(address), prefixSize);
    }

    // PRIVATE

    private static final Parser<IPAddressFilter> INSTANCE = new IPAddressFilterParser();

    private IPAddressFilterParser() {
    }

    @NotNull
    private static ParsingException invalid(@NotNull String value, Throwable cause) {
        ParsingException e = new ParsingException(4, "Invalid IP address filter", cause);
        e.setProperty("value", value);
        return e;
    }
}
