package com.weldezo.is.catalog.mongo;

import org.jetbrains.annotations.NotNull;

import scala.Option;
import scala.collection.Iterable;

/**
 * Company aliases: another name under which a company's catalog (its root id) is known.
 */
public interface AliasTable {

    /**
     * Points alias at target, replacing what it pointed at.
     */
    void update(@NotNull String alias, @NotNull String target);

    void remove(@NotNull String alias);

    @NotNull
    Option<String> get(@NotNull String alias);

    /**
     * The aliases that point at companyId.
     */
    @NotNull
    Iterable<String> getAliases(@NotNull String companyId);
}
