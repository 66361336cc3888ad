package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.util.callbacks.Option;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks records up under their ids for a locale: the ids the locale map of the record's catalog
 * gives for the locale (the request's, else the catalog's default locale) are tried in order, and the
 * first one the catalog holds is looked up through the wrapped catalog; else the id itself. The
 * tries go to the undecorated root catalog, so trackers see only the record chosen.
 */
public class LocalizedCatalog extends CatalogDecorator {
    @Nullable
    private final String localeId;

    public LocalizedCatalog(@NotNull Catalog catalog, @Nullable String localeId) {
        super(catalog);
        this.localeId = localeId;
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        Catalog root = catalog.getRoot();
        Catalog recordCatalog = root.getRecord(path, expectedType).getCatalog();
        String locale = localeId != null ? localeId : recordCatalog.getDefaultLocale();
        LocaleMap localeMap = recordCatalog.getLocaleMap();
        if (locale != null && localeMap != null) {
            Option<String> globalLocale = recordCatalog instanceof CatalogNode
                ? ((CatalogNode) recordCatalog).getGlobalLocale()
                : Option.<String>none();
            List<String> ids = globalLocale.isDefined()
                ? localeMap.getTranslatedIdsWithGlobalLocale(locale, path, globalLocale.get())
                : localeMap.getTranslatedIds(locale, path);
            if (ids != null) {
                for (String id : ids) {
                    if (!root.getRecord(id, expectedType).isSubstitute()) {
                        return catalog.getRecord(id, expectedType);
                    }
                }
            }
        }
        return catalog.getRecord(path, expectedType);
    }
}
