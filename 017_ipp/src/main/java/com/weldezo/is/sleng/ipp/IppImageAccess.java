/*
 * Wraps one server-side view of a decoded image, named by a view id and a state id, and forwards
 * pixel reads, operations, copies and disposal to IppImageServer. Output settings such as format,
 * quality, quantization and watermark fields are gathered into a property map through typed
 * setProperty overloads. getViewProps sends the whole map, while getSaveProps sends only the keys
 * in SAVE_PROPS plus resolution when both DPI values are nonzero. The colour profile and the
 * embedded Photoshop path and XMP flags are read from the server's view properties when the object
 * is built. A render state can be attached or taken back, and dispose releases the view, any
 * attached render state and the associated resources, in that order.
 */
package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropDouble;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorProfileInfo;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.DigimarcId;
import com.weldezo.is.sleng.DigimarcInfo;
import com.weldezo.is.sleng.DigimarcWatermarkType;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.IppDigimarcWatermarkMap;
import com.weldezo.is.sleng.JpegProgressiveScanEnum;
import com.weldezo.is.sleng.QuantizeColorDitherEnum;
import com.weldezo.is.sleng.QuantizeColorPaletteTypeEnum;
import com.weldezo.is.sleng.QuantizeColorSet;
import com.weldezo.is.sleng.QuantizeSpec;
import com.weldezo.is.sleng.ResponseFormatEnum;
import com.weldezo.is.sleng.ViewProps;
import com.weldezo.is.sleng.ipp.ir.IppRenderState;
import com.weldezo.is.sleng.ipp.operations.ImageOp;
import com.weldezo.is.sleng.ipp.operations.ImageState;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.Rect;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.BooleanUtils;
import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.sleng.ipp.IppPropEnum.*;

/**
 * Represents a decoded image via IPP
 * 
 * This is the SLENG ImageAccess interface implemented via IPP.
 */
public final class IppImageAccess implements ImageAccess {
    /**
     * Used only by dispose, to log a view that fails to close.
     */
    private static final Logger LOGGER = Logger.getLogger(IppImageAccess.class.getName());
    
    /**
     * Keys forwarded by getSaveProps. IMAGE_LAYOUT and JPEG_MAXIMUM_BYTES are set by this class
     * but are not listed here, so they reach the server only through getViewProps.
     */
    private static final Set<IppPropEnum> SAVE_PROPS = Collections.unmodifiableSet(CollectionUtil.hashSetOf(
            VIEW_PIXEL_TYPE, IMAGE_FORMAT, VIEW_BACKGROUND_PIXEL, JPEG_QUALITY, WEBP_QUALITY, JPEG_DOWNSAMPLE_CHROMINANCE, DO_ALPHA,
            DO_COLORMAP, IMAGE_ENCODING, EMBED_ICC_PROFILE, EMBED_PHOTOSHOP_PATHS, EMBED_XMP_DATA, TRUSTED_DOMAINS, COLORMAP_TYPE,
            DITHER_TYPE, NUMBER_COLORMAP_ENTRIES, COLORMAP_ENTRIES, WATERMARK_IMAGE,
            WATERMARK_CREATOR_ID, WATERMARK_CREATOR_PIN, WATERMARK_DISTRIBUTOR_ID, WATERMARK_DISTRIBUTOR_PIN, WATERMARK_DURABILITY, WATERMARK_USE_CHROMA,
            WATERMARK_TYPE, WATERMARK_ADULT, WATERMARK_RESTRICTED, WATERMARK_COPY_PROTECTED, WATERMARK_IMAGE_ID, WATERMARK_TRANSACTION_ID,
            WATERMARK_COPYRIGHT1, WATERMARK_COPYRIGHT2, PROGRESSIVE_SCAN_TYPE
    ));

    /**
     * Together with stateId this names the server-side view; setState replaces both, and the
     * package-private setters replace each one on its own.
     */
    private int viewId;
    private int stateId;
    @NotNull
    private final IppImageServer imageServer;

    /**
     * Holds zero or one render state; removeRenderState empties it again, so dispose releases only
     * a state that is still attached.
     */
    @NotNull
    private Option<IppRenderState> renderState = Option.none();
    /**
     * Set from the server when the object is built, then changed only under the rule in
     * setProfileInfo.
     */
    @NotNull
    private ColorProfileInfo profileInfo;
    private boolean hasEmbeddedPhotoshopPaths;
    private boolean hasEmbeddedXmpData;
    @NotNull
    private SizeInt size;
    /**
     * Zero means no resolution is known; the ImageState constructor always starts both at zero.
     */
    private double xDpi;
    private double yDpi;

    /**
     * Output settings gathered by the setters below; values are Boolean, Integer, String, Color or
     * byte[] according to the overload used, and entries are never removed.
     */
    private final Map<IppPropEnum, Object> props = CollectionUtil.hashMap();
    
    /**
     * Released in dispose, after the view and the render state.
     */
    private List<Disposable> associatedResources = new ArrayList<Disposable>();

    /**
     * viewId must be assigned before getViewProps(viewId) is queried. putAll copies the caller's
     * entries into this object's own map, so later setProperty calls leave the caller's map
     * untouched.
     */
    IppImageAccess(@NotNull IppImageServer imageServer, int viewId, int stateId, @NotNull SizeInt size, double xDpi, double yDpi, Map<IppPropEnum, Object> props) throws IppAccessException {
        this.imageServer = imageServer;
        this.viewId = viewId;
        this.stateId = stateId;
        setSize(size);
        Map<IppPropEnum, Object> viewProps = imageServer.getViewProps(viewId);
        profileInfo = imageServer.getProfileInfo(viewProps);
        hasEmbeddedPhotoshopPaths = imageServer.hasEmbeddedPhotoshopPaths(viewProps);
        hasEmbeddedXmpData = imageServer.hasEmbeddedXmpData(viewProps);
        this.xDpi = xDpi;
        this.yDpi = yDpi;
        this.props.putAll(props);
    }

    /**
     * setState has to run first because it assigns the viewId that the server query below relies
     * on; the property map starts empty here.
     */
    public IppImageAccess(IppImageServer imageServer, ImageState imageState) throws IppAccessException {
        this.imageServer = imageServer;
        setState(imageState);
        Map<IppPropEnum, Object> viewProps = imageServer.getViewProps(viewId);
        profileInfo = imageServer.getProfileInfo(viewProps);
        hasEmbeddedPhotoshopPaths = imageServer.hasEmbeddedPhotoshopPaths(viewProps);
        hasEmbeddedXmpData = imageServer.hasEmbeddedXmpData(viewProps);
        xDpi = 0;
        yDpi = 0;
    }

    /**
     * Snapshot of the ids, size and profile only; DPI and the property map are not carried over.
     */
    public ImageState getState() {
        return ImageState.builder()
            .viewId(viewId)
            .stateId(stateId)
            .size(size)
            .profile(profileInfo).getProduct();
    }

    /**
     * The profile is left as it is; setSize checks the new size.
     */
    public void setState(@NotNull ImageState state) {
        viewId = state.viewId;
        stateId = state.stateId;
        setSize(state.width, state.height);
    }

    public Map<IppPropEnum, Object> getProps() {
        return Collections.unmodifiableMap(props);
    }

    @NotNull
    public ColorProfileInfo getProfileInfo() {
        return profileInfo;
    }

    /**
     * Replaced when the colour space changes or the new profile is defined. Example: a defined RGB
     * profile is kept when an undefined RGB one arrives, but an undefined CMYK profile replaces
     * it.
     */
    void setProfileInfo(@NotNull ColorProfileInfo profileInfo) {
        if (this.profileInfo.getColorSpace() != profileInfo.getColorSpace() || profileInfo.isDefined()) {
            this.profileInfo = profileInfo;
        }
    }
    
    /**
     * Ownership passes to this object, which disposes the resource in dispose.
     */
    void addAssociatedResource(Disposable resource) {
        associatedResources.add(resource);
    }

    public IppImageAccess copy() throws IppAccessException {
        return imageServer.copy(this);
    }

    /**
     * Read from the server on each call rather than cached; BooleanUtils.toBoolean treats a null
     * or zero HAS_ALPHA as false and any other value as true.
     */
    public boolean hasAlpha() throws IppAccessException {
        Map<IppPropEnum, Object> viewProps = imageServer.getViewProps(viewId);
        return BooleanUtils.toBoolean((Integer) viewProps.get(HAS_ALPHA));
    }

    public void setProfile(String profilePath) throws IppAccessException {
        setProfileInfo(imageServer.getProfileInfo(profilePath));
    }

    /**
     * Maps the SLENG view settings onto IPP properties. The JPEG quality is reused as the WebP
     * quality, and the pixel type is taken from the profile held at call time, so a later
     * setProfile does not update it.
     */
    public void setViewProps(@NotNull ViewProps viewProps) {
        ResponseFormatEnum format = viewProps.format;

        setProperty(IMAGE_FORMAT, IppFormatMap.slengToIpp(format));
        if (format == ResponseFormatEnum.PTIF) { // image layout value used for PTIF output
            setProperty(IMAGE_LAYOUT, 0x00020003);
        }
        setProperty(DO_ALPHA, viewProps.hasAlpha);
        setProperty(IMAGE_ENCODING, IppEncodingMap.get(format, viewProps.encoding));
        setProperty(EMBED_ICC_PROFILE, viewProps.iccEmbed);
        setProperty(EMBED_XMP_DATA, viewProps.xmpEmbed);
        setProperty(EMBED_PHOTOSHOP_PATHS, viewProps.pathEmbed);
        setProperty(JPEG_QUALITY, viewProps.jpegQuality);
        setProperty(WEBP_QUALITY, viewProps.jpegQuality);
        
        Color bgColor = viewProps.bgColor;
        // The background colour is sent with its alpha forced to 1.0.
        setProperty(IppPropEnum.VIEW_BACKGROUND_PIXEL, Color.modifyAlpha(bgColor, 1.0f));
        setProperty(IppPropEnum.VIEW_PIXEL_TYPE, IppColorSpaceMap.slengToPixelType(profileInfo.getColorSpace()));
        setProperty(IppPropEnum.JPEG_DOWNSAMPLE_CHROMINANCE, viewProps.downsampleChroma);
        // The domain list travels as a single comma-joined string.
        setProperty(IppPropEnum.TRUSTED_DOMAINS, toString(viewProps.trustedDomains));
    }

    /**
     * Joins the elements with commas. Example: ["a","b"] builds "a,b," and the trim gives "a,b".
     * The trim runs only for a non-empty list, since setLength(-1) would throw.
     */
    private static String toString(List<String> list) {
        StringBuilder buffer = new StringBuilder();
        for (String element : list) {
            buffer.append(element).append(',');
        }
        if (!list.isEmpty()) {
            buffer.setLength(buffer.length() - 1);
        }
        return buffer.toString();
    }

    /**
     * Identity fields are always written. Info fields are written only when the type is not NONE,
     * so values from an earlier call stay in the map when a later call passes NONE.
     */
    public void setDigimarcProps(@NotNull DigimarcId digimarcId, @NotNull DigimarcInfo digimarcInfo) {
        setProperty(IppPropEnum.WATERMARK_IMAGE, true);
        setProperty(IppPropEnum.WATERMARK_CREATOR_ID, digimarcId.creatorId);
        setProperty(IppPropEnum.WATERMARK_CREATOR_PIN, digimarcId.creatorPin);
        setProperty(IppPropEnum.WATERMARK_DISTRIBUTOR_ID, digimarcId.distributorId);
        setProperty(IppPropEnum.WATERMARK_DISTRIBUTOR_PIN, digimarcId.distributorPin);
        setProperty(IppPropEnum.WATERMARK_DURABILITY, digimarcId.durability);
        setProperty(IppPropEnum.WATERMARK_USE_CHROMA, digimarcId.useChroma);
        if (digimarcInfo.watermarkType != DigimarcWatermarkType.NONE) {
            setProperty(IppPropEnum.WATERMARK_TYPE, IppDigimarcWatermarkMap.slengToIpp(digimarcInfo.watermarkType));
            setProperty(IppPropEnum.WATERMARK_ADULT, digimarcInfo.adultContentFlag);
            setProperty(IppPropEnum.WATERMARK_RESTRICTED, digimarcInfo.restrictedFlag);
            setProperty(IppPropEnum.WATERMARK_COPY_PROTECTED, digimarcInfo.copyProtectedFlag);
            setProperty(IppPropEnum.WATERMARK_IMAGE_ID, digimarcInfo.imageId);
            setProperty(IppPropEnum.WATERMARK_TRANSACTION_ID, digimarcInfo.transactionId);
            setProperty(IppPropEnum.WATERMARK_COPYRIGHT1, digimarcInfo.copyright1);
            setProperty(IppPropEnum.WATERMARK_COPYRIGHT2, digimarcInfo.copyright2);
        }
    }

    /**
     * Zero or negative sizes leave any earlier limit in place. Example: 50 KB becomes 51200 bytes.
     */
    public void setJpegSize(int jpegSize) {
        if (jpegSize > 0) {
            //jpegSize is in KB, but maximumBytes should be in bytes
            setProperty(JPEG_MAXIMUM_BYTES, 1024 * jpegSize);
        }
    }

    /**
     * Looks up the IPP value by the enum's ordinal in PROGRESSIVE_SCAN_TYPE_MAP.
     */
    public void setJpegProgressiveScanType(JpegProgressiveScanEnum scanType) {
        setProperty(PROGRESSIVE_SCAN_TYPE, PROGRESSIVE_SCAN_TYPE_MAP[scanType.ordinal()]);
    }

    /**
     * false does nothing, so an earlier true is never cleared.
     */
    public void setColormapped(boolean doColormapped) {
        if (doColormapped) {
            setProperty(DO_COLORMAP, true);
        }
    }

    /**
     * Palette type and dither are looked up by ordinal. A colour count of zero leaves
     * NUMBER_COLORMAP_ENTRIES unset, and an empty colour table sends no entries.
     */
    public void setQuantizeColorProps(QuantizeSpec quantizeSpec) {
        setProperty(COLORMAP_TYPE, QUANTIZE_COLOR_TYPE_MAP[quantizeSpec.paletteType.ordinal()]);
        setProperty(DITHER_TYPE, QUANTIZE_COLOR_DITHER_MAP[quantizeSpec.dither.ordinal()]);
        if (quantizeSpec.colorCount != 0) {
            setProperty(NUMBER_COLORMAP_ENTRIES, quantizeSpec.colorCount);
        }
        QuantizeColorSet colorList = quantizeSpec.quantizeTable;
        if (colorList.length() > 0) {
            setProperty(COLORMAP_ENTRIES, colorList.getAsRGBByteArray());
        }
    }

    /**
     * Empties the field before returning, so ownership passes to the caller and dispose will not
     * release this state.
     */
    @NotNull
    public IppRenderState removeRenderState() {
        Option<IppRenderState> renderState = this.renderState;
        this.renderState = Option.none();
        return renderState.get();
    }

    @NotNull
    public IppRenderState getRenderState() {
        return renderState.get();
    }

    public void setRenderState(@NotNull IppRenderState renderState) {
        this.renderState = Option.some(renderState);
    }
    
    /**
     * The integer rectangle is converted to an AWT Rectangle for the server, and the scale is
     * passed through unchanged.
     */
    public byte[] getRaw(@NotNull RectInt rect, double scale) throws IppAccessException {
        return imageServer.getPixels(this, ConversionUtil.toRectangle(rect), scale);
    }
    
    public byte[] getRaw() throws IppAccessException {
        // Reads the whole image at scale 1, using the size currently held.
        return imageServer.getPixels(this, new Rectangle(size.width, size.height), 1);
    }
    
    public ColorSpaceEnum getColorModel() {
        return profileInfo.getColorSpace();
    }

    @NotNull
    public SizeInt getSize() {
        return size;
    }

    public void setSize(int width, int height) {
        setSize(SizeInt.sizeInt(width, height));
    }

    public void setSize(@NotNull SizeInt size) {
        // The empty-size check runs only when assertions are enabled.
        assert !size.isEmpty() : size;
        this.size = size;
    }

    public boolean hasEmbeddedPhotshopPaths() {
        return hasEmbeddedPhotoshopPaths;
    }

    public boolean hasEmbeddedXmpData() {
        return hasEmbeddedXmpData;
    }

    public IppImageServer getServer() {
        return imageServer;
    }

    /**
     * The view is released first; a failure there is logged and not rethrown, so the render state
     * and the associated resources are still disposed.
     */
    public void dispose() {
        try {
            imageServer.disposeView(viewId);
        } catch (IppAccessException e) {
            LOGGER.log(Level.SEVERE, "Failed to close view: " + viewId, e);
        }
        // Option is iterated here, so the loop body runs once when a state is attached and not at
        // all otherwise.
        for (RenderState r : renderState) {
            r.dispose();
        }
        for (Disposable resource : associatedResources) {
            resource.dispose();
        }
    }

    public void okToChangeConnection() {
        imageServer.okToChangeConnection();
    }
    
    public int getViewId() {
        return viewId;
    }

    void setViewId(int viewId) {
        this.viewId = viewId;
    }

    void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public void setxDpi(double xDpi) {
        this.xDpi = xDpi;
    }

    public void setyDpi(double yDpi) {
        this.yDpi = yDpi;
    }

    public int getStateId() {
        return stateId;
    }

    public double getXDpi() {
        return xDpi;
    }

    public double getYDpi() {
        return yDpi;
    }

    /**
     * Sets both values at once; getSaveProps sends resolution only when both are nonzero.
     */
    public void setDpi(double xDpi, double yDpi) {
        this.xDpi = xDpi;
        this.yDpi = yDpi;
    }

    public Rect getNamedPathsBbox(String[] pathNames) throws ImageAccessException {
        return imageServer.getNamedPathsBbox(this, pathNames);
    }

    public void applyOp(OutMessage op) throws ImageAccessException {
        imageServer.applyOp(this, op);
    }

    public <T extends ImageOp<T>> void applyOp(@NotNull T op) throws ImageAccessException {
        // Stamps the current view id onto the operation before it is sent, so the operation
        // targets this view even after the id has changed.
        op.setViewId(viewId);
        imageServer.applyOp(this, op);
    }

    @NotNull
    public IppConnection getConnection() {
        return imageServer.getConnection();
    }

    //////////////////////////////////////////////////////////// Values to send to IPP ///////////////////////////////////////////////////////////////////

    private static final int[] QUANTIZE_COLOR_TYPE_MAP;
    /**
     * Tables of IPP property values indexed by enum ordinal; any slot not assigned below stays 0.
     */
    private static final int[] QUANTIZE_COLOR_DITHER_MAP;
    static {
        QUANTIZE_COLOR_TYPE_MAP = new int[QuantizeColorPaletteTypeEnum.COUNT];
        QUANTIZE_COLOR_TYPE_MAP[QuantizeColorPaletteTypeEnum.ADAPTIVE.ordinal()] = 0x00020002;
        QUANTIZE_COLOR_TYPE_MAP[QuantizeColorPaletteTypeEnum.MAC.ordinal()] = 0x00020001;
        QUANTIZE_COLOR_TYPE_MAP[QuantizeColorPaletteTypeEnum.WEB.ordinal()] = 0x00020000;

        QUANTIZE_COLOR_DITHER_MAP = new int[QuantizeColorDitherEnum.COUNT];
        QUANTIZE_COLOR_DITHER_MAP[QuantizeColorDitherEnum.OFF.ordinal()] = 0x00020001;
        QUANTIZE_COLOR_DITHER_MAP[QuantizeColorDitherEnum.DIFFUSE.ordinal()] = 0x00020000;
    }

    private static final int[] PROGRESSIVE_SCAN_TYPE_MAP;
    static {
        // Sized for the four scan types assigned below.
        PROGRESSIVE_SCAN_TYPE_MAP = new int[4];
        PROGRESSIVE_SCAN_TYPE_MAP[JpegProgressiveScanEnum.AUTO.ordinal()] = 0x00020000;
        PROGRESSIVE_SCAN_TYPE_MAP[JpegProgressiveScanEnum.PHOTOSHOP_3_SCANS.ordinal()] = 0x00020001;
        PROGRESSIVE_SCAN_TYPE_MAP[JpegProgressiveScanEnum.PHOTOSHOP_4_SCANS.ordinal()] = 0x00020002;
        PROGRESSIVE_SCAN_TYPE_MAP[JpegProgressiveScanEnum.PHOTOSHOP_5_SCANS.ordinal()] = 0x00020003;
    }

    /**
     * Overloads for object types skip null, so a missing value never overwrites an earlier one;
     * the boolean and int overloads always store. Java picks the int or Integer overload from the
     * argument's static type.
     */
    private void setProperty(IppPropEnum key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    private void setProperty(IppPropEnum key, boolean value) {
        props.put(key, value);
    }

    private void setProperty(IppPropEnum key, int value) {
        props.put(key, value);
    }
    
    private void setProperty(IppPropEnum key, Integer value) {
        if (value != null) {
            props.put(key, value);
        }
    }
    
    private void setProperty(IppPropEnum key, Color value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    private void setProperty(IppPropEnum key, byte[] value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /**
     * Sends every gathered property, including those outside SAVE_PROPS.
     */
    IppProp[] getViewProps() {
        List<IppProp> result = Util.remap(props);
        return result.toArray(new IppProp[result.size()]); 
    }

    IppProp[] getSaveProps() {
        // Only keys in SAVE_PROPS are passed on.
        List<IppProp> propList = Util.remapNonNullValues(props, SAVE_PROPS);
        // The product is zero when either resolution is zero. Example: xDpi 72 with yDpi 0 gives
        // 0, so neither value is sent.
        if (xDpi * yDpi != 0) {
            // x and y resolution property ids
            propList.add(new IppPropDouble(0x00010102, xDpi));
            propList.add(new IppPropDouble(0x00010103, yDpi));
        }
        return propList.toArray(new IppProp[propList.size()]);
    }
}
