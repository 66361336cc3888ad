package com.weldezo.is.ir.provider.session;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.SessionRequestBean;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.Engine;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.LayerFactoryTypeEnum;
import com.weldezo.is.sleng.SlengCodeInterpreter;
import com.weldezo.is.sleng.SlengDelegate;
import com.weldezo.is.sleng.ipp.IppImageAccess;
import com.weldezo.is.sleng.ipp.IppImageServer;
import com.weldezo.is.sleng.ir.RenderState;
import com.weldezo.is.util.cache.TimeoutCacheable;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An image rendering session (id=): the previous request it rendered, and the render state of that
 * request held on the image server, so a request that renders the same vignette again starts from
 * the objects, materials and visibility the previous one left.
 */
public class Session implements TimeoutCacheable {
  @NotNull
  private final IppImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;
  private volatile long lastAccessed = System.currentTimeMillis();
  @NotNull
  private Option<SessionRequestBean> previousRequest = Option.none();
  @NotNull
  private Option<RenderState> renderState = Option.none();

  public Session(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
    this.imageServer = (IppImageServer) imageServer;
    this.fxgServer = fxgServer;
  }

  public void touch() {
    lastAccessed = System.currentTimeMillis();
  }

  public long getLastAccessed() {
    return lastAccessed;
  }

  /**
   * A session counts as one in its cache.
   */
  public int getSize() {
    return 1;
  }

  @NotNull
  public synchronized Option<SessionRequestBean> getPreviousRequest() {
    return previousRequest;
  }

  /**
   * Renders the request, on the previous request's render state when both render the same
   * vignette; the request and its render state become the previous ones. The caller disposes the
   * image.
   */
  @NotNull
  public synchronized ImageAccess getImageAccess(@NotNull IRRequest request, @NotNull CacheEnum cacheSetting)
      throws ApplicationException {
    byte[] code = request.generateSleng(false);
    final Option<RenderState> previous =
        previousRequest.isDefined() && previousRequest.get().getVignettePath().equals(request.getVignette().getPath())
        ? renderState : Option.<RenderState>none();
    final Engine engine = new Engine(imageServer.getLayerFactory(LayerFactoryTypeEnum.LAYER), fxgServer, cacheSetting);
    try {
      new SlengCodeInterpreter(new SlengDelegate(engine) {
        @Override
        public void rsCreateRenderState() throws ImageAccessException {
          if (previous.isDefined()) {
            engine.rsCreateRenderState(previous.get());
          } else {
            engine.rsCreateRenderState();
          }
        }
      }).run(new ByteArrayInputStream(code));
      Option<String> selectedObject = engine.getLastSelectedObject();
      ImageAccess image = engine.createImageAccess();
      disposeRenderState();
      renderState = Option.<RenderState>some(((IppImageAccess) image).removeRenderState());
      previousRequest = Option.some(request.createSessionRequest(selectedObject));
      return image;
    } catch (IOException e) {
      // the code is held in memory: only malformed code fails to read
      throw new AssertionError(e);
    } finally {
      engine.dispose();
    }
  }

  public synchronized void dispose() {
    disposeRenderState();
    renderState = Option.none();
  }

  private void disposeRenderState() {
    for (RenderState state : renderState) {
      state.dispose();
    }
  }
}
