/*
 * Binds each request's locale and attributes to Spring's thread-bound holders, forwards the
 * request to the servlet named by the forward-to init parameter, and then clears the holders. Code
 * that runs during the forward can therefore reach the current request through
 * RequestContextHolder and LocaleContextHolder.
 */
package com.weldezo.is.ps.j2ee.spring;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RequestContextServlet extends HttpServlet {
  private static final Logger LOGGER = Logger.getLogger(RequestContextServlet.class.getName());

  private String forwardee;

  /**
   * A missing forward-to parameter makes initialisation fail. The name is only resolved to a
   * servlet per request in getDispatcher, so an unknown name shows up as a ServletException at
   * request time.
   */
  public void init() throws ServletException {
    forwardee = getServletConfig().getInitParameter("forward-to");
    if (forwardee == null) {
      throw new ServletException("forward-to servlet parameter must be defined");
    }
  }

  /**
   * Every method is forwarded (the servlet forwarded to refuses those it does not serve), not only GET and POST.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleRequest(req, resp);
  }

  /**
   * The overridden service does not call the superclass, so doGet and doPost are reached only by a
   * direct call; they delegate the same way.
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleRequest(req, resp);
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    handleRequest(req, resp);
  }

  private RequestDispatcher getDispatcher() throws ServletException {
    RequestDispatcher dispatcher = getServletContext().getNamedDispatcher(forwardee);
    if (dispatcher == null) {
      throw new ServletException("Servlet " + forwardee + " does not exist");
    }
    return dispatcher;
  }

  private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Bound before the forward so the target servlet, and anything it calls on this thread, sees
    // this request's locale and attributes.
    LocaleContextHolder.setLocale(req.getLocale());
    ServletRequestAttributes requestAttributes = new ServletRequestAttributes(req);
    RequestContextHolder.setRequestAttributes(requestAttributes);
    LOGGER.finer("Bound request context to thread: " + req);
    try {
      getDispatcher().forward(req, resp);
    } finally {
      // Runs in finally so the thread, which may serve other requests later, never keeps this
      // request bound, even when the forward throws. The request is marked completed before the
      // attributes are unbound.
      requestAttributes.requestCompleted();
      RequestContextHolder.setRequestAttributes(null);
      LocaleContextHolder.setLocale(null);
      LOGGER.finer("Cleared thread-bound request context: " + req);
    }
  }
}
