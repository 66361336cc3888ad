package com.weldezo.is.catalog.mongo;

import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.service.publish.PublishingAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;
import scala.collection.Iterable;

/**
 * The domain info of each domain that has one (see DomainInfo), keyed by domain name.
 */
public abstract class DomainInfoTable {

    @NotNull
    public abstract Iterable<String> keys();

    @NotNull
    public abstract Option<DomainInfo> get(@NotNull String domain);

    /**
     * CREATE and UPDATE store domainInfo, DELETE removes the domain's entry (the FORCE_ actions do
     * the same); TOUCH is not supported. Returns whether the table changed.
     */
    public abstract boolean update(@NotNull PublishingAction action, @NotNull String domain, @Nullable DomainInfo domainInfo);

    /**
     * A table that reads from this one and passes each update to target first, then to this one;
     * the result is this one's.
     */
    @NotNull
    public DomainInfoTable replicator(@NotNull final DomainInfoTable target) {
        final DomainInfoTable source = this;
        return new DomainInfoTable() {
            @NotNull
            @Override
            public Iterable<String> keys() {
                return source.keys();
            }

            @NotNull
            @Override
            public Option<DomainInfo> get(@NotNull String domain) {
                return source.get(domain);
            }

            @Override
            public boolean update(@NotNull PublishingAction action, @NotNull String domain, @Nullable DomainInfo domainInfo) {
                target.update(action, domain, domainInfo);
                return source.update(action, domain, domainInfo);
            }
        };
    }
}
