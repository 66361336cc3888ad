package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.ZoomTargets;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.sleng.HotSpot;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.SizeInt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Write fvctx Media Set Node adhering to fvctx protocol version.
 */
public abstract class MediaSetNodeWriter<T> implements FvctxNode, Factory<T> {
  protected static final String E_FRAME = "item";
  /**
   * Same value as E_MEDIA_SET, and E_FRAME equals E_ITEM. Callers cannot tell these elements apart
   * by name alone.
   */
  protected static final String E_FRAMESET = "set";
  protected static final String E_MEDIA_SET = "set";
  protected static final String E_IMAGE = "i";
  protected static final String E_SWATCH = "s";
  protected static final String E_VIDEO = "v";
  protected static final String E_STATIC_CONTENT = "c";
  protected static final String E_ITEM = "item";
  protected static final String E_TARGETS = "targets";
  protected static final String E_HOT_SPOTS = "map";
  protected static final String E_USER_DATA = "userdata";

  protected static final String ATTR_WIDTH = "dx";
  protected static final String ATTR_HEIGHT = "dy";
  protected static final String ATTR_IMAGEVERSION = "iv";
  protected static final String ATTR_LABEL = "l";
  protected static final String ATTR_NAME = "n";
  protected static final String ATTR_PROTOCOLVERSION = "pv";
  protected static final String ATTR_SUFFIX = "suffix";
  /**
   * Both type constants are "type", so set type and item type share one key in any attribute map.
   */
  protected static final String ATTR_MEDIA_SET_SET_TYPE = "type";
  protected static final String ATTR_MEDIA_SET_ITEM_TYPE = "type";
  protected static final String ATTR_IS_DEFAULT_IMAGE = "isDefault";
  protected static final String ATTR_LOCALE = "locale";
  protected static final String ATTR_MODIFIER = "mod";
  protected static final String ATTR_POST_MODIFIER = "pmod";
  /**
   * Shares the name "map" with the hotspot element E_HOT_SPOTS.
   */
  protected static final String ATTR_SUPPRESSED_MAP = "map";
  protected static final String ATTR_SUPPRESSED_USERDATA = "userdata";
  protected static final String ATTR_ECAT_NUM_PAGES = "np";

  protected static final String ATTR_VIDEO_ID = "id";
  protected static final String ATTR_VIDEO_PATH = "path";
  protected static final String ATTR_VIDEO_BITRATE = "bitrate";
  protected static final String ATTR_VIDEO_FORMAT = "format";

  protected static final String ATTR_NAME_ECAT_COMPOSITE_TEMPLATE = "template";
  protected static final String ATTR_VALUE_ECAT_COMPOSITE_TEMPLATE = "$image0$?layer=0&extendN=0,0,1,0&originN=0,-0.5&layer=1&src=$image1$&originN=-0.5,-0.5&sizeN=0.5,1";

  /**
   * Factor applied to the secondary aspect ratio in shouldSetPagesAttribute.
   */
  protected static final double ECAT_PAGE_RATIO = 0.8;
  protected final int fvctxVersion;
  @NotNull protected final LocaleMap localeMap;
  @NotNull protected final String locale;
  @NotNull protected final String labelKey;
  @NotNull protected final MediaSetMetaData publicMetaData;

  @NotNull
  protected MediaSetSetType setType;
  /** This is the name of the set or item, it comes from the netpath property. */
  @NotNull protected String netPath;

  /** Maximum number of private brochures to visit for metadata that should be removed. */
  private final int brochureLimit;
  /** Number of private brochures visited. */
  private int brochureCount = 0;
  /** Is the current processing an Enhanced Catalog. */
  private boolean processingECat = false;

  /**
   * Initialize Media Set Node Writer
   *
   * @param fvctxVersion The protocol version to use.
   * @param localeMap The RCS locale map.
   * @param locale The locale to use.
   * @param labelKey The label key to use.
   * @param publicMetaData The public media set meta data to use as a base.
   * @param setType The root node type to write.
   * @param netPath The root node netpath to write.
   * @param brochureLimit The limit of private brochure "pages" to suppress from writing.
   */
  protected MediaSetNodeWriter(int fvctxVersion, @NotNull LocaleMap localeMap, @NotNull String locale, @NotNull String labelKey,
                     @NotNull MediaSetMetaData publicMetaData, @NotNull MediaSetSetType setType, @NotNull String netPath,
                     int brochureLimit) {
    this.fvctxVersion = fvctxVersion;
    this.localeMap = localeMap;
    this.locale = locale;
    this.labelKey = labelKey;
    this.publicMetaData = publicMetaData;
    this.setType = setType;
    this.netPath = netPath;
    // Number of private ECat brochures with maps or userdata that keep their metadata. Later ones
    // are suppressed.
    this.brochureLimit = brochureLimit;
  }

  abstract void postProcess() throws IZoomException;

  /**
   * Generate the FeatureVisualizer Catalog XML attributes for a MediaSet element.
   *
   * @return The attributes for a MediaSet element.
   */
  Map<String, String> getRootAttributes() {
    Map<String, String> map = new HashMap<String, String>();
    StringBuilder pv = new StringBuilder();
    // Version 3 is written as "3.0".
    pv.append(fvctxVersion).append(".0");
    map.put(ATTR_PROTOCOLVERSION, pv.toString());
    map.put(ATTR_MEDIA_SET_SET_TYPE, setType.name().toLowerCase());
    // UNKNOWN turns on ECat processing, but only ECAT gets the composite template attribute.
    if (setType == MediaSetSetType.ECAT || setType == MediaSetSetType.UNKNOWN) {
      processingECat = true;  // may have been set by gadzooks or preview fvctx
      if (setType == MediaSetSetType.ECAT) {
        map.put(ATTR_NAME_ECAT_COMPOSITE_TEMPLATE, ATTR_VALUE_ECAT_COMPOSITE_TEMPLATE);
      }
    }
    map.put(ATTR_NAME, netPath);
    // An empty locale leaves the attribute out entirely.
    if (locale.length() > 0) {
      map.put(ATTR_LOCALE, locale);
    }
    return(map);
  }

  /**
   * Generate the ImageSet XML attributes for an ImageProps. This should be used when the
   * the ImageProps are for a MediaSetItem, it will update the
   * state of the processing for ECat.
   *
   * @param netPath The image netpath.
   * @param query The image query params.
   * @param imageProps The image properties.
   * @param isMediaSetItem Flag to check whether for a media set item or not.
   * @return The resulting attribute values.
   */
  Map<String, String> getImageAttributes(@NotNull String netPath, @NotNull String query, @NotNull FvctxImageProps imageProps, boolean isMediaSetItem) {
    Map<String, String> map = getCommonImageAttributes(netPath, query, imageProps);
    if (imageProps.isDefaultImage()) {
      map.put(ATTR_IS_DEFAULT_IMAGE, "1");
    }
    // Only a media set item ends ECat processing. Slideshow images, which go through
    // getCommonImageAttributes directly, leave the flag unchanged.
    if (isMediaSetItem) {
      // this could be used for an ItemSet
      processingECat = false;
    }
    return(map);
  }

  /**
   * Generate the ImageSet XML attributes for an ImageProps used in a slideshow. This is
   * primarily a convenience for the equivalent function for ImageSets.
   *
   * @param netPath The image netpath.
   * @param query The image query params.
   * @param imageProps The image properties.
   * @return The resulting attribute values.
   */
  Map<String, String> getCommonImageAttributes(@NotNull String netPath, @NotNull String query, @NotNull FvctxImageProps imageProps) {
    Map<String, String> map = new HashMap<String, String>();
    // The netpath is encoded, but the query is appended after '?' exactly as given.
    StringBuilder name = new StringBuilder(com.weldezo.is.util.text.coders.NetPathCoder.netPathCoder().encode(netPath));
    if (!query.isEmpty()) {
      name.append('?').append(query);
    }
    map.put(ATTR_NAME, name.toString());

    // Label, modifier and post modifier are each written only when non-empty.
    LocalizedText label = imageProps.getUserData().getFvctxLabel(labelKey);
    String labelAsString = label.get(localeMap, locale);
    if (!labelAsString.isEmpty()) {
      map.put(ATTR_LABEL, labelAsString);
    }

    String modifier = imageProps.getModifier();
    if (!modifier.isEmpty()) {
      map.put(ATTR_MODIFIER, modifier);
    }

    String postModifier = imageProps.getPostModifier();
    if (!postModifier.isEmpty()) {
      map.put(ATTR_POST_MODIFIER, postModifier);
    }
    return(map);
  }

  /**
   * Generate the fvctx XML attributes for a video item or video element (inside slideshow).
   *
   * @param netPath The video netpath.
   * @param query The video query params.
   * @param videoProps The video properties.
   * @return The resulting attribute values.
   */
  Map<String, String> getCommonVideoAttributes(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps) {
    Map<String, String> map = new HashMap<String, String>();
    StringBuilder path = new StringBuilder(com.weldezo.is.util.text.coders.NetPathCoder.netPathCoder().encode(netPath));
    if (!query.isEmpty()) {
      path.append('?').append(query);
    }
    // A catalog video gets two attributes. The encoded netpath plus query becomes its id, and the
    // path points at its own file with a leading "./" stripped. Any other video uses the netpath
    // plus query as its path.
    if (videoProps.isInCatalog()) {
      // unique catalog id
      map.put(ATTR_VIDEO_ID, path.toString());
      // path to the video media
      map.put(ATTR_VIDEO_PATH, com.weldezo.is.util.text.coders.NetPathCoder.netPathCoder().encode(stripDotSlash(videoProps.getFilePath())));
    } else {
      // path to the video media
      map.put(ATTR_VIDEO_PATH, path.toString());
    }
    map.put(ATTR_SUFFIX, videoProps.getFileSuffix());
    // Bitrate, size and format are written only when defined.
    if (videoProps.getBitRate().isDefined()) {
      map.put(ATTR_VIDEO_BITRATE, videoProps.getBitRate().get().toString());
    }
    if (videoProps.getVideoSize().isDefined()) {
      SizeInt videoSize = videoProps.getVideoSize().get();
      map.put(ATTR_WIDTH, Integer.toString(videoSize.width));
      map.put(ATTR_HEIGHT, Integer.toString(videoSize.height));
    }
    if (videoProps.getVideoFormat().isDefined()) {
      map.put(ATTR_VIDEO_FORMAT, videoProps.getVideoFormat().get());
    }
    // this should only be called if the ECat is not composite (building an open or gadzooks), so
    // it could be used for any item
    processingECat = false;
    return(map);
  }

  /**
   * Generate the fvctx XML attributes for a video frame.
   *
   * @param version The image version for the primary image in the frame.
   * @param suffix The file suffix for primary image in the frame.
   * @return The resulting attribute values.
   */
  static Map<String, String> getVideoFrameAttributes(@NotNull String version, @NotNull String suffix) {
    // video file suffixes mark the frame as a video item, anything else is static
    Map<String, String> map = new HashMap<String, String>();
    MediaSetItemType itemType = MediaSetItemType.STATIC;
    // A frame is typed VIDEO only for a known video file suffix and STATIC otherwise. It is never
    // IMG.
    if (MediaSetVideoExtension.isVideoFileExtension(suffix)) {
      itemType = MediaSetItemType.VIDEO;
    }
    map.put(ATTR_MEDIA_SET_ITEM_TYPE, itemType.name().toLowerCase());
    map.put(ATTR_IMAGEVERSION, version);
    return(map);
  }

  Map<String, String> getFrameAttributes(SizeInt size, @NotNull String imageVersion, boolean hasNestedFrame,
                                                @NotNull String itemType) {
    Map<String, String> map = new HashMap<String, String>();
    map.put(ATTR_IMAGEVERSION, imageVersion);
    // Size is read only when there is no nested frame. A frame with a nested frame omits width and
    // height, so size is not dereferenced there.
    if (!hasNestedFrame) {
      map.put(ATTR_WIDTH, stringValueOf(size.width));
      map.put(ATTR_HEIGHT, stringValueOf(size.height));
    }
    // "img" in any case is the default and is left out of the output.
    if (!itemType.equalsIgnoreCase("img")) {
      map.put(ATTR_MEDIA_SET_ITEM_TYPE, itemType);
    }
    return(map);
  }

  /**
   * Expects the five-slot array from shouldAppendMetadata. A shorter array throws
   * ArrayIndexOutOfBoundsException.
   */
  static Map<String, String> getSuppressedMetaDataAttributes(@NotNull boolean[] metadataFlags) {
    Map<String, String> map = new HashMap<String, String>();
    if (metadataFlags[3]) {
      map.put(ATTR_SUPPRESSED_MAP, "1");
    }
    if (metadataFlags[4]) {
      map.put(ATTR_SUPPRESSED_USERDATA, "1");
    }
    return(map);
  }

  /**
   * Generate the set of attributes for a start item tag.
   *
   * @param itemType The type of item.
   * @return The set of start item attributes.
   */
  Map<String, String> getStartItemAttributes(@NotNull MediaSetItemType itemType) {
    Map<String, String> map = new HashMap<String, String>();
    // IMG is the default item type and is not written.
    if (itemType != MediaSetItemType.IMG) {
      map.put(ATTR_MEDIA_SET_ITEM_TYPE, itemType.name().toLowerCase());
    }
    if (itemType == MediaSetItemType.ECAT || itemType == MediaSetItemType.UNKNOWN) {
      processingECat = true;  // may be composite enhanced catalog or preview fvctx
    }
    return(map);
  }

  /**
   * Generate the set of attributes for an end item tag.
   *
   * @param imageVersion The imageset imageinfo attribute value.
   * @return The set of end item attributes.
   */
  static Map<String, String> getEndItemAttributes(@NotNull String imageVersion) {
    Map<String, String> map = new HashMap<String, String>();
    map.put(ATTR_IMAGEVERSION, imageVersion);
    return(map);
  }

  /**
   * Generate the set of attributes for a start set tag.
   *
   * @param recordName The folder name for the set.
   * @param setType The set type.
   * @return The set of start set attributes.
   */
  static Map<String, String> getStartSetAttributes(@NotNull String recordName, @NotNull MediaSetSetType setType) {
    Map<String, String> map = new HashMap<String, String>();
    map.put(ATTR_NAME, recordName);
    map.put(ATTR_MEDIA_SET_SET_TYPE, setType.name().toLowerCase());
    // Sets written here get the same composite template as an ECAT root.
    if (setType == MediaSetSetType.ECAT) {
      map.put(ATTR_NAME_ECAT_COMPOSITE_TEMPLATE, ATTR_VALUE_ECAT_COMPOSITE_TEMPLATE);
    }
    return(map);
  }

  static Map<String, String> getSwatchProps(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap,
                                            @NotNull String locale) {
    Map<String, String> map = new HashMap<>();
    // Literal keys. "l" matches ATTR_LABEL. The colour is written as hex without alpha.
    map.put("c", data.color.toHexStringNoAlpha());
    String swatchLabel = data.label.get(localeMap, locale);
    if (!swatchLabel.isEmpty()) {
      map.put("l", swatchLabel);
    }
    return(map);
  }

  // decides whether or not metadata should be appended
  boolean[] shouldAppendMetadata(MediaSetMetaData metaData, boolean isPrivate) {
    // Slots: 0 zoom targets, 1 hotspot maps, 2 userdata, 3 map suppressed, 4 userdata suppressed.
    // getSuppressedMetaDataAttributes reads slots 3 and 4 by index, so the layout must stay in
    // step with it.
    boolean[] appendMetaData = new boolean[5];
    // zooms, hotspots, userdata
    ZoomTargets targets = metaData.getTargets();
    appendMetaData[0] = !targets.isEmpty();
    List<HotSpot> maps = metaData.getMaps();
    appendMetaData[1] = !maps.isEmpty();
    boolean shouldAppendUserData = false;
    for (UserData userData: metaData.getUserData()) {
      if (!userData.isEmpty(labelKey)) {
        shouldAppendUserData = true;
      }
    }
    appendMetaData[2] = shouldAppendUserData;
    // suppressed (brochure/map or userdata attribute)
    appendMetaData[3] = false;
    appendMetaData[4] = false;

    // Suppression applies only when the set is private and processingECat is on. That flag depends
    // on call order: getRootAttributes and getStartItemAttributes turn it on, while
    // getImageAttributes for a media set item and getCommonVideoAttributes turn it off.
    if (isPrivate && processingECat) {
      // only applied if this is a private, enhanced media set
      if (appendMetaData[1] || appendMetaData[2]) {
        // Only brochures that carry hotspots or userdata count toward the limit. brochureCount is
        // never reset, so the count runs across every set this writer handles.
        ++brochureCount;
      }
      // With brochureLimit 2, the first two such brochures keep their metadata. From the third on,
      // each is moved to the suppressed slots 3 and 4.
      if (brochureCount > brochureLimit) {
        if (appendMetaData[1]) {
          appendMetaData[1] = false;
          appendMetaData[3] = true;
        }
        if (appendMetaData[2]) {
          appendMetaData[2] = false;
          appendMetaData[4] = true;
        }
      }
    }

    return(appendMetaData);
  }

  // decides whether or not the provided user data should be appended
  boolean shouldAppendUserData(UserData userData) {
    return(!userData.isEmpty(labelKey));
  }

  /**
   * Should the ECat pages attribute be set.
   *
   * The pages attribute is set when the primary aspect ratio is less than
   * ECAT_PAGE_RATIO times the secondary aspect ratio.
   *
   * @param aWidth The original primary image width.
   * @param aHeight The original primary image height.
   * @param bWidth The original secondary image width.
   * @param bHeight The original secondary image height.
   * @return Flag denoting whether to set the pages attribute or not.
   */
  @SuppressWarnings("StatementWithEmptyBody")
  static boolean shouldSetPagesAttribute(@Nullable String aWidth, @Nullable String aHeight, @Nullable String bWidth,
                                         @Nullable String bHeight) {
    // Any missing dimension means no pages attribute.
    if (aWidth == null || aHeight == null || bWidth == null || bHeight == null) {
      return(false);
    }
    try {
      int aWidthAsInt = Integer.parseInt(aWidth);
      int aHeightAsInt = Integer.parseInt(aHeight);
      int bWidthAsInt = Integer.parseInt(bWidth);
      int bHeightAsInt = Integer.parseInt(bHeight);
      // Example: primary 800x1000 gives 0.8 and secondary 1600x1000 gives 1.6. Since 0.8 < 1.6 *
      // 0.8 = 1.28, the result is true. A zero height yields Infinity or NaN rather than an
      // exception. NaN always compares false.
      double aspectRatio1 = (double)aWidthAsInt/(double)aHeightAsInt;
      double aspectRatio2 = (double)bWidthAsInt/(double)bHeightAsInt;
      // Non-numeric input falls through to the catch and returns false.
      return(aspectRatio1 < aspectRatio2*ECAT_PAGE_RATIO);
    } catch (NumberFormatException ignore) {
    }
    // should probably spit out some kind of warning
    return(false);
  }

  @NotNull
  private static String stringValueOf(int i) {
    return Integer.toString(i);
  }

  /**
   * Remove leading ./ from catalog file path.
   *
   * Strips a filepath that starts with ./ (path relative to fvctx).
   *
   * @param filePath filepath for Catalog Video
   * @return stripped filepath
   */
  @NotNull
  private static String stripDotSlash(@NotNull String filePath) {
    // Examples: "./a/b" becomes "a/b", while "./" and "a/./b" are returned unchanged. Only one
    // leading "./" is removed, so "././a" becomes "./a".
    if (filePath.isEmpty()) {
      return filePath;
    } else if ((filePath.length() == 2) && filePath.equals("./")) {
      // a bare ./ is kept as is
      return filePath;
    } else if ((filePath.length() >= 3) && (filePath.startsWith("./"))) {
      return filePath.substring(2);
    } else {
      return filePath;
    }
  }
}
