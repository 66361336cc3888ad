/*
 * Measures one image for a set response by compiling its request and opening it on the image
 * server. The public method starts with defaultImage false; on an ImageAccessException the private
 * overload calls itself once with the default image request and defaultImage true, so the fallback
 * never runs twice. Whichever step fails, the result still carries the request's record data, with
 * the values set before the failure.
 */
package com.weldezo.is.ps.provider.fvctx;

import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.ModifierSet;
import com.weldezo.is.ps.provider.Request;
import com.weldezo.is.ps.provider.SlengCompiler;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.VersionKeyBuilder;
import com.weldezo.is.util.SizeInt;
import com.weldezo.is.util.error.ApplicationException;
import com.weldezo.is.util.text.ParameterException;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Compiles the request without its output size (the image at full size) and runs it on the image
 * server for its size and version. An image the image server cannot make is replaced by the
 * catalog's default image when the request has one, else kept with its exception, size 0x0 and
 * no version.
 */
public class FvctxImagePropsBuilderImpl implements FvctxImagePropsBuilder {
  @NotNull
  private final ImageServer imageServer;
  private final FXGServer fxgServer;

  public FvctxImagePropsBuilderImpl(@NotNull ImageServer imageServer, FXGServer fxgServer) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
  }

  @NotNull
  public FvctxImageProps buildImageProps(@NotNull Request request, boolean optimize)
      throws ImageAccessException, ParameterException {
    return buildImageProps(request, optimize, false);
  }

  @NotNull
  private FvctxImageProps buildImageProps(@NotNull Request request, boolean optimize, boolean defaultImage)
      throws ImageAccessException, ParameterException {
    final SlengCompiler compiler = new SlengCompiler(imageServer, false, false, false);
    // These defaults stay in the result when compiling or opening fails: no code, no version, size
    // 0x0.
    byte[] sleng = new byte[0];
    byte[] versionKey = new byte[0];
    SizeInt size = SizeInt.sizeInt(0, 0);
    ApplicationException exception = null;
    try {
      sleng = optimize ? compiler.compileOptimizedRequest(fxgServer, request) : compiler.compileRequest(request);
      final ImageAccess image = imageServer.getImageAccess(fxgServer, CacheEnum.ON, sleng);
      try {
        size = image.getSize();
      } finally {
        image.dispose();
      }
      // Reached only after the size is read, so any earlier failure leaves the version empty.
      versionKey = VersionKeyBuilder.buildVersionKey(imageServer, fxgServer, sleng).getBytes(StandardCharsets.UTF_8);
    } catch (ImageAccessException e) {
      final ModifierSet attr = request.getGlobalAttributes();
      // The defaultImage flag ends the recursion: if the default image also fails, its exception
      // is kept rather than retried.
      if (!defaultImage && attr.contains(ModifierEnum.I_DEFAULT_IMAGE_REQUEST)) {
        return buildImageProps(attr.getOrDie(ModifierEnum.I_DEFAULT_IMAGE_REQUEST), optimize, true);
      }
      exception = e;
    } catch (IZoomException e) {
      exception = e;
    }
    // On the fallback path this is the default image request's record, not the one first asked
    // for.
    final ObjectRecord record = request.getRecord();
    return new FvctxImageProps(optimize, sleng, versionKey, record.getName(), size, request.getUserData(),
                               request.getImageSet(), request.getTargets(), record.getHotSpots(),
                               record.getModifier().toString(), record.getPostModifier().toString(),
                               defaultImage, exception);
  }
}
