package com.weldezo.is.sleng.ir;

import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.Layer;
import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.Size;
import com.weldezo.is.util.callbacks.Option;

import org.jetbrains.annotations.NotNull;

/**
 * The image-rendering state of a vignette: its selected objects, materials, textures and
 * visibility, applied to the vignette layer when the render view is rendered.
 */
public interface RenderState extends Disposable {

    void selectDefaultObject() throws ImageAccessException;

    void selectObject(@NotNull String object, @NotNull ObjectSelFailEnum fail) throws ImageAccessException;

    /**
     * Selects the object seen at x, y of the vignette layer, zDepth objects down.
     */
    void selectObjectXY(@NotNull Layer vignetteLayer, int x, int y, int zDepth, @NotNull ObjectSelFailEnum fail)
            throws ImageAccessException;

    @NotNull
    Option<String> getSelectedObject();

    void createMaterial(@NotNull String name) throws ImageAccessException;

    void loadTemplateDefault(@NotNull Layer vignetteLayer, @NotNull Material material) throws ImageAccessException;

    void loadTemplateName(@NotNull Layer vignetteLayer, @NotNull String name) throws ImageAccessException;

    void loadTemplateId(@NotNull Layer vignetteLayer, int id) throws ImageAccessException;

    void loadMaterialName(@NotNull Layer vignetteLayer, @NotNull String name) throws ImageAccessException;

    void loadMaterialId(@NotNull Layer vignetteLayer, int id) throws ImageAccessException;

    void setMaterialProps(@NotNull Material material) throws ImageAccessException;

    void applyMaterial(int instanceId) throws ImageAccessException;

    void moveDecal(@NotNull Layer vignetteLayer, double x, double y, boolean physical) throws ImageAccessException;

    void applyMap(@NotNull MapSlotEnum slot, @NotNull MapSlotEnum remap, @NotNull Color color, @NotNull Color bgColor)
            throws ImageAccessException;

    /**
     * Makes the layer's pixels the active texture.
     */
    void createTexture(@NotNull String name, @NotNull Layer layer) throws ImageAccessException;

    @NotNull
    Option<Size> getActiveTextureSize();

    void setTextureAnchor(double x, double y) throws ImageAccessException;

    /**
     * Either a model size with dpi 0, or a dpi with a zero size.
     */
    void setTextureModelSize(double width, double height, double dpi) throws ImageAccessException;

    void setTextureProps(@NotNull Texture texture) throws ImageAccessException;

    void applyTexture(@NotNull MapSlotEnum slot) throws ImageAccessException;

    void showAllObjects() throws ImageAccessException;

    void changeObjectVisibility(@NotNull VisibilityEnum visibility) throws ImageAccessException;
}
