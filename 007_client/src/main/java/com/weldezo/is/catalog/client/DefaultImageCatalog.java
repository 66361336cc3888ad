/*
 * Wraps a catalog so that image lookups can fall back to one configured default image record.
 * getRecord first asks the wrapped catalog for the record. It swaps in the default record only for
 * records of type IS, and only if isForbidden says the substitute is barred from direct access or,
 * with checkImages on, imageExists cannot open the image. isForbidden runs first, and imageExists
 * makes a call to the image server only when that first test lets the record through.
 */
package com.weldezo.is.catalog.client;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.EmbeddedFxgDoc;
import com.weldezo.is.sleng.FXGContext;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.SlengCodeGenerator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers the default image record for an image record that is missing: a substitute of a type in
 * checkDirectAccess that the record's catalog does not allow by path, or, with checkImages, one whose
 * image the image server cannot open. Without a default image record the records stay as they are.
 */
public class DefaultImageCatalog extends CatalogDecorator {
    /**
     * The check opens a plain image, which asks no FXG document.
     */
    private static final FXGServer NO_FXG = new FXGServer() {
        // Both methods throw, so the image check can never load an FXG document.
        @Override
        @NotNull
        public FXGContext getContext(@NotNull String path, @NotNull String query) throws ImageAccessException {
            throw new ImageAccessException(0, "no FXG documents in an image check: " + path, null);
        }

        @Override
        @NotNull
        public EmbeddedFxgDoc getEmbeddedFxgDoc(@NotNull String path, @NotNull String query) throws ImageAccessException {
            throw new ImageAccessException(0, "no FXG documents in an image check: " + path, null);
        }
    };

    @NotNull
    private final ImageServer imageServer;
    /**
     * Null turns the whole substitution off, whatever checkImages and checkDirectAccess hold.
     */
    @Nullable
    private final ObjectRecord defaultImageRecord;
    /**
     * When true, each IS lookup that isForbidden lets through costs one image server open.
     */
    private final boolean checkImages;
    /**
     * Types whose substitutes are barred unless the record's own catalog lists the type in
     * getAllowDirectAccess.
     */
    @NotNull
    private final Set<ObjectTypeEnum> checkDirectAccess;

    public DefaultImageCatalog(@NotNull Catalog catalog, @NotNull ImageServer imageServer,
                               @Nullable ObjectRecord defaultImageRecord, boolean checkImages,
                               @NotNull Set<ObjectTypeEnum> checkDirectAccess) {
        super(catalog);
        this.imageServer = imageServer;
        this.defaultImageRecord = defaultImageRecord;
        this.checkImages = checkImages;
        this.checkDirectAccess = checkDirectAccess;
    }

    @Override
    @NotNull
    public ObjectRecord getRecord(@NotNull String path, @Nullable ObjectTypeEnum expectedType) throws CatalogException {
        // Exceptions from the wrapped catalog propagate, so a failing lookup never falls back to
        // the default image.
        ObjectRecord record = catalog.getRecord(path, expectedType);
        if (defaultImageRecord != null && record.getType() == ObjectTypeEnum.IS
            && (isForbidden(record) || (checkImages && !imageExists(record)))) {
            return defaultImageRecord;
        }
        return record;
    }

    private boolean isForbidden(@NotNull ObjectRecord record) throws CatalogException {
        // A record the catalog really holds is never forbidden. For example, if IS is in
        // checkDirectAccess and the catalog's allowed set lacks IS, an IS substitute is forbidden.
        return record.isSubstitute() && checkDirectAccess.contains(record.getType())
            && !record.getCatalog().getAllowDirectAccess().contains(record.getType());
    }

    private boolean imageExists(@NotNull ObjectRecord record) {
        String imagePath = record.getImagePath();
        // A record that has no image path counts as a missing image.
        if (imagePath == null) {
            return false;
        }
        SlengCodeGenerator code = new SlengCodeGenerator(false, false);
        code.openImage(imagePath);
        try {
            // The access is disposed at once because only whether the open succeeds matters, and
            // caching is off for the check.
            imageServer.getImageAccess(NO_FXG, CacheEnum.OFF, code.getCode()).dispose();
            return true;
        } catch (ImageAccessException e) {
            return false;
        }
    }
}
