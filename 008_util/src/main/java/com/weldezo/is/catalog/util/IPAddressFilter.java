/*
 * Pairs an IPAddress with a prefix length in bits to describe a network that other addresses are
 * tested against. matches masks both addresses to the prefix and compares the results. For
 * IPv4-mapped addresses the prefix is counted over all 128 bits, so toString subtracts 96 to print
 * the usual IPv4 form. The nested serializer writes the address and then the prefix as an int.
 * Adapter lets JAXB read and write filters as strings through IPAddressFilterParser and toString.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.serializers.Serializers;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

@XmlJavaTypeAdapter(type = String.class, value = IPAddressFilter.Adapter.class)
public class IPAddressFilter implements Serializable {

    public static Serializer<IPAddressFilter> ipAddressFilterSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static IPAddressFilter ipAddressFilter(@NotNull String address) {
        try {
            return IPAddressFilterParser.ipAddressFilterParser().parse(address);
        } catch (ParsingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static IPAddressFilter ipAddressFilter(@NotNull IPAddress address, int prefixSize) {
        return new IPAddressFilter(address, prefixSize);
    }

    public static IPAddressFilter ipAddressFilter() {
        return new IPAddressFilter();
    }

    @NotNull
    public final IPAddress address;

    public final int prefixSize;

    public IPAddressFilter() {
        // The zero address with prefix 0. Every mask is zero then, so this filter matches any
        // address.
        this(IPAddress.ipAddress(), 0);
    }

    public boolean matches(@NotNull IPAddress other) {
        IPAddress ra1 = address.getRoutingAddress(prefixSize);
        IPAddress ra2 = other.getRoutingAddress(prefixSize);
        return ra1.equals(ra2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IPAddressFilter that = (IPAddressFilter) o;

        return prefixSize == that.prefixSize && address.equals(that.address);

    }

    @Override
    public int hashCode() {
        int result = address.hashCode();
        result = 31 * result + prefixSize;
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        // A full 128-bit prefix is a single host and prints without a suffix.
        if (prefixSize != IPAddress.IPV6_NUM_BITS) {
            StringBuilder sb = new StringBuilder(address.toString());
            sb.append('/');
            if (address.isIPv4Mapped()) {
                // Converts back to an IPv4 prefix. For example, 120 prints as /24.
                sb.append(prefixSize - IPAddress.IPV4_OFFSET);
            } else {
                sb.append(prefixSize);
            }
            return sb.toString();
        }
        return address.toString();
    }

    // PRIVATE

    private static final Serializer<IPAddressFilter> SERIALIZER = new IPAddressFilterSerializer();

    // base ip, ip should be extended to IPv6 before initialization
    private IPAddressFilter(@NotNull IPAddress address, int prefixSize) {
        assert prefixSize >= 0 : prefixSize;
        assert address.isIPv4Mapped() && prefixSize >= IPAddress.IPV4_OFFSET || prefixSize <= IPAddress.IPV6_NUM_BITS
            : prefixSize;
        this.address = address;
        this.prefixSize = prefixSize;
    }

    private static class IPAddressFilterSerializer implements Serializer<IPAddressFilter> {

        @Override
        @NotNull
        public IPAddressFilter load(@NotNull DataInput in) throws IOException {
            // Reads the 16 address bytes first and the prefix second, the same order store writes
            // them. The private constructor's assertions apply to loaded data as well.
            return new IPAddressFilter(IPAddress.ipAddressSerializer().load(in), Serializers.intSerializer().load(in));
        }

        @Override
        public void store(@NotNull IPAddressFilter value, @NotNull DataOutput out) throws IOException {
            IPAddress.ipAddressSerializer().store(value.address, out);
            Serializers.intSerializer().store(value.prefixSize, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // 16 address bytes plus the int serializer's own length.
            return IPAddress.ipAddressSerializer().dataLength() + Serializers.intSerializer().dataLength();
        }
    }

    /**
     * Maps filters to and from strings for XML binding. The base class handles null values, so
     * these methods only ever see non-null input.
     */
    public static class Adapter extends NullSafeXmlAdapter<String, IPAddressFilter> {

        public Adapter() {
            super(String.class, IPAddressFilter.class);
        }

        @Override
        @NotNull
        protected String doMarshal(@NotNull IPAddressFilter v) {
            return v.toString();
        }

        @Override
        @NotNull
        protected IPAddressFilter doUnmarshal(@NotNull String v) throws ParsingException {
            return IPAddressFilterParser.ipAddressFilterParser().parse(v);
        }
    }
}
