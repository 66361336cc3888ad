/*
 * Classifies an fvctx image-set request into a media set type and builds the data that a media set
 * response needs. The static factory does three things in order: it builds the underlying
 * image-set request and its per-frame requests, picks a MediaSetSetType from the record or from
 * the separators in the image-set text, and then builds the entries that fit that type. A
 * MEDIA_SET gets one MediaSetEntry per comma-separated entry. Single videos, static assets, video
 * sets and video groups get a list of MediaSetVideoEntry objects. When the set text does not name
 * an item type, the type is detected in one of three ways: by parsing an inline braced set, by
 * classifying a referenced set recursively, or by running the catalog's rule set in the STATIC
 * context and checking the record's file extension. The constructor is private, so instances come
 * only from createMediaSetRequest.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.ImageSetItem;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.MediaSetVideoPropsUtil;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.ps.provider.ResourceAccessor;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.coders.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.util.collections.CollectionUtil.list;
import static java.util.Collections.unmodifiableList;

public class MediaSetRequest {
  /**
   * Holds the request, record and parsed image set; isEmpty, isSingleImage, isImageSet, getRequest
   * and getImageSet all read from it.
   */
  @NotNull
  private FvctxImageSetRequest imageSetRequest;
  /**
   * Defaults to EMPTY, but the private constructor always overwrites it with the type chosen by
   * determineSetType.
   */
  @NotNull
  private MediaSetSetType setType = MediaSetSetType.EMPTY;
  /**
   * Filled only when the set type is MEDIA_SET; it holds one entry per frame request, in the same
   * order.
   */
  @NotNull
  private List<MediaSetEntry> mediaSetEntries = list();
  /**
   * Video and static asset entries for VIDEO, STATIC, VIDEO_SET and VIDEO_GROUP sets; left empty
   * for every other set type.
   */
  @NotNull
  private List<MediaSetVideoEntry> videoEntries = list();

  /**
   * Passed as the user agent argument to every rule-set run in this class, together with
   * EMPTY_ADDR_LIST as the address filter list.
   */
  private static Option<String> EMPTY_STRING_OPTION = Option.none();
  private static Collection<IPAddressFilter> EMPTY_ADDR_LIST = Collections.emptyList();
  private @NotNull static final Logger LOGGER = Logger.getLogger(MediaSetRequest.class.getName());
  /**
   * Maps the lower-cased item type id from the second semicolon field of a media set entry to its
   * item type. Several ids alias the same type. It is filled once in the static block and only
   * read afterwards.
   */
  private @NotNull static final Map<String, MediaSetItemType> ID_TRANSLATION_MAP = new HashMap<String, MediaSetItemType>();

  private static final String EXTERNAL_URL_MARKER = "/external-url:/";

  static {
    // convert gridID => media set item type
    ID_TRANSLATION_MAP.put("img", MediaSetItemType.IMG);
    // basic and advanced_image are aliases of img, so all three give a single image item.
    ID_TRANSLATION_MAP.put("basic", MediaSetItemType.IMG);
    ID_TRANSLATION_MAP.put("advanced_image", MediaSetItemType.IMG);
    // img_set, advanced_imageset and advanced_swatchset all classify as an image set item.
    ID_TRANSLATION_MAP.put("img_set", MediaSetItemType.IMG_SET);
    ID_TRANSLATION_MAP.put("advanced_imageset", MediaSetItemType.IMG_SET);
    ID_TRANSLATION_MAP.put("advanced_swatchset", MediaSetItemType.IMG_SET);
    ID_TRANSLATION_MAP.put("spin", MediaSetItemType.SPIN);
    ID_TRANSLATION_MAP.put("video", MediaSetItemType.VIDEO);
    ID_TRANSLATION_MAP.put("video_set", MediaSetItemType.VIDEO_SET);
    ID_TRANSLATION_MAP.put("static", MediaSetItemType.STATIC);
    ID_TRANSLATION_MAP.put("ecat", MediaSetItemType.ECAT);
    ID_TRANSLATION_MAP.put("video_group", MediaSetItemType.VIDEO_GROUP);
  }

  /***
   * Build MediaSetRequest.
   * @throws ApplicationException throws ApplicationException
   */
  public static MediaSetRequest createMediaSetRequest(@NotNull Request request, @NotNull FvctxRequestBuilder requestBuilder, @NotNull ResourceAccessor resourceAccessor) throws ApplicationException {
    // Builds the image-set request first, because every later step reads its request, record and
    // parsed image set.
    FvctxImageSetRequest imageSetRequest = FvctxImageSetRequest.createImageSetRequest(request, requestBuilder);
    Catalog mainCatalog = request.getRecord().getCatalog();
    // One request per frame of the parsed set, resolved against the main record's catalog;
    // buildMediaSetEntries pairs these with the comma-separated entries by index.
    List<Request> requests = FvctxImageSetRequest.getFrameRequests(mainCatalog, imageSetRequest.imageset, requestBuilder);
    MediaSetSetType setType = determineSetType(imageSetRequest, requests);
    List<MediaSetEntry> mediaSetEntries = list();
    // Media set entries are built only for MEDIA_SET; every other type keeps the empty list.
    if (setType == MediaSetSetType.MEDIA_SET) {
      mediaSetEntries = buildMediaSetEntries(imageSetRequest, requests, resourceAccessor, requestBuilder);
      // Each comma-separated entry consumes exactly one frame request, so the two counts must
      // match.
      assert requests.size() == mediaSetEntries.size();
    }
    // no video entry is built if the record name is empty
    List<MediaSetVideoEntry> videoEntries = list();
    ObjectRecord imageRecord = imageSetRequest.request.getRecord();
    // The locale is read for every set type, before it is known whether any video entry will be
    // built.
    String locale = imageSetRequest.request.getGlobalAttributes().getOrDie(ModifierEnum.LOCALE);
    if (setType == MediaSetSetType.VIDEO || setType == MediaSetSetType.STATIC) {
      // we have a single video or static asset
      if (imageRecord.getName().length() > 0) {
        // For a single asset, the video entry is built from the record's own name in the record's
        // catalog.
        videoEntries.add(buildMediaSetVideoEntry(imageRecord.getCatalog(), imageRecord.getName(), resourceAccessor, locale));
      }
    } 
    // These types take their videos from the items of the parsed set, each resolved against the
    // main record's catalog.
    if (setType == MediaSetSetType.VIDEO_SET || setType == MediaSetSetType.VIDEO_GROUP) {
      // we have a video_set
      List<ImageSetItem> videoSetItems = imageSetRequest.imageset.items;
      if (!videoSetItems.isEmpty()) {
        for (ImageSetItem imageSetItem: videoSetItems) {
          assert imageSetItem.asset != null;
          // empty assets are skipped; an invalid separator throws
          if (shouldAddVideoSetItem(imageSetItem.asset, imageSetItem.separator)) {
            videoEntries.add(buildMediaSetVideoEntry(imageRecord.getCatalog(), imageSetItem.asset, resourceAccessor, locale));
          }
        }
      }
    }
    return new MediaSetRequest(imageSetRequest, setType, mediaSetEntries, videoEntries);
  }

  /**
   * Check if mediaset is empty.
   */
  public boolean isEmpty() {
    return imageSetRequest.isEmpty();
  }

  /**
   * Check if mediaset contains single entry.
   */
  public boolean isSingleImage() {
    return imageSetRequest.isSingleImage();
  }

  /**
   * Check if mediaset is image set.
   */
  public boolean isImageSet() {
    return imageSetRequest.isImageSet();
  }

  public Request getRequest() {
    return imageSetRequest.request;
  }

  public ImageSet getImageSet() {
    return imageSetRequest.imageset;
  }

  @NotNull
  public MediaSetSetType getSetType() {
    return setType;
  }

  @NotNull
  public List<MediaSetEntry> getMediaSetEntries() {
    // Returns a read-only view of the entries.
    return unmodifiableList(mediaSetEntries);
  }

  @NotNull
  public List<MediaSetVideoEntry> getVideoEntries() {
    // Unlike getMediaSetEntries, this returns the stored list itself rather than a read-only view.
    return videoEntries;
  }

  /**
   * Only createMediaSetRequest calls this, after it has classified the request and built both
   * lists.
   */
  private MediaSetRequest(@NotNull FvctxImageSetRequest imageSetRequest, @NotNull MediaSetSetType setType, @NotNull List<MediaSetEntry> mediaSetEntries, @NotNull List<MediaSetVideoEntry> videoEntries) {
    this.imageSetRequest = imageSetRequest;
    this.setType = setType;
    this.mediaSetEntries = mediaSetEntries;
    this.videoEntries = videoEntries;
  }

  /**
   * Chooses the set type in three steps: an empty request gives EMPTY; a single image is
   * classified from its catalog record; anything else is classified from the text of its image
   * set.
   */
  private static MediaSetSetType determineSetType(FvctxImageSetRequest imageSetRequest, List<Request> requests) throws ApplicationException {
    if (imageSetRequest.isEmpty()) {
      return MediaSetSetType.EMPTY;
    } else if (imageSetRequest.isSingleImage()) {
      Request request = imageSetRequest.request;
      // A substitute record goes through findSubstituteItemType, which can return STATIC. The
      // catalog path below returns only VIDEO or IMG.
      if (request.getRecord().isSubstitute()) {
        MediaSetItemType itemType = findSubstituteItemType(request.getRecord().getCatalog(), request.getRecord().getName());
        return MediaSetItemType.convertItemToSetType(itemType);

      }
      {
        // Runs only when the record is not a substitute, because the branch above returns; the
        // bare block acts as its else.
        MediaSetItemType itemType = findCatalogItemType(request.getRecord().getCatalog(), request.getRecord().getName());
        return MediaSetItemType.convertItemToSetType(itemType);
      }
    }
    
    // A multi-item set is classified from its separators, and the record's asset type, if present,
    // takes precedence.
    return determineSetTypeFromImageSet(imageSetRequest.imageset, requests, imageSetRequest.request.getRecord().getAssetType());
  }
  
  /**
   * Classifies a non-empty set. A valid explicit asset type wins outright. Otherwise a colon
   * anywhere gives ECAT, and if there is none, each entry is tallied by its semicolon count, with
   * MEDIA_SET beating IMG_SET beating single frames. Single frames give SPIN only if some entry is
   * braced or a frame request has its own set; otherwise they give UNKNOWN.
   */
  static MediaSetSetType determineSetTypeFromImageSet(@NotNull ImageSet imageSet, @Nullable List<Request> requestList, @NotNull Option<String> assetTypeOption) {
    assert !imageSet.items.isEmpty();

    // we will look at the assetType option to see if we have an explicit declaration of
    // the swatchset vs. the regular imageset!
    for (String assetType : assetTypeOption) {
      if (AssetType.isValidSetType(assetType)) {
        // we first examine if it is a valid asset type - and then translate it to the corresponding media set set type
        return MediaSetSetType.convertAssetTypeToSetType(AssetType.valueOf(assetType.toUpperCase()));
      }
    }
    
    // entryTypes: media_set, single_image_entry, single_frame_entry
    int numEntryTypes[] = {0, 0, 0};
    // Counts semicolons seen since the most recent comma; it is reset at each comma and tallied
    // when the entry closes.
    int numSemiColonsInEntry = 0;
    boolean foundFirstEntry = false;
    boolean hasColon = false;
    boolean hasBraces = false;

    // Example: items with separators ',', ';', ';', ',' form two entries. The first has two
    // semicolons and is counted as media_set at the second comma. The last has none and is counted
    // after the loop. The counts become 1, 0, 1, so the result is MEDIA_SET.
    for (ImageSetItem item: imageSet.items) {
      // Separators other than comma, colon and semicolon pass here without effect, whereas
      // buildMediaSetEntries throws on them.
      switch (item.separator) {
        case ',':
          if (foundFirstEntry) {
            updateNumEntryTypes(numEntryTypes, numSemiColonsInEntry);
          } else {
            // ignore first comma
            foundFirstEntry = true;
          }
          numSemiColonsInEntry = 0;
          // Braces are checked only on comma items, that is, on the first asset of each entry.
          if (FvctxUtil.hasBraces(item.asset)) {
            hasBraces = true;
          }
          break;
        case ':':
          hasColon = true;
          break;
        case ';':
          numSemiColonsInEntry++;
          break;
      }
    }
    // Closes the last entry, which no following comma would otherwise count.
    updateNumEntryTypes(numEntryTypes, numSemiColonsInEntry);
    // The colon check comes after counting, so it overrides every entry count.
    if (hasColon) {
      // has colon => ecat
      return MediaSetSetType.ECAT;
    }
    if (numEntryTypes[0] >= 1) {
      return MediaSetSetType.MEDIA_SET;
    }else if (numEntryTypes[1] >= 1) {
      return MediaSetSetType.IMG_SET;
    }else if (numEntryTypes[2] >= 1) {
      if (hasBraces || containsReferencedSet(requestList)) {
        return MediaSetSetType.SPIN;
      }else {
        return MediaSetSetType.UNKNOWN;
      }
    }
    throw new AssertionError("no entry type detected in non-empty imageset");
  }

  /**
   * True if at least one frame request carries a non-empty image set of its own; a null list
   * counts as none.
   */
  private static boolean containsReferencedSet(@Nullable List<Request> requestList) {
    if (requestList == null) {
      return false;
    }
    for (Request request: requestList) {
      ImageSet imageSet = request.getImageSet();
      if (!imageSet.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Splits the set into entries at each comma. Within an entry, the first semicolon item is the
   * swatch and the second names the item type; later semicolon items are ignored. Example:
   * ',shoe', ';shoe_sw', ';spin', ',bag' yields entry 0 shoe with swatch shoe_sw and type SPIN,
   * and entry 1 bag with no swatch and a type detected later.
   */
  private static List<MediaSetEntry> buildMediaSetEntries(@NotNull FvctxImageSetRequest imageSetRequest, @NotNull List<Request> requestList, @NotNull ResourceAccessor resourceAccessor, @NotNull FvctxRequestBuilder requestBuilder) throws ApplicationException {
    List<MediaSetEntry> entries = new ArrayList<MediaSetEntry> ();
    ImageSet imageSet = imageSetRequest.imageset;
    assert !imageSet.items.isEmpty();
    // A placeholder that the first comma item replaces; it stays only when the set does not start
    // with a comma.
    ImageSetItem currentItem = ImageSetItem.imageSetAsset(',', "");
    ImageSetItem currentSwatch = null;
    MediaSetItemType currentItemType = null;
    int pos = 0;
    boolean foundFirstEntry = false;
    for (ImageSetItem item: imageSet.items) {
      switch (item.separator) {
        case ',':
          if (foundFirstEntry) {
            // Closes the previous entry before this comma starts a new one; entries.size() is that
            // entry's index into the request list.
            entries.add(buildMediaSetEntry(currentItem, currentSwatch, currentItemType, getRequestFromList(requestList, entries.size()), resourceAccessor, requestBuilder));
            currentItem = item;
            currentSwatch = null;
            currentItemType = null;
          } else {
            // ignore first comma
            foundFirstEntry = true;
            currentItem = item;
          }
          // pos counts the semicolon items since the entry's comma: 0 selects the swatch and 1 the
          // type id.
          pos = 0;
          break;
        case ':':
          // A colon inside a media set entry is rejected outright.
          throw new AssertionError("invalid colon detected in media set item " + item.asset);
        case ';':
          if (pos == 0) {
            currentSwatch = item;
          } else if (pos == 1) {
            // An unknown or empty id yields null, which leaves the type to be detected in
            // buildMediaSetEntry.
            currentItemType = convertAssetToItemType(item.asset);
          }
          pos++;
          break;
        default:
          throw new AssertionError("invalid separator in media set item " + item.asset);
      }
    }
    
    // Closes the final entry, which has no following comma.
    entries.add(buildMediaSetEntry(currentItem, currentSwatch, currentItemType, getRequestFromList(requestList, entries.size()), resourceAccessor, requestBuilder));
    return entries;
  }

  /**
   * Builds one entry in three steps: it resolves the item type if the text did not name it,
   * collects the entry's video entries, and attaches either an inline set parsed from the braced
   * asset or the frame request's own set.
   */
  private static MediaSetEntry buildMediaSetEntry(ImageSetItem currentItem, ImageSetItem currentSwatch, MediaSetItemType currentItemType, Request request, @NotNull ResourceAccessor resourceAccessor, @NotNull FvctxRequestBuilder requestBuilder) throws ApplicationException {
    assert currentItem.asset != null: "We only expect asset items here";
    
    MediaSetItemType itemType = currentItemType;
    if (itemType == null) {
      // pay the penalty of not having the item type in the fvctx item in ImageSet
      itemType = determineItemType(currentItem, request, requestBuilder);
    }
    List<MediaSetVideoEntry> videoEntries = list();
    // Videos are resolved against the catalog of this entry's frame request, not the main record's
    // catalog.
    Catalog imageCatalog = request.getRecord().getCatalog();
    if (itemType == MediaSetItemType.VIDEO || itemType == MediaSetItemType.STATIC) {
      // we have a single video or static asset
      if (!currentItem.asset.isEmpty())
        videoEntries.add(buildMediaSetVideoEntry(imageCatalog, currentItem.asset, resourceAccessor, request.getGlobalAttributes().getOrDie(ModifierEnum.LOCALE)));
    } 

    // A video set entry names an image-set record, and that record's comma-separated items become
    // the video entries; a substitute or empty record adds none.
    if (itemType == MediaSetItemType.VIDEO_SET || itemType == MediaSetItemType.VIDEO_GROUP) {
      // we have a video_set
      ObjectRecord videoSetRecord = imageCatalog.getRecord(FvctxImagePath.preparePath(currentItem.asset), ObjectTypeEnum.IS);
      if (!videoSetRecord.isSubstitute()) {
        ImageSet videoSet = videoSetRecord.getImageSet();
        if (!videoSet.isEmpty()) {
          List<ImageSetItem> videoSetItems = videoSet.items;
          if (!videoSetItems.isEmpty()) {
            for (ImageSetItem imageSetItem: videoSetItems) {
              assert imageSetItem.asset != null;
              // empty assets are skipped; an invalid separator throws
              if (shouldAddVideoSetItem(imageSetItem.asset, imageSetItem.separator)) {
                videoEntries.add(buildMediaSetVideoEntry(imageCatalog, imageSetItem.asset, resourceAccessor, request.getGlobalAttributes().getOrDie(ModifierEnum.LOCALE)));
              }
            }
          }
        }
      }
    }

    // An inline set is parsed from the asset text with its braces stripped; otherwise the frame
    // request's own set is used.
    boolean isInLineSet = isInLineSet(itemType, currentItem);
    if (isInLineSet) {
      String assetStripped = FvctxUtil.stripBraces(currentItem.asset);
      ImageSet imageSet = ImageSetConverter.imageSetConverter().convert(assetStripped);
      return new MediaSetEntry(currentItem, currentSwatch, itemType, request, imageSet, isInLineSet, videoEntries);
    } else {
      return new MediaSetEntry(currentItem, currentSwatch, itemType, request, request.getImageSet(), isInLineSet, videoEntries);
    }
  }

  /**
   * True only when the item type is a set type and the asset text is braced, which marks the set
   * members as given inline.
   */
  private static boolean isInLineSet(MediaSetItemType itemType, ImageSetItem imageSetItem) {
    if (MediaSetItemType.isSet(itemType)) {
      assert imageSetItem.asset != null;
      // inline sets are enclosed in braces
      if (FvctxUtil.hasBraces(imageSetItem.asset)) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Turns a mismatch between the entries and the frame requests into an AssertionError that names
   * both numbers.
   */
  private static Request getRequestFromList(List<Request> requestList, int pos) {
    if (requestList.isEmpty()) { 
      throw new AssertionError("request list is empty");
    }
    if (pos >= requestList.size()) {
      throw new AssertionError("request list out of range - " + pos + " >= " + requestList.size());
    }
    return requestList.get(pos);
  }

  @Nullable
  private static MediaSetItemType convertAssetToItemType(@Nullable String asset) {
    if (asset == null || asset.isEmpty())
      return null;

    String inputId = asset.trim().toLowerCase(); // ID is not culture-sensitive
    if (ID_TRANSLATION_MAP.containsKey(inputId)) {
      return ID_TRANSLATION_MAP.get(inputId);
    } else {
      LOGGER.log(Level.WARNING, "unrecognized ID " + asset + " - auto-detecting item type");
      return null;
    }
  }

  /**
   * Tallies one closed entry: two or more semicolons mean a media set, one means an image set, and
   * none means a single frame. For example, an entry with three semicolons still counts as a media
   * set.
   */
  private static void updateNumEntryTypes(int[] numEntryTypes, int numSemiColonsInEntry) {
    if (numSemiColonsInEntry >= 2) {
      // number of semicolons >= 2 => media_set entry
      numEntryTypes[0]++;
    } else if (numSemiColonsInEntry == 1) {
      // number of semicolons == 1 => img_set entry
      numEntryTypes[1]++;
    } else {
      // number of semicolons == 0 => single frame entry
      numEntryTypes[2]++;
    }
  }

  /**
   * Detects an entry's item type when its text gives none, checking in this order. A braced asset
   * is parsed and classified as a set without an asset type. A substitute record is classified by
   * the entry's asset name rather than the record name. A record with no image set is classified
   * from the catalog. Otherwise the record's set is classified with the request's asset type.
   */
  private static MediaSetItemType determineItemType(@NotNull ImageSetItem item, @NotNull Request request, @NotNull FvctxRequestBuilder requestBuilder) throws ApplicationException {
    if (FvctxUtil.hasBraces(item.asset)) {
      String assetStripped = FvctxUtil.stripBraces(item.asset);
      ImageSet imageSet = ImageSetConverter.imageSetConverter().convert(assetStripped);
      return getItemTypeFromImageSet(request, imageSet, requestBuilder, Option.<String>none());
    } else if (request.getRecord().isSubstitute()) {
      // we handle image substitution explicitly for non-set items in media sets for now
      return findSubstituteItemType(request.getRecord().getCatalog(), item.asset);
    }else {
      ImageSet imageSet = request.getRecord().getImageSet();
      if (imageSet.isEmpty()) {
        // A record without a set is a single asset, so only the video or image check applies.
        return findCatalogItemType(request.getRecord().getCatalog(), request.getRecord().getName());
      }
      return getItemTypeFromImageSet(request,  imageSet, requestBuilder, request.getAssetType());
    }
  }

  /**
   * Classifies a nested set by the same separator rules as the top level. A nested set that is
   * itself a media set is rejected with NESTED_MEDIA_SET_ERROR; any other set type is mapped to an
   * item type.
   */
  @NotNull
  private static MediaSetItemType getItemTypeFromImageSet(@NotNull Request request, @NotNull ImageSet imageSet, @NotNull FvctxRequestBuilder requestBuilder, @NotNull Option<String> assetType) throws IZoomException {
    Catalog catalog = request.getRecord().getCatalog();
    List<Request> requests = FvctxImageSetRequest.getFrameRequests(catalog, imageSet, requestBuilder);
    MediaSetSetType setType = determineSetTypeFromImageSet(imageSet, requests, assetType);
    if (setType == MediaSetSetType.MEDIA_SET) {
      throw new IZoomException(IZoomException.NESTED_MEDIA_SET_ERROR, request.getRecord().getName() + " is a nested media set", null);
    } else {
      return MediaSetSetType.convertSetToItemType(setType);
    }
  }

  /**
   * Canonicalizes the name as a video path, runs the catalog rules on it in the STATIC context,
   * and looks up a static record under the resulting id. A found record is VIDEO if its path has a
   * video extension, else STATIC. With no record, the canonical path's own extension decides
   * between VIDEO and IMG.
   */
  private static MediaSetItemType findSubstituteItemType(@NotNull Catalog catalog, @NotNull String recordName) throws ApplicationException {
    String videoNetPath = FvctxImagePath.canonicalizeVideoPath(catalog, recordName);
    RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(
      catalog.getRules(), RequestBuilderUtil.parseImageId(catalog, videoNetPath) /* testID */, "" /* imgProps */,
      "" /* userDataString */, RequestContextEnum.STATIC /* context */,
      EMPTY_STRING_OPTION /* userAgent */, EMPTY_ADDR_LIST);
    ObjectRecord staticRecord = catalog.getRecord(ruleSetResults.imageId, ObjectTypeEnum.STATIC); // auto-detect videos
    if (!staticRecord.isSubstitute()) {
      if (isVideoFile(staticRecord.getImagePath())) {
        return MediaSetItemType.VIDEO;
      } else {
        return MediaSetItemType.STATIC;
      }
    }else if (isVideoFile(videoNetPath)) {
      return MediaSetItemType.VIDEO;
    } else {
      return MediaSetItemType.IMG;
    }
  }

  /**
   * Uses the same rule-set lookup as findSubstituteItemType, but a found record without a video
   * extension, or no record at all, counts as IMG, so this never returns STATIC.
   */
  private static MediaSetItemType findCatalogItemType(@NotNull Catalog catalog, @NotNull String recordName) throws ApplicationException {
    String videoNetPath = FvctxImagePath.canonicalizeVideoPath(catalog, recordName);
    RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(
      catalog.getRules(), RequestBuilderUtil.parseImageId(catalog, videoNetPath) /* testID */, "" /* imgProps */,
      "" /* userDataString */, RequestContextEnum.STATIC /* context */,
      EMPTY_STRING_OPTION /* userAgent */, EMPTY_ADDR_LIST);
    ObjectRecord staticRecord = catalog.getRecord(ruleSetResults.imageId, ObjectTypeEnum.STATIC); // auto-detect videos
    if (!staticRecord.isSubstitute()) {
      if (isVideoFile(staticRecord.getImagePath())) {
        return MediaSetItemType.VIDEO;
      } else {
        return MediaSetItemType.IMG;
      }
    } else {
      return MediaSetItemType.IMG;
    }
  }

  /**
   * Returns video file extension, e.g. flv/f4v/mp4, etc.
   */
  @NotNull
  private static String findVideoFileSuffix(@NotNull ObjectRecord staticRecord, @NotNull String recordName) throws ApplicationException {
    // A catalog video takes its suffix from its stored path; otherwise the requested name supplies
    // it. The suffix comes back lower-cased, so 'clip.MP4' gives 'mp4'.
    String path;
    if (!staticRecord.isSubstitute()) {
      path = staticRecord.getImagePath(); // this gives video path in catalog
    } else {
      path = recordName;
    }
    return findFileSuffix(path);
  }

  /**
   * Returns true if video asset is in catalog, false otherwise.
   */
  private static boolean isVideoInCatalog(@NotNull ObjectRecord staticRecord) throws ApplicationException {
    // In catalog means the STATIC lookup found a real record rather than a substitute.
    return !staticRecord.isSubstitute();
  }

  /***
   * Returns video path; paths of videos external to the catalog are decoded from their base16 form.
   */
  @NotNull
  private static String findVideoPath(@NotNull ObjectRecord staticRecord) throws ApplicationException {
    // Substitutes and records without a path give an empty string rather than null.
    if (staticRecord.isSubstitute()) {
      return "";
    }
    String imagePath = staticRecord.getImagePath(); // this gives video path in catalog
    if (imagePath == null) {
      return "";
    } else if (imagePath.startsWith(EXTERNAL_URL_MARKER)) {
      // strip file extension (e.g. /external-url:/0123456789abcdef1234567890abcdef.flv)
      int pathEnd = imagePath.lastIndexOf('.');
      // The encoded part lies between the marker and the last dot; it is hex-decoded and read as
      // UTF-8 text.
      String encodedPath = imagePath.substring(EXTERNAL_URL_MARKER.length(), pathEnd);
      byte[] bytes = Base16Coder.base16Coder().decode(encodedPath);
      try {
        return new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this branch is not expected to
        // run.
        throw new AssertionError(e);
      }
    } else {
      // so it is video in catalog
      return imagePath;
    }
  }

  /***
   * For videos in the catalog, uses the record name as poster image; otherwise uses the last path element without file suffix.
   * Returns null if the record name is empty or the poster image does not exist.
   */
  @Nullable
  private static String findPosterImage(@NotNull Catalog catalog, @NotNull String recordName, boolean isVideoInCatalog) throws ApplicationException {
    // An empty name gives no poster, without any catalog lookup.
    if (recordName.isEmpty()) {
      return null;
    }
    if (isVideoInCatalog) {
      // A catalog video uses its own name as the poster id.
      return doesPosterImageExist(catalog, recordName) ? recordName : null;
    }else {
      // Keeps the last slash-separated element, so 'videos/clip.mp4' becomes 'clip.mp4', and then
      // 'clip' once the suffix is cut.
      StringTokenizer tokenizer = new StringTokenizer(recordName, "/");
      String lastElement = recordName;
      while (tokenizer.hasMoreTokens()) {
        lastElement = tokenizer.nextToken();
      }
      String posterId = lastElement;
      int extensionIndex = posterId.lastIndexOf('.');
      // Index 0 is excluded, so a name like '.mp4' is kept whole rather than cut to an empty id.
      if (extensionIndex > 0) {
        posterId = posterId.substring(0, extensionIndex); // strip .flv/f4v/mp4 etc.
      }
      return doesPosterImageExist(catalog, posterId) ? posterId : null;
    }
  }

  private static boolean doesPosterImageExist(@NotNull Catalog catalog, @NotNull String recordName) throws CatalogException {
    // A poster exists when an IS lookup yields a non-substitute record.
    ObjectRecord posterImage = catalog.getRecord(recordName, ObjectTypeEnum.IS);
    return !posterImage.isSubstitute();
  }

  @NotNull
  private static String applyRuleSet(@NotNull Catalog catalog, @NotNull String recordName) throws ApplicationException {
    // Runs the catalog rules in the STATIC context with empty image properties, user data, user
    // agent and address filters, and returns the possibly rewritten image id.
    RuleSetResults ruleSetResults = RuleListProcessor.processRuleSet(
      catalog.getRules(), RequestBuilderUtil.parseImageId(catalog, recordName) /* testID */, "" /* imgProps */,
      "" /* userDataString */, RequestContextEnum.STATIC /* context */,
      EMPTY_STRING_OPTION /* userAgent */, EMPTY_ADDR_LIST);
    return ruleSetResults.imageId;
  }

  /**
   * No dot or a trailing dot means there is no extension. Otherwise the text after the last dot is
   * upper-cased and looked up in the known video extensions, so 'clip.Mp4' is checked as 'MP4'.
   */
  private static boolean isVideoFile(@Nullable String filePath) {
    if (filePath == null) {
      return false;
    }
    int lastDotIndex = filePath.lastIndexOf('.');
    if (lastDotIndex == -1 || lastDotIndex == filePath.length() - 1) {
      return false;
    } else {
      String extension = filePath.substring(lastDotIndex + 1).toUpperCase(); // extension is not culture-sensitive
      return MediaSetVideoExtension.VIDEO_EXTENSIONS.contains(extension);
    }
  }

  /**
   * Returns file extension without dot if found, else returns empty string.
   */
  @NotNull
  private static String findFileSuffix(@Nullable String filePath) {
    // Uses the same extension rule as isVideoFile but returns the extension lower-cased: 'a/b.FLV'
    // gives 'flv', while 'b.' and 'b' give an empty string.
    if (filePath == null) {
      return "";
    }
    int lastDotIndex = filePath.lastIndexOf('.');
    if (lastDotIndex == -1 || lastDotIndex == filePath.length() - 1) {
      return "";
    }else {
      return filePath.substring(lastDotIndex + 1).toLowerCase();
    }
  }

  @NotNull
  private static MediaSetVideoEntry buildMediaSetVideoEntry(@NotNull Catalog imageCatalog, @NotNull String assetName, @NotNull ResourceAccessor resourceAccessor, @NotNull String locale) throws ApplicationException {
    // The video catalog is taken from the STATIC record of the asset name, so it may differ from
    // the image catalog.
    Catalog videoCatalog = imageCatalog.getRecord(assetName, ObjectTypeEnum.STATIC).getCatalog();
    String videoNetPath = FvctxImagePath.canonicalizeVideoPath(imageCatalog, assetName);
    // The rule-transformed path drives the record lookup, suffix, poster and version key; the
    // untransformed path feeds the metadata and is stored in the entry.
    String videoNetPathTransformed = applyRuleSet(videoCatalog, videoNetPath);
    ObjectRecord videoRecord = videoCatalog.getRecord(videoNetPathTransformed, ObjectTypeEnum.STATIC); // auto-detect video types
    String videoRecordId = videoRecord.getName();
    String videoFileSuffix = findVideoFileSuffix(videoRecord, videoNetPathTransformed);
    String videoFilePath = findVideoPath(videoRecord);
    boolean isInCatalog = isVideoInCatalog(videoRecord);
    String posterImage = findPosterImage(videoCatalog, videoNetPathTransformed, isInCatalog);
    byte[] versionKey = MediaSetVideoPropsUtil.computeVersionKey(videoRecord, videoNetPathTransformed, resourceAccessor);
    MediaSetMetaData videoMetaData = MediaSetVideoProps.buildVideoUserData(videoCatalog, videoNetPath, locale);
    Option<Long> videoBitRate = calculateBitRate(videoRecord);
    Option<SizeInt> videoSize = videoRecord.getVideoSize();
    // video format is left empty
    Option<String> videoFormat = Option.none();
    return new MediaSetVideoEntry(videoCatalog, videoRecordId, videoNetPath, videoFileSuffix, videoFilePath, videoMetaData, versionKey, isInCatalog, posterImage, videoBitRate, videoSize, videoFormat, videoCatalog.getHttpFlashStreamingContext(), videoCatalog.getHttpAppleStreamingContext());
  }

  /**
   * Only commas may separate video set items.
   */
  private static boolean isValidVideoSetSeparator(char c) {
    return c == ',';
  }
  
  /**
   * Checks the separator before the name, so an invalid separator throws even for an empty asset;
   * empty names are then skipped.
   */
  private static boolean shouldAddVideoSetItem(@NotNull String assetName, char separator) throws IZoomException {
    if (!isValidVideoSetSeparator(separator)) {
      throw new IZoomException(IZoomException.INVALID_VIDEO_SET, "video set contains invalid separator: '" + separator + "'", null);
    } 
    return assetName.length() > 0;
  }

  /***
   * Returns the total stream bit rate, else the sum of audio and video bit rates, else whichever of them is defined.
   */
  private static Option<Long> calculateBitRate(@NotNull ObjectRecord videoRecord) {
    // Example: with no total, an audio rate of 128000 and a video rate of 2000000 give 2128000.
    // With only one of them defined, that one is returned; with neither, the undefined video rate
    // is returned.
    if (videoRecord.getTotalStreamBitRate().isDefined()) {
      return videoRecord.getTotalStreamBitRate();
    } else if (videoRecord.getAudioBitRate().isDefined() && videoRecord.getVideoBitRate().isDefined()) {
      return Option.some(videoRecord.getAudioBitRate().get() + videoRecord.getVideoBitRate().get());
    } else {
      if (videoRecord.getVideoBitRate().isDefined()) {
        return videoRecord.getVideoBitRate();
      } else if (videoRecord.getAudioBitRate().isDefined()) {
        return videoRecord.getAudioBitRate();
      } else {
        return videoRecord.getVideoBitRate();
      }
    }
  }
}
