/*
 * Parses a comma-separated list of address filters, trimming each entry, and then merges complete
 * runs of neighbouring networks into shorter prefixes. It merges twice: single hosts (/128) that
 * fill a whole /120 become one /120 filter, and then /120 filters that fill a whole /112 become
 * one /112. Filters with any other prefix pass through unchanged. The merge can change the order
 * of entries and drops duplicates within a group.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.ListParser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IPAddressFilterListParser implements Parser<List<IPAddressFilter>> {

    public static Parser<List<IPAddressFilter>> ipAddressFilterListParser() {
        return INSTANCE;
    }

    @Override
    @NotNull
    public List<IPAddressFilter> parse(@NotNull String value) throws ParsingException {
        List<IPAddressFilter> filters = LIST_PARSER.parse(value);
        // The order of these two calls matters: /120 filters produced by the first call can then
        // be merged by the second.
        filters = extractRanges(filters, IPAddress.IPV6_NUM_BITS);
        filters = extractRanges(filters, IPAddress.IPV6_NUM_BITS - 8);
        return filters;
    }

    // PRIVATE

    private static final Parser<List<IPAddressFilter>> INSTANCE = new IPAddressFilterListParser();

    private static final Parser<List<IPAddressFilter>> LIST_PARSER = ParserUtil.trimFilter(ListParser.listParser(
        IPAddressFilterParser.ipAddressFilterParser(), ",", ""));

    private IPAddressFilterListParser() {
    }

    @NotNull
    private static List<IPAddressFilter> extractRanges(
        @NotNull Collection<IPAddressFilter> filters, int matchPrefixSize) {

        assert matchPrefixSize > 8 : matchPrefixSize;
        int targetPrefixSize = matchPrefixSize - 8;
        int maxElements = 256;

        List<IPAddressFilter> result = CollectionUtil.list(filters.size());
        
        Set<IPAddressFilter> addressSet = CollectionUtil.hashSet(maxElements);
        // The starting group is the zero address at full length, so only a filter whose address is
        // all zeros can join it before the first switch.
        IPAddressFilter routingAddress = IPAddressFilter.ipAddressFilter(IPAddress.ipAddress(), IPAddress.IPV6_NUM_BITS);

        for (IPAddressFilter filter : filters) {
            if (filter.prefixSize != matchPrefixSize) {
                result.add(filter);
                continue;
            }
            // The set removes duplicates, so a repeated entry never counts toward the 256.
            if (routingAddress.matches(filter.address)) {
                addressSet.add(filter);
            } else {
                // a complete set of addresses collapses into one shorter-prefix filter
                if (addressSet.size() == maxElements) {
                    result.add(routingAddress);
                } else {
                    result.addAll(addressSet);
                }
                addressSet.clear();
                addressSet.add(filter);
                // A new group starts from the filter that broke the old one, with a prefix 8 bits
                // shorter.
                routingAddress = IPAddressFilter.ipAddressFilter(filter.address, targetPrefixSize);
            }
        }

        // Flushes the last open group, which the loop only writes out when a different network
        // begins.
        if (addressSet.size() == maxElements) {
            result.add(routingAddress);
        } else {
            result.addAll(addressSet);
        }

        return result;
    }
}
