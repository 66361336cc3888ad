package com.weldezo.is.ps.j2ee.content

import java.io.FileNotFoundException
import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest

import com.weldezo.is.provider.catalog.ObjectRecord
import com.weldezo.is.ps.provider.ResourceAccessor
import com.weldezo.is.util.ErrorSubType

/** The files of StaticContentHandler's records */
object StaticContentHandlerCompanion {

  /**
   * The file of a record's path. When it is missing the request is marked with
   * ErrorSubType.MISSING_STATIC_CONTENT_ERROR (the path), which lets ErrorRedirect ask another server for it.
   */
  @throws[FileNotFoundException]
  def resolvePath(path: String, record: ObjectRecord, request: HttpServletRequest,
                  resourceAccessor: ResourceAccessor): ResourceAccessor.Resource =
    try resourceAccessor.getResource(path)
    catch {
      case e: FileNotFoundException =>
        request.setAttribute(ErrorSubType.MISSING_STATIC_CONTENT_ERROR.getConfigKey, path)
        throw new FileNotFoundException(record.getName + " (" + path + ")")
    }

  /** The MIME type the servlet container gives the record's file name, else its id */
  def resolveMimeType(resource: ResourceAccessor.Resource, record: ObjectRecord, context: ServletContext): Option[String] =
    Option(context.getMimeType(record.getImagePath)).orElse(Option(context.getMimeType(record.getName)))
}
