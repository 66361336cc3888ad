/*
 * Forwards the walk's events to the next node while a counter, kept per node, tracks how deep it
 * is inside an element a subclass chose to leave out. Each start event seen while dropping raises
 * the counter and each end lowers it, so start and end events must arrive in matching pairs. Leaf
 * events (image, swatches) open and close nothing and are only forwarded when the counter is 0. A
 * subclass calls drop() in place of super for the start it rejects, and the matching end, handled
 * here, brings the counter back to 0 and is swallowed too.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.provider.ImageSetColorLabel;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a pipeline that hands every event on to the next node, but for the element a subclass
 * leaves out (drop() when it starts), and all that the element holds.
 */
abstract class FvctxNodeDelegate implements FvctxNode {
  @NotNull
  protected final FvctxNode next;
  /**
   * How many elements are open since the one left out; 0 while events are handed on.
   */
  private int dropped;

  FvctxNodeDelegate(@NotNull FvctxNode next) {
    this.next = next;
  }

  /**
   * Leaves out the element being started, with its content.
   */
  protected void drop() {
    // Only one element is dropped at a time; a subclass checks isDropping() before calling drop(),
    // or the count of elements open inside would be reset.
    assert dropped == 0;
    // 1 counts the rejected element itself, whose start never reaches start(); its end call takes
    // the counter to 0. Example: a dropped frame (1) holding a set goes to 2 on startSet, 1 on
    // endSet, 0 on endFrame, and only the event after that is forwarded.
    dropped = 1;
  }

  protected boolean isDropping() {
    return dropped > 0;
  }

  /**
   * Returns whether a start event is forwarded; while dropping it swallows the event and counts
   * one more open element.
   */
  private boolean start() {
    if (dropped > 0) {
      dropped++;
      return false;
    }
    return true;
  }

  /**
   * Returns whether an end event is forwarded; while dropping it swallows the event, including the
   * one that closes the dropped element.
   */
  private boolean end() {
    if (dropped > 0) {
      dropped--;
      return false;
    }
    return true;
  }

  public void startItem(@NotNull MediaSetItemType type) throws ApplicationException {
    if (start()) {
      next.startItem(type);
    }
  }

  public void endItem(@NotNull String imageVersion) throws ApplicationException {
    if (end()) {
      next.endItem(imageVersion);
    }
  }

  public void startSet(@NotNull String recordName, @NotNull MediaSetSetType setType) throws ApplicationException {
    if (start()) {
      next.startSet(recordName, setType);
    }
  }

  public void endSet(MediaSetMetaData metaData) throws ApplicationException {
    if (end()) {
      next.endSet(metaData);
    }
  }

  public void startFrameset() throws ApplicationException {
    if (start()) {
      next.startFrameset();
    }
  }

  public void endFrameset(@NotNull SizeInt size, @NotNull String imageVersion, @NotNull String metaVersion,
                          boolean anonymousFrames) throws ApplicationException {
    if (end()) {
      next.endFrameset(size, imageVersion, metaVersion, anonymousFrames);
    }
  }

  public void startFrame(@NotNull String netPath, @NotNull String query, Request parsedRequest,
                         FvctxImageProps imageProps, boolean hasNestedFrame, boolean isMediaSetItem)
      throws ApplicationException {
    if (start()) {
      next.startFrame(netPath, query, parsedRequest, imageProps, hasNestedFrame, isMediaSetItem);
    }
  }

  public void endFrame(SizeInt size, @NotNull String imageVersion, MediaSetMetaData metaData, boolean hasNestedFrames)
      throws ApplicationException {
    if (end()) {
      next.endFrame(size, imageVersion, metaData, hasNestedFrames);
    }
  }

  public void startVideoFrame(@NotNull String netPath, @NotNull String query, @NotNull MediaSetVideoProps videoProps)
      throws ApplicationException {
    if (start()) {
      next.startVideoFrame(netPath, query, videoProps);
    }
  }

  public void endVideoFrame(@NotNull MediaSetMetaData metaData, @NotNull String version, @NotNull String suffix)
      throws ApplicationException {
    if (end()) {
      next.endVideoFrame(metaData, version, suffix);
    }
  }

  public void startAnonymousFrame() throws ApplicationException {
    if (start()) {
      next.startAnonymousFrame();
    }
  }

  public void endAnonymousFrame() throws ApplicationException {
    if (end()) {
      next.endAnonymousFrame();
    }
  }

  public void image(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps)
      throws ApplicationException {
    // Leaf events change no count; they are only forwarded outside a dropped element.
    if (dropped == 0) {
      next.image(netPath, query, parsedRequest, imageProps);
    }
  }

  public void swatch(@NotNull String netPath, @NotNull String query, Request parsedRequest, FvctxImageProps imageProps,
                     boolean hasNestedFrame, boolean isMediaItemSwatch) throws ApplicationException {
    if (dropped == 0) {
      next.swatch(netPath, query, parsedRequest, imageProps, hasNestedFrame, isMediaItemSwatch);
    }
  }

  public void swatch(@NotNull ImageSetColorLabel data, @NotNull LocaleMap localeMap, @NotNull String locale,
                     boolean hasNestedFrame) throws ApplicationException {
    if (dropped == 0) {
      next.swatch(data, localeMap, locale, hasNestedFrame);
    }
  }

  public void defaultSwatch() throws ApplicationException {
    if (dropped == 0) {
      next.defaultSwatch();
    }
  }
}
