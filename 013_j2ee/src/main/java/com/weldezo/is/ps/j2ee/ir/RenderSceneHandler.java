/*
 * Renders the bare vignette by writing its own SLENG program in place of the request's. The
 * program holds the view's code, then opens the vignette, creates a fresh render state and applies
 * it with the view's render view. The image comes back raw in the view's response format and is
 * not cached by the client. The image access is disposed after the response is built.
 */
package com.weldezo.is.ps.j2ee.ir;

import com.weldezo.is.ir.provider.IRRequest;
import com.weldezo.is.ir.provider.defs.View;
import com.weldezo.is.ir.provider.exceptions.NoVignetteSpecifiedException;
import com.weldezo.is.ir.provider.session.Session;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.Util;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.FXGServer;
import com.weldezo.is.sleng.ImageAccess;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.sleng.SlengCodeGenerator;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import org.jetbrains.annotations.NotNull;

/**
 * debug=renderscene: the scene alone, the vignette rendered on a new render state without the
 * request's selections and materials, in the request's view.
 */
public class RenderSceneHandler implements RequestHandler {
  @NotNull
  private final ImageServer imageServer;
  @NotNull
  private final FXGServer fxgServer;

  public RenderSceneHandler(@NotNull ImageServer imageServer, @NotNull FXGServer fxgServer) {
    this.imageServer = imageServer;
    this.fxgServer = fxgServer;
  }

  @NotNull
  @Override
  public Response getResponse(@NotNull Option<Session> session, @NotNull IRRequest request) throws ApplicationException {
    final String path = request.getVignette().getPath();
    if (path == null) {
      // Without a vignette path there is nothing to open, so the request fails and the exception
      // carries its net path.
      throw new NoVignetteSpecifiedException(request.getNetPath());
    }
    final View view = request.getView();
    final SlengCodeGenerator code = new SlengCodeGenerator(false, false);
    view.generateSleng(code, false);
    // The calls append code in this order: the program sets the view, opens the vignette, and then
    // creates and applies an empty render state that leaves out the request's selections and
    // materials.
    code.irOpenVignette(path);
    code.rsCreateRenderState();
    code.irApplyRenderState(view.getRenderView());
    final ImageAccess image = imageServer.getImageAccess(fxgServer, CacheEnum.OFF, code.getCode());
    try {
      return new Response()
        .setData(ResponseData.createResponseData(image.getRaw(), Util.getMimeType(view.getResponseFormat())))
        .setClientCacheUse(CacheEnum.OFF).setRequestType(request.getRequestType());
    } finally {
      image.dispose();
    }
  }
}
