/*
 * Static helpers and a base class for servlets that serve images. handleRequest binds the
 * request's locale and Spring request attributes to the current thread, forwards through a
 * dispatcher such as one from getServletByPath, and unbinds them again when the forward ends. The
 * buildTransformedRequest overloads turn a forward target, ids and a query into a context-relative
 * URL. handleError writes an error body whose detail depends on the catalog. getBean relies on
 * init having stored the Spring web application context.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.provider.ErrorDetailEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.ruleset.ForwardToEnum;
import com.weldezo.is.provider.ruleset.RuleSetResults;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.error.ApplicationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Superclass of servlets that serve images.
 */
public class AbstractImageServingServlet extends HttpServlet {
  private static final Logger LOGGER =
    Logger.getLogger(AbstractImageServingServlet.class.getName());

  /**
   * Create a set of thread-bound Spring request attributes for the given request,
   * and dispatch it to the given request dispatcher.
   */
  public static void handleRequest(@NotNull HttpServletRequest req,
                                   @NotNull HttpServletResponse resp,
                                   @NotNull RequestDispatcher requestDispatcher)
    throws ServletException, IOException {

    // Bound before the forward so that code reached through the dispatcher can read the locale and
    // request attributes through Spring's thread-bound holders.
    LocaleContextHolder.setLocale(req.getLocale());
    final ServletRequestAttributes requestAttributes = new ServletRequestAttributes(req);
    RequestContextHolder.setRequestAttributes(requestAttributes);
    LOGGER.finer("Bound request context to thread: " + req);

    // The finally block runs even when the forward throws. Container threads are reused, so
    // without it this request's locale and attributes would stay bound for the next request on the
    // thread.
    try {
      requestDispatcher.forward(req, resp);
    } finally {
      requestAttributes.requestCompleted();
      RequestContextHolder.setRequestAttributes(null);
      LocaleContextHolder.setLocale(null);
      LOGGER.finer("Cleared thread-bound request context: " + req);
    }
  }

  /**
   * Turns the container's null for an unknown path into a ServletException, so callers never
   * receive a null dispatcher.
   */
  public static RequestDispatcher getServletByPath(@NotNull ServletContext servletContext,
                                                   @NotNull String path)
    throws ServletException {
    final RequestDispatcher servlet = servletContext.getRequestDispatcher(path);
    if (servlet == null) {
      throw new ServletException("Unable to gain access to the "
                                 + servletContext.getContextPath() + " servlet");
    }
    return servlet;
  }

  public static void handleError(@NotNull HttpServletResponse response,
                                 int status,
                                 @NotNull ApplicationException e,
                                 @Nullable Catalog catalog)
    throws IOException {
    LOGGER.log(Level.WARNING, "User error: " + e.getMessage());
    LOGGER.log(Level.FINE, "Reason", e);
    response.setStatus(status);

    // With no catalog the brief form is used. Otherwise the catalog decides how much of the
    // exception reaches the client.
    ErrorDetailEnum errorDetail = ErrorDetailEnum.BRIEF;
    if (catalog != null) {
      errorDetail = catalog.getErrorDetail();
    }

    final PrintWriter writer = response.getWriter();
    // BRIEF and CENSORED print only the title with no line break. DETAILED prints the message, and
    // VERBOSE adds the full stack trace after it. Any enum constant not handled here reaches the
    // default branch and fails.
    switch (errorDetail) {
      case BRIEF:
      case CENSORED:
        writer.print(e.getTitle());
        break;
      case DETAILED:
        writer.println(e.getMessage());
        break;
      case VERBOSE:
        writer.println(e.getMessage());
        writer.println("Caused by: ");
        e.printStackTrace(writer);
        break;
      default:
        throw new AssertionError(errorDetail);
    }
  }

  @NotNull
  static String buildTransformedRequest(@NotNull ForwardToEnum context,
                                        @NotNull String rootId,
                                        @NotNull RuleSetResults ruleSetResults) {
    return buildTransformedRequest(context, rootId, ruleSetResults.imageId, ruleSetResults.query);
  }

  @NotNull
  static String buildTransformedRequest(@NotNull ForwardToEnum context,
                                        @NotNull String rootId,
                                        @NotNull String imageId,
                                        @Nullable String query) {
    // Each id is encoded on its own, so a slash inside an id stays part of that id. For rootId "my
    // cat", imageId "a/b" and query "wid=100", the result is "/<context name in lower
    // case>/my+cat/a%2Fb?wid=100".
    try {
      final String encodedRootId = URLEncoder.encode(rootId, "UTF-8");
      final String encodedImageId = URLEncoder.encode(imageId, "UTF-8");
      final String netPath = encodedRootId + "/" + encodedImageId;
      return buildTransformedRequest(context, netPath, query);
    } catch (UnsupportedEncodingException e) {
      // Every Java runtime must support UTF-8, so this branch is not expected to run.
      throw new AssertionError(e);
    }
  }

  @NotNull
  public static String buildTransformedRequest(@NotNull ForwardToEnum context,
                                               @NotNull String netPath,
                                               @Nullable String query) {
    String url = "/" + context.name().toLowerCase() + "/" + netPath;
    // A null or empty query adds no question mark, so the URL ends with the net path.
    if (query != null && query.length() > 0) {
      url += "?" + query;
    }
    return url;
  }

  /**
   * Works only after init has stored the application context, because the option starts as none.
   */
  protected Object getBean(String name) {
    return context.get().getBean(name);
  }

  // --- Initialization ---

  private Option<? extends ApplicationContext> context = Option.none();

  @Override
  public void init(ServletConfig config) throws ServletException {
    final ServletContext servletContext = config.getServletContext();
    // getRequiredWebApplicationContext throws IllegalStateException when no root Spring context is
    // registered, so servlet startup fails instead of running without beans.
    context = Option.some(WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext));
    super.init(config);
  }
}
