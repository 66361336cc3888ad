package com.weldezo.is.catalog.client;

import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleAttributeEnum;
import com.weldezo.is.provider.ruleset.RuleAttributeValueMap;
import com.weldezo.is.util.Size;

import org.jetbrains.annotations.NotNull;

/**
 * A request's record with the attributes of the rules that matched the request: a DEFAULTPIX rule
 * attribute replaces its catalog's default size.
 */
public class RuleSetObjectRecord extends ObjectRecordDecorator {
    @NotNull
    private final Catalog catalog;

    /**
     * @param nestedRequest whether the record is a nested request's; the rule set of an embedded
     *                      request already holds what applies to it
     */
    public RuleSetObjectRecord(@NotNull ObjectRecord record, @NotNull RuleAttributeValueMap ruleAttributes,
                               boolean nestedRequest) {
        super(record);
        final Size defaultPix = ruleAttributes.get(RuleAttributeEnum.DEFAULTPIX);
        catalog = defaultPix == null ? record.getCatalog() : new CatalogDecorator(record.getCatalog()) {
            @Override
            public Size getDefaultPix() {
                return defaultPix;
            }
        };
    }

    @Override
    @NotNull
    public Catalog getCatalog() {
        return catalog;
    }
}
