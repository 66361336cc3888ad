/*
 * Builds an XML DOM for a media set by following the start/end callbacks that the
 * MediaSetNodeWriter base class defines. A cursor element tracks the current position: each start
 * call appends a child element and moves the cursor into it, and the matching end call adds
 * attributes and moves back to the parent, so calls must come in balanced pairs. Swatches for
 * frames that contain nested sets are held on a stack until their frame closes. getProduct then
 * marks qualifying eCat page items with "np" and returns the document.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.ps.provider.HotSpotResponseGenerator;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.UserDataHandler;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.XMLUtil;
import com.weldezo.is.util.error.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class MediaSetNodeXmlWriter extends MediaSetNodeWriter<Document> {
  @NotNull
  private final Document document;
  @NotNull
  private final Element root;
  /**
   * Insertion point for new elements; after every start/end pair is balanced it is back at root.
   */
  @NotNull
  private Element currentElement;
  /**
   * Stack with one entry per open frame that has nested frames; an entry stays null until a swatch
   * callback replaces it, and endFrame pops it.
   */
  @NotNull
  private List<Element> nestedFrameSwatches = new ArrayList<>();

  MediaSetNodeXmlWriter(int fvctxVersion,
                        @NotNull LocaleMap localeMap,
                        @NotNull String locale,
                        @NotNull String labelKey,
                        @NotNull MediaSetMetaData publicMetaData,
                        @NotNull MediaSetSetType setType,
                        @NotNull String netPath,
                        int brochureLimit) {
    super(fvctxVersion, localeMap, locale, labelKey, publicMetaData, setType, netPath, brochureLimit);
    // The root "set" element is created here so the cursor has a parent before the first start
    // call.
    document = XMLUtil.createDocument();
    root = document.createElement("set");
    document.appendChild(root);
    XMLUtil.appendAsAttributes(root, getRootAttributes());
    currentElement = root;
  }

  @Override
  public void postProcess() throws IZoomException {
    // Runs against the cursor, which is root once all nested calls have closed; the public
    // metadata is written with isPrivate false.
    appendMetaData(document, currentElement, publicMetaData, localeMap, locale, false);
  }

  @Override
  @NotNull
  public Document getProduct() {
    // The "np" marks are computed here because they depend on sibling items that exist only once
    // the whole tree is built.
    addNumPagesAttribute(root);
    return document;
  }

  @Override
  public void startItem(MediaSetItemType type) {
    Element item = document.createElement("item");
    currentElement.appendChild(item);
    currentElement = item;

    XMLUtil.appendAsAttributes(currentElement, getStartItemAttributes(type));
  }

  @Override
  public void endItem(@NotNull String imageVersion) {
    XMLUtil.appendAsAttributes(currentElement, getEndItemAttributes(imageVersion));

    // Returns to the element that was current before startItem.
    currentElement = (Element)currentElement.getParentNode();
  }

  @Override
  public void startFrameset() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void endFrameset(@NotNull SizeInt size, @NotNull String imageVersion, @NotNull String metaVersion, boolean anonymousFrames) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) {
    Element set = document.createElement("set");
    currentElement.appendChild(set);
    currentElement = set;
    XMLUtil.appendAsAttributes(currentElement, getStartSetAttributes(recordName, setType));
  }

  @Override
  public void endSet(@NotNull MediaSetMetaData metaData) throws IZoomException {
    // Nested sets carry their own locale map and locale, so these are passed in place of the
    // writer's.
    appendMetaData(document, currentElement, metaData, metaData.getLocaleMap(), metaData.getLocale(), false);
    currentElement = (Element)currentElement.getParentNode();
  }

  @Override
  public void startFrame(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem) {
    Element frame = document.createElement("item");
    currentElement.appendChild(frame);
    currentElement = frame;

    // A frame without nested frames gets its image right away; otherwise a null placeholder is
    // pushed for a swatch that may arrive later.
    if (!hasNestedFrame) {
      Element imageElement = createImageElement(netPath, query, imageProps, isMediaSetItem);
      currentElement.appendChild(imageElement);
    } else {
      nestedFrameSwatches.add(null);
    }
  }

  @Override
  public void startVideoFrame(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps) throws ApplicationException {
    Element frame = document.createElement("item");
    currentElement.appendChild(frame);
    currentElement = frame;
    Element video = createVideoElement(netPath, query, videoProps);
    currentElement.appendChild(video);
  }

  @Override
  public void endVideoFrame(@NotNull MediaSetMetaData metaData,
                            @NotNull String version,
                            @NotNull String suffix) throws IZoomException {
    // Version and suffix attributes go on the frame "item" before the metadata children are
    // appended.
    XMLUtil.appendAsAttributes(currentElement, getVideoFrameAttributes(version, suffix));
    appendMetaData(document, currentElement, metaData, metaData.getLocaleMap(), metaData.getLocale(), false);
    currentElement = (Element)currentElement.getParentNode();
  }

  @Override
  public void endFrame(@Nullable SizeInt size, @NotNull String imageVersion, @NotNull MediaSetMetaData metaData, boolean hasNestedFrames) throws IZoomException {
    // The item type is read from the first nested set already written under this frame, or "img"
    // when there is none.
    XMLUtil.appendAsAttributes(currentElement, getFrameAttributes(size, imageVersion, hasNestedFrames, findFrameItemType(hasNestedFrames, currentElement)));
    if (!hasNestedFrames) {
      // Frame-level metadata is written as private, and the returned flags become attributes
      // recording which parts were suppressed.
      boolean[] metadataFlags = appendMetaData(document, currentElement, metaData, metaData.getLocaleMap(), metaData.getLocale(), true);
      XMLUtil.appendAsAttributes(currentElement, getSuppressedMetaDataAttributes(metadataFlags));
    } else if (!nestedFrameSwatches.isEmpty()) {
      // The stack is popped even when no swatch was set, which keeps it aligned with the open
      // frames; for example, startFrame(nested) pushes null, swatch replaces it, and endFrame
      // appends that swatch after the nested set.
      Element nestedFrameSwatch = nestedFrameSwatches.remove(nestedFrameSwatches.size() - 1);
      if (nestedFrameSwatch != null) {
        currentElement.appendChild(nestedFrameSwatch);
      }
    }
    currentElement = (Element)currentElement.getParentNode();
  }

  @Override
  public void startAnonymousFrame() {
    Element frame = document.createElement("item");
    currentElement.appendChild(frame);
    currentElement = frame;
  }

  @Override
  public void endAnonymousFrame() {
    // An anonymous frame receives no attributes; closing only moves the cursor up.
    currentElement = (Element)currentElement.getParentNode();
  }

  @Override
  public void image(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps) {
    Element imageElement = createImageElement(netPath, query, imageProps, false);
    currentElement.appendChild(imageElement);
  }

  @Override
  public void swatch(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaItemSwatch) {
    Element swatch = createSwatchImageElement(netPath, query, imageProps);

    // The two conditions below are complements, so a swatch is either parked for its enclosing
    // nested frame or appended now, never both.
    if (hasNestedFrame && !isMediaItemSwatch) {
      assert !nestedFrameSwatches.isEmpty();
      nestedFrameSwatches.set(nestedFrameSwatches.size()-1, swatch);
    }

    if (!hasNestedFrame || isMediaItemSwatch) {
      currentElement.appendChild(swatch);
    }
  }

  @Override
  public void swatch(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap, @NotNull String locale, boolean hasNestedFrame) {
    Element swatchElement = document.createElement("s");
    XMLUtil.appendAsAttributes(swatchElement, getSwatchProps(data, localeMap, locale));
    // As with image swatches, a nested frame keeps the color swatch until endFrame appends it.
    if (hasNestedFrame) {
      assert !nestedFrameSwatches.isEmpty();
      nestedFrameSwatches.set(nestedFrameSwatches.size() - 1, swatchElement);
    } else {
      currentElement.appendChild(swatchElement);
    }
  }

  @Override
  public void defaultSwatch() throws ApplicationException {
  }

  @NotNull
  private Element createImageElement(@NotNull String netPath, @NotNull String query, @NotNull FvctxImageProps imageProps, boolean isMediaSetItem) {
    Element image = document.createElement("i");
    XMLUtil.appendAsAttributes(image, getImageAttributes(netPath, query, imageProps, isMediaSetItem));
    return image;
  }

  @NotNull
  private Element createSwatchImageElement(@NotNull String netPath, String query, @NotNull FvctxImageProps imageProps) {
    Element swatch = document.createElement("s");
    XMLUtil.appendAsAttributes(swatch, getCommonImageAttributes(netPath, query, imageProps));
    return swatch;
  }

  @NotNull
  private Element createVideoElement(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps) {
    String fileSuffix = videoProps.getFileSuffix();
    Element element;
    // An empty suffix is treated as video ("v"); any other unrecognized suffix yields "c".
    if (MediaSetVideoExtension.isVideoFileExtension(fileSuffix) || fileSuffix.isEmpty()) {
      element = document.createElement("v");
    } else {
      element = document.createElement("c");
    }
    XMLUtil.appendAsAttributes(element, getCommonVideoAttributes(netPath, query, videoProps));
    return element;
  }

  private boolean[] appendMetaData(@NotNull Document document, @NotNull Element parent, @NotNull MediaSetMetaData metaData, @NotNull LocaleMap localeMap, @NotNull String locale, boolean isPrivate) throws IZoomException {
    // The three flags select targets, hotspot maps and user data in that order; the same array is
    // returned so callers can report what was left out.
    boolean[] shouldAppendMetaData = shouldAppendMetadata(metaData, isPrivate);
    if (shouldAppendMetaData[0]) {
      Element targetsElement = metaData.getTargets().createXmlElement(document, localeMap, locale, true, true);
      parent.appendChild(targetsElement);
    }
    if (shouldAppendMetaData[1]) {
      Element hotSpotElement = HotSpotResponseGenerator.createHotspotXmlElement(document, localeMap, locale, metaData.getMaps());
      parent.appendChild(hotSpotElement);
    }
    if (shouldAppendMetaData[2]) {
      for (UserData userData : metaData.getUserData()) {
        // Each user data entry is filtered on its own, so a set flag can still append none of
        // them.
        if (shouldAppendUserData(userData)) {
          Element userDataElement = UserDataHandler.createXmlElement(document, localeMap, locale, userData, labelKey);
          parent.appendChild(userDataElement);
        }
      }
    }
    return shouldAppendMetaData;
  }

  @NotNull
  private static String findFrameItemType(boolean hasNestedFrame, Element element) {
    String itemType = MediaSetItemType.IMG.name().toLowerCase();
    if (hasNestedFrame) {
      // getElementsByTagName searches all descendants in document order, so index 0 is the first
      // nested set inside the frame.
      NodeList nodeList = element.getElementsByTagName("set");
      if (nodeList.getLength() > 0) {
        Element set = (Element)nodeList.item(0);
        itemType = set.getAttribute("type");
        assert itemType != null;
        assert itemType.length() > 0;
      }
    }
    return itemType;
  }
  
  private static void addNumPagesAttribute(@NotNull Element root) {
    // The root's own type is checked first, because getElementsByTagName below returns only
    // descendants and not root itself.
    String rootType = root.getAttribute("type");
    if (rootType != null && MediaSetSetType.isECatSet(rootType)) {
      setNumPagesAttribute(root.getChildNodes());
    }
    
    // Every nested eCat set, at any depth, is handled against its own direct children.
    NodeList sets = root.getElementsByTagName("set");
    if (sets != null) {
      for (int i = 0; i < sets.getLength(); i++) {
        Element set = (Element) sets.item(i);
        String elementSetType = set.getAttribute("type");
        if (elementSetType != null && MediaSetSetType.isECatSet(elementSetType)) {
          setNumPagesAttribute(set.getChildNodes());
        }
      }
    }
  }

  private static void setNumPagesAttribute(@NotNull NodeList items) {
    // there must be more than 2 items in set in order to calculate
    if (items.getLength() > 2) {
      Element a = (Element)items.item(0);
      Element b = (Element)items.item(1);

      setNumPagesAttribute(a, b);

      a = (Element)items.item(items.getLength() - 2);
      b = (Element)items.item(items.getLength() - 1);

      // The arguments are swapped so the "np" attribute can land on the last child rather than on
      // its neighbour.
      setNumPagesAttribute(b, a);
    }
  }

  private static void setNumPagesAttribute(@NotNull Element a, @NotNull Element b) {
    String aTagName = a.getTagName();
    String bTagName = b.getTagName();
    // Children that are not "item" elements, such as metadata appended to a set by endSet, stop
    // the comparison, so no mark is set for that pair.
    if (aTagName.equalsIgnoreCase("item") && bTagName.equalsIgnoreCase("item")) {
      String aWidth = a.getAttribute("dx");
      String aHeight = a.getAttribute("dy");
      String bWidth = b.getAttribute("dx");
      String bHeight = b.getAttribute("dy");

      // Only the first argument is marked, after shouldSetPagesAttribute decides from both
      // elements' dx/dy attributes.
      if (shouldSetPagesAttribute(aWidth, aHeight, bWidth, bHeight)) {
        a.setAttribute("np", "1");
      }
    }
  }

}
