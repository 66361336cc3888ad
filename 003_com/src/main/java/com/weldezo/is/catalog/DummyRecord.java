package com.weldezo.is.catalog;

import com.weldezo.is.catalog.util.ObjectTypeEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The substitute a lookup returns for a record the catalog does not hold: only the root id, the
 * path and the expected type (IS, an image, when none was expected) are known.
 */
public class DummyRecord extends CatalogRecord {

    public DummyRecord(@NotNull String rootId, @NotNull String path, @Nullable ObjectTypeEnum expectedType) {
        super(path, expectedType != null ? expectedType : ObjectTypeEnum.IS);
        setRootId(rootId);
        setSubstitute(true);
    }
}
