package com.weldezo.is.catalog.client;

import com.weldezo.is.util.OneWayConverter;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.List;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

/**
 * Read-only client view of a domain's info, filled from com.weldezo.is.catalog.DomainInfo through
 * domainInfoConverter(): the catalog root id the domain's paths are mapped into, if any, and the
 * catalogs it may use.
 */
public class DomainInfo {

    private static final OneWayConverter<com.weldezo.is.catalog.DomainInfo, DomainInfo> CONVERTER =
            new OneWayConverter<com.weldezo.is.catalog.DomainInfo, DomainInfo>(
                    com.weldezo.is.catalog.DomainInfo.class, DomainInfo.class) {
                @Override
                @NotNull
                public DomainInfo convert(@NotNull com.weldezo.is.catalog.DomainInfo src) throws ConversionException {
                    return new DomainInfo(Option.some(src.mapping), src.restricted, src.allowedCompanies);
                }
            };

    @NotNull
    private final Option<String> mapping;
    private final boolean restricted;
    @NotNull
    private final List<String> allowedCompanies;

    public DomainInfo(@NotNull Option<String> mapping, boolean restricted, @NotNull List<String> allowedCompanies) {
        this.mapping = mapping;
        this.restricted = restricted;
        this.allowedCompanies = CollectionUtil.unmodifiableCopy(allowedCompanies);
    }

    @NotNull
    public static OneWayConverter<com.weldezo.is.catalog.DomainInfo, DomainInfo> domainInfoConverter() {
        return CONVERTER;
    }

    @NotNull
    public Option<String> getMapping() {
        return mapping;
    }

    /**
     * Whether requests of the domain may use the catalog of that root id.
     */
    public boolean isCompanyAllowed(@NotNull String rootId) {
        return !restricted || allowedCompanies.contains(rootId);
    }
}
