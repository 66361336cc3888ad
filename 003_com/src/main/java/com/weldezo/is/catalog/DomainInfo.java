package com.weldezo.is.catalog;

import com.weldezo.is.util.collections.CollectionUtil;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What requests from one domain may reach: the catalog root id the domain maps to (null: the
 * request path alone decides) and, when restricted, the catalogs (companies) it may use.
 */
public class DomainInfo implements Serializable {
    @Nullable
    public String mapping;
    public boolean restricted;
    @NotNull
    public List<String> allowedCompanies = CollectionUtil.arrayListOf();

    public boolean isCompanyAllowed(@NotNull String rootId) {
        return !restricted || allowedCompanies.contains(rootId);
    }
}
