/*
 * Decides whether a remote address string may connect, given a list of allowed filters. An empty
 * list allows everything, and loopback text forms are accepted before any parsing. Otherwise the
 * address is parsed, and it may be replaced by an override address when it matches one of the
 * override hosts; the result is then tested against the filters. Malformed address strings surface
 * as ParsingException.
 */
package com.weldezo.is.catalog.util;

import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class IPAddressFilterUtil {   
   
    public static boolean ipAddressMatchesFilters(@NotNull Collection<IPAddressFilter> filters,
            @NotNull String remoteAddr, @NotNull Option<String> addrOverride,
            @NotNull Collection<IPAddressFilter> overrideHosts) throws ParsingException {   
        
        if (filters.isEmpty()) {
            return true;  // no restriction to restrict the connection
        } else {
            if (isLocalHost(remoteAddr)) {
                return true; // localhost always allowed to connect
            }
            IPAddress address = IPAddressParser.ipAddressParser().parse(remoteAddr);
            
            IPAddress remoteAddrToUse = address;
            
            if (addrOverride.isDefined()) {       
                // Only the first override host that matches matters. The override text is parsed
                // only then, so an unparsable override fails only for addresses that match.
                for (IPAddressFilter filter: overrideHosts) {
                    if (filter.matches(address)) {
                        // when address matched, get address to use
                        remoteAddrToUse = IPAddressParser.ipAddressParser().parse(addrOverride.get());
                        break;
                    }
                }  
            }
            
            for (IPAddressFilter filter: filters) {
                // The real address is not checked again once it has been replaced; only the
                // override is tested against the filters.
                if (filter.matches(remoteAddrToUse)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Compares raw text only, so other spellings of loopback, such as a mapped form, fall through
     * to normal filtering.
     */
    private static boolean isLocalHost(@NotNull String remoteAddr) {
        if (remoteAddr.startsWith("127.")) { // ipv4
            return true;
        }
        if (remoteAddr.equals("::1")) { // ipv6
            return true;
        }
        if (remoteAddr.equals("0:0:0:0:0:0:0:1")) { // ipv6
            return true;
        }
        return false;
    }
    
    // PRIVATE

    private IPAddressFilterUtil() {
    }
}
