/*
 * Tests client address filtering. Filter lists are parsed from comma-separated text, and
 * addresses, with an optional override address and a list of hosts allowed to give one, are
 * checked against them. Other cases cover full runs of hosts merging into one filter, how
 * addresses print, and which malformed entries fail with code 4.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IPAddressFilterTest {

    @Test
    public void clientAddressCheck() throws Exception {
        // Spaces around the list and a missing space after a comma are accepted. The IPv6 entry
        // prints with all eight groups.
        List<IPAddressFilter> filters = IPAddressFilterListParser.ipAddressFilterListParser()
            .parse(" 10.1.2.0/24, 192.168.0.7,2001:db8::/32 ");
        // Entries of a run come out in set order.
        assertEquals("[10.1.2.0/24, 192.168.0.7, 2001:db8:0:0:0:0:0:0/32]", new TreeSet<String>(strings(filters)).toString());
        List<IPAddressFilter> proxies = IPAddressFilterListParser.ipAddressFilterListParser().parse("172.16.0.0/12");
        Option<String> none = Option.none();

        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "10.1.2.77", none, proxies));
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "192.168.0.7", none, proxies));
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "2001:db8:5::9", none, proxies));
        assertFalse(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "10.1.3.1", none, proxies));
        assertFalse(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "192.168.0.8", none, proxies));
        assertFalse(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "2001:db9::1", none, proxies));
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "127.0.0.1", none, proxies));
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "::1", none, proxies));
        // The override address counts only for a caller among the override hosts.
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "172.20.0.5", Option.some("10.1.2.9"), proxies));
        assertFalse(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "172.20.0.5", Option.some("10.9.9.9"), proxies));
        assertFalse(IPAddressFilterUtil.ipAddressMatchesFilters(filters, "172.15.0.5", Option.some("10.1.2.9"), proxies));
        // An empty filter list lets any address through.
        assertTrue(IPAddressFilterUtil.ipAddressMatchesFilters(Collections.<IPAddressFilter>emptyList(), "10.9.9.9", none, proxies));
    }

    private static List<String> strings(List<IPAddressFilter> filters) {
        List<String> result = new ArrayList<String>();
        for (IPAddressFilter filter : filters) {
            result.add(filter.toString());
        }
        return result;
    }

    @Test
    public void fullRunOfHostsBecomesOneFilter() throws Exception {
        StringBuilder list = new StringBuilder("10.0.1.1");
        for (int i = 0; i < 256; i++) {
            list.append(",10.0.0.").append(i);
        }
        assertEquals("[10.0.1.1, 10.0.0.0/24]", IPAddressFilterListParser.ipAddressFilterListParser().parse(list.toString()).toString());
        assertEquals("0:0:0:0:0:0:0:1", IPAddress.ipAddress("::1").toString());
        assertEquals("fe80:0:0:0:0:0:a00:1", IPAddress.ipAddress("fe80::10.0.0.1").toString());
        assertEquals("1.2.3.4", IPAddress.ipAddress("::ffff:1.2.3.4").toString());
    }

    @Test
    public void malformedAddresses() {
        // Each bad value follows a valid first entry, so one bad entry makes the whole list fail.
        for (String value : new String[] {"10.0.0.256", "10.0.0", "10.0.0.1/33", "1::2::3", "1:2:3:4:5:6:7:8:9", "12345::", "::1/129", "x"}) {
            try {
                IPAddressFilterListParser.ipAddressFilterListParser().parse("10.0.0.1," + value);
                fail(value);
            } catch (ParsingException e) {
                assertEquals(4, e.getCode());
            }
        }
    }
}
