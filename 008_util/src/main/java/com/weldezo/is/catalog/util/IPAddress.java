/*
 * Holds a 128-bit IPv6 address as 16 bytes and keeps IPv4 addresses in IPv4-mapped form, so both
 * families share one representation. The static factories build instances from text through
 * IPAddressParser, from 16 raw bytes, from 16 int octets, or from a shorter byte sequence that has
 * a zero run to widen. getRoutingAddress masks the address down to a prefix, which IPAddressFilter
 * uses to compare networks. toString prints mapped addresses as dotted IPv4 and all others as
 * eight hex groups. The nested serializer writes the 16 bytes as they are, with a fixed length.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.text.ParsingException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class IPAddress implements Serializable {

    public static final int IPV6_NUM_BITS = 128;
    /**
     * 16 bytes in every stored address.
     */
    public static final int NUM_OCTETS = IPV6_NUM_BITS / 8;

    public static final int IPV4_NUM_BITS = 32;
    /**
     * Bit 96, which is octet 12: the point where the IPv4 part of a mapped address begins.
     */
    public static final int IPV4_OFFSET = IPV6_NUM_BITS - IPV4_NUM_BITS;

    @NotNull
    public static Serializer<IPAddress> ipAddressSerializer() {
        return SERIALIZER;
    }

    @NotNull
    public static IPAddress ipAddress() {
        return new IPAddress();
    }

    @NotNull
    public static IPAddress ipAddress(@NotNull String address) {
        try {
            // Parse failures are rethrown unchecked, so callers that pass a constant string need
            // no checked-exception handling.
            return IPAddressParser.ipAddressParser().parse(address);
        } catch (ParsingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NotNull
    public static IPAddress ipAddress(@NotNull byte[] octets) {
        assert octets.length == NUM_OCTETS : "IPv6 address expected";
        // The array is copied, so later changes to the caller's array do not reach this address.
        return new IPAddress(Arrays.copyOf(octets, NUM_OCTETS));
    }

    @NotNull
    public static IPAddress ipAddress(@NotNull int... octets) {
        assert octets.length == NUM_OCTETS : "IPv6 address expected";
        byte[] buffer = new byte[NUM_OCTETS];
        for (int i = 0; i < NUM_OCTETS; i++) {
            assert octets[i] >= 0 && octets[i] <= 255 : octets[i];
            // Only the low 8 bits are kept. For example, 255 is stored as the signed byte -1 and
            // read back as 255 through toUnsigned.
            buffer[i] = (byte) (octets[i] & 0xff);
        }
        return new IPAddress(buffer);
    }

    @NotNull
    public static IPAddress ipAddress(@NotNull byte[] octets, int length, int zeroPadIdx) {
        // Either all 16 octets are present, or fewer are given along with the index where the run
        // of zeros goes.
        assert length == NUM_OCTETS || (length < NUM_OCTETS && zeroPadIdx != -1);
        if (zeroPadIdx == -1) {
            return new IPAddress(Arrays.copyOf(octets, NUM_OCTETS));
        } else {
            byte[] buffer = new byte[NUM_OCTETS];
            System.arraycopy(octets, 0, buffer, 0, zeroPadIdx);
            // Octets before zeroPadIdx stay at the front and the rest move to the end, leaving
            // zeros between. For example, with length 6 and zeroPadIdx 2, octets 0..1 go to 0..1,
            // octets 2..5 go to 12..15, and 2..11 stay zero.
            System.arraycopy(octets, zeroPadIdx, buffer, zeroPadIdx + NUM_OCTETS - length, length - zeroPadIdx);
            return new IPAddress(buffer);
        }
    }

    public IPAddress() {
        // The all-zero address.
        octets = new byte[NUM_OCTETS];
    }

    public byte get(int i) {
        assert i >= 0 && i < octets.length : i;
        return octets[i];
    }

    public boolean isIPv4Mapped() {
        // Compares the first 12 octets with the mapped prefix, which has 0xFF at octets 10 and 11.
        // Only the first 12 are checked, so any last four octets count as an IPv4 address.
        for (int i = 0; i < IPV4_OFFSET / 8; i++) {
            if (octets[i] != IPV4_MAPPED_ADDRESS[i]) return false;
        }
        return true;
    }

    /**
     * Keeps the first prefixSize bits and clears the rest. A prefix of 0 gives the zero address,
     * and 128 gives an equal copy.
     */
    public IPAddress getRoutingAddress(int prefixSize) {
        assert prefixSize >= 0 && prefixSize <= IPV6_NUM_BITS : prefixSize;
        byte[] prefix = new byte[NUM_OCTETS];
        for (int i = 0; i < NUM_OCTETS; i++) {
            // Each octet is ANDed with its own mask. For prefixSize 20, octets 0 and 1 keep all
            // bits, octet 2 keeps the top four bits (0xF0), and octets 3 to 15 become zero.
            prefix[i] = (byte) (toUnsigned(octets[i]) & getMaskOctet(prefixSize, i));
        }
        return new IPAddress(prefix);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IPAddress ipAddress = (IPAddress)o;
        return Arrays.equals(octets, ipAddress.octets);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(octets);
    }
    
    @Override
    public String toString() {
        if (isIPv4Mapped()) {
            // the composition below is on purpose - this function returns only IPv4 part of IPv6 address
            StringBuilder sb = new StringBuilder(15);
            // Only octets 12..15 are printed, joined by dots. The trailing dot is removed below.
            for (int i = IPV4_OFFSET / 8; i < octets.length; i++) {
                sb.append(toUnsigned(octets[i])).append('.');
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder(39);
            // Each pair of octets makes one 16-bit hex group, with no zero compression. For
            // example, ::1 prints as 0:0:0:0:0:0:0:1.
            for (int i = 0; i < octets.length; i += 2) {
                int v = (toUnsigned(octets[i]) << 8) | toUnsigned(octets[i + 1]);
                sb.append(Integer.toHexString(v)).append(':');
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
    }

    // PRIVATE

    private static final Serializer<IPAddress> SERIALIZER = new IPAddressSerializer();

    // these binary masks are used in getMaskOctet to extract prefix
    // from the address 0 -> 00000000, 1 -> 10000000, etc.
    private static final int[] MASK_LOOKUP_TABLE = new int[] {0, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};
    // 0:0:0:0:0:ffff:0:0
    private static final byte[] IPV4_MAPPED_ADDRESS = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0};

    /**
     * always NUM_OCTETS long, IPv4 addresses are kept in IPv4-mapped form
     */
    @NotNull
    private final byte[] octets;

    /**
     * Stores the array without copying, so every caller passes a freshly built 16-byte array that
     * it does not keep.
     */
    private IPAddress(@NotNull byte[] octets) {
        assert octets.length == NUM_OCTETS : octets.length;
        this.octets = octets;
    }

    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * @param prefixSize on input must fit to [0, IPV6_NUM_BITS]
     * @param i idx of byte on which mask is executed, on input must fit to [0, NUM_OCTETS)
     * @return mask using which prefix can be extracted from byte
     */
    private static int getMaskOctet(int prefixSize, int i) {
        assert prefixSize >= 0 && prefixSize <= IPV6_NUM_BITS : prefixSize;
        assert i >= 0 && i < NUM_OCTETS : i;
        // number of prefix bits falling into octet i, limited to range [0, 8]
        int x = Math.max(Math.min(prefixSize - i * 8, 8), 0);
        return MASK_LOOKUP_TABLE[x];
    }

    /**
     * Reads and writes exactly 16 raw bytes with no length header, which matches dataLength.
     */
    private static class IPAddressSerializer implements Serializer<IPAddress> {

        @Override
        @NotNull
        public IPAddress load(@NotNull DataInput in) throws IOException {
            byte[] octets = new byte[NUM_OCTETS];
            // readFully either fills all 16 bytes or throws, so a short stream never yields a
            // partial address.
            in.readFully(octets);
            return new IPAddress(octets);
        }

        @Override
        public void store(@NotNull IPAddress value, @NotNull DataOutput out) throws IOException {
            out.write(value.octets);
        }

        @Override
        public int dataLength() {
            return IPV6_NUM_BITS / 8;
        }
    }
}
