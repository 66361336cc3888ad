/*
 * Maps wire ids to classes and classes to ids, in two tables that the static block fills once when
 * the class loads. Ipp.StuffObject and IppMessage look up the id of a class to write before its
 * fields. On reading, allocate turns an id into an empty instance for unstuff to fill. Every kind
 * of class shares one id space.
 */
package com.weldezo.is.ipp.messages;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The ids of the IPP wire, in this one place: each message's id (header offset 8) and the id that
 * precedes each value struct, property kind (its IppPropType code) and image anchor kind in a body.
 * A new message or struct gets the next free id here.
 */
public final class MessageHandler {

  /**
   * Id to class, used on reading. Both maps are declared above the static block so they exist when
   * it runs, since static initializers run in textual order.
   */
  private static final Map<Integer, Class<? extends IppStruct>> TYPES = new HashMap<>();
  /**
   * Class to id, used on writing. Lookups use the exact class, so a subclass of a registered class
   * has no id of its own.
   */
  private static final Map<Class<?>, Integer> IDS = new HashMap<>();

  static {
    // session and errors
    register(1, ErrMessage.class);
    register(2, ReqClientConnect.class);
    register(3, ResClientConnect.class);
    register(4, ReqServerShutdown.class);
    register(5, ResServerShutdown.class);
    register(6, ReqGetServerRegistry.class);
    register(7, ResGetServerRegistry.class);
    register(8, ReqConfigServerRegistry.class);
    register(9, ReqGetServerInfo.class);
    register(10, ResGetServerInfo.class);
    // views
    register(20, ReqImageViewCreate.class);
    register(21, ResImageViewCreate.class);
    register(22, ReqImageVersionKey.class);
    register(23, ReqImageRect.class);
    register(24, ResImageRect.class);
    register(25, ReqImageViewCreateSolid.class);
    register(26, ReqImageViewCopy.class);
    register(27, ReqImageViewDispose.class);
    register(28, ResImageViewDispose.class);
    register(29, ReqImageViewProps.class);
    register(30, ResImageViewProps.class);
    register(31, ReqImageNamedPathsBbox.class);
    register(32, ResImageNamedPathsBbox.class);
    register(33, ReqColorProfileProps.class);
    register(34, ResColorProfileProps.class);
    register(35, ResImageVersionKey.class);
    // Ids are grouped by purpose, not by number: 35 and 69 sit among the views, and 63 among the
    // saves.
    register(69, ReqImageContentBbox.class);
    // saves to files
    register(36, ReqImageSaveInit.class);
    register(37, ResImageSaveInit.class);
    register(38, ReqImageSaveProgress.class);
    register(39, ResImageSaveProgress.class);
    register(63, ReqImageSaveCancel.class);
    // ops on a view, answered by ResImageOp
    register(40, ResImageOp.class);
    register(41, ReqImageOpRotate.class);
    register(42, ReqImageOpAffine.class);
    register(43, ReqImageOpScaleWithPrefilter.class);
    register(44, ReqImageOpCropNamedPath.class);
    register(45, ReqImageOpText.class);
    register(46, ReqImageOpCrop.class);
    register(47, ReqImageOpMerge.class);
    register(48, ReqImageOpOpacity.class);
    register(49, ReqImageOpPerspective.class);
    register(50, ReqImageOpExtractAlpha.class);
    register(51, ReqImageOpRemoveAlpha.class);
    register(52, ReqImageOpMask.class);
    register(53, ReqImageOpInvert.class);
    register(54, ReqImageOpBlur.class);
    register(55, ReqImageOpSharpen.class);
    register(56, ReqImageOpUnsharpMask.class);
    register(57, ReqImageOpHls.class);
    register(58, ReqImageOpBrightnessContrast.class);
    register(59, ReqImageOpColorBalance.class);
    register(60, ReqImageOpColorize.class);
    register(61, ReqImageOpNoise.class);
    register(62, ReqImageOpDilate.class);
    register(64, ReqImageOpColorConvert.class);
    register(65, ReqImageOpSetProfile.class);
    register(66, ReqImageOpSetResolution.class);
    register(67, ReqImageOpClip.class);
    register(68, ReqImageOpClipNamedPath.class);
    // image rendering
    register(80, ReqRenderStateObjectPropsGet.class);
    register(81, ResRenderStateObjectPropsGet.class);
    register(82, ReqRenderStateCreate.class);
    register(83, ResRenderStateCreate.class);
    register(84, ReqRenderStateCommand.class);
    register(85, ResRenderStateCommand.class);
    register(86, ReqImageOpRenderState.class);
    // value structs
    register(1000, IppErrorFrame.class);
    register(1001, IppPixel.class);
    register(1002, IppRect.class);
    register(1003, IppMat3x2.class);
    register(1004, IppImageRectAddr.class);
    register(1005, IppImageRect.class);
    register(1006, IppRaster.class);
    register(1007, IppFont.class);
    register(1008, IppAteTextFrame.class);
    // image anchors
    register(1100, IppImageAnchorUrl.class);
    register(1101, IppImageAnchorPath.class);
    // property kinds
    register(IppPropType.Int, IppPropInt.class);
    register(IppPropType.Double, IppPropDouble.class);
    register(IppPropType.String, IppPropString.class);
    register(IppPropType.ByteArray, IppPropByteArray.class);
    register(IppPropType.Pixel, IppPropPixel.class);
  }

  private MessageHandler() {
  }

  private static void register(int id, Class<? extends IppStruct> type) {
    Class<? extends IppStruct> old = TYPES.put(id, type);
    // The check runs only with assertions on. Otherwise a duplicate id maps to the later class on
    // reading, while both classes keep that id for writing.
    Ipp.Assert(old == null, "IPP id " + id + " taken by " + old);
    // If one class is registered twice, it writes with the last id, while TYPES maps both ids to
    // it.
    IDS.put(type, id);
  }

  public static int messageId(Class<?> type) {
    Integer id = IDS.get(type);
    if (id == null) {
      // Throws AssertionError, not IOException, and this reaches Ipp.StuffObject and
      // IppMessage.headBuffer.
      throw new AssertionError("No IPP id for " + type.getName());
    }
    return id;
  }

  /**
   * A new, empty instance of the message or struct with this id, to be filled from the wire.
   */
  public static IppStruct allocate(int id) throws IOException {
    Class<? extends IppStruct> type = TYPES.get(id);
    if (type == null) {
      // An id with no registered class is bad input from the wire, reported as an IOException like
      // other read errors.
      throw new IOException("Unknown IPP id " + id);
    }
    try {
      // This reaches the package-private no-arg constructors because MessageHandler is in their
      // package. An abstract class, or a class without such a constructor, ends in AssertionError.
      return type.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static IppMessage allocateMessage(int messageId) throws IOException {
    IppStruct message = allocate(messageId);
    // A struct id such as 1002 is valid for allocate but rejected here.
    if (!(message instanceof IppMessage)) {
      throw new IOException("IPP id " + messageId + " is not a message");
    }
    return (IppMessage) message;
  }

  public static InMessage allocateIncomingMessage(int messageId) throws IOException {
    IppMessage message = allocateMessage(messageId);
    // Only InMessage subclasses pass. Any other message id gives an IOException, after an instance
    // has already been made and discarded.
    if (!(message instanceof InMessage)) {
      throw new IOException("IPP message " + messageId + " is not a reply");
    }
    return (InMessage) message;
  }
}
