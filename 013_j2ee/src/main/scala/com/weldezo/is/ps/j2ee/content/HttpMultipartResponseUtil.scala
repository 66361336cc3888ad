/*
 * Writes a Resource to a servlet response: the whole body with length and optional type, one range
 * with a Content-Range header, or several ranges as multipart/byteranges parts separated by a
 * random boundary. Each copy opens the resource's input afresh, skips to the range start, copies
 * the range's length and closes the input. None of the methods sets the status code, and only
 * sendWhole sets Content-Length.
 */
package com.weldezo.is.ps.j2ee.content

import java.io.OutputStream
import java.util.UUID
import javax.servlet.http.HttpServletResponse

import com.weldezo.is.ps.provider.ResourceAccessor.Resource
import com.weldezo.is.scalautil.ExecutionUtil.withCloseable
import com.weldezo.is.util.LongRange
import org.apache.commons.io.IOUtils

/**
 * Writes a file as a response body: whole, one byte range of it, or several as a multipart/byteranges body
 * (RFC 7233). Ranges end exclusively.
 */
object HttpMultipartResponseUtil {

  def sendWhole(resp: HttpServletResponse, resource: Resource, contentType: Option[String]): Unit = {
    contentType.foreach(resp.setContentType)
    setContentLength(resp, resource.size)
    copy(resource, resp.getOutputStream, LongRange.longRange(0, resource.size))
  }

  /**
   * Sum of range lengths, e.g. [0,10) and [20,25) give 15; no ranges give 0.
   */
  def totalLength(ranges: Seq[LongRange]): Long = ranges.map(_.length).sum

  def setContentLength(resp: HttpServletResponse, length: Long): Unit = resp.setContentLengthLong(length)

  def sendSinglePart(resp: HttpServletResponse, resource: Resource, range: LongRange): Unit = {
    resp.setHeader("Content-Range", contentRange(range, resource.size))
    copy(resource, resp.getOutputStream, range)
  }

  /** Each range a part with its Content-Type (when known) and Content-Range */
  def sendMultipart(resp: HttpServletResponse, resource: Resource, contentType: Option[String],
                    ranges: Seq[LongRange]): Unit = {
    // A random UUID makes it unlikely that the boundary occurs inside the file's bytes.
    val boundary = UUID.randomUUID.toString
    resp.setContentType("multipart/byteranges; boundary=" + boundary)
    val out = resp.getOutputStream
    for (range <- ranges) {
      // Each part starts with CRLF, two dashes and the boundary, then its headers.
      out.print("\r\n--" + boundary + "\r\n")
      contentType.foreach(t => out.print("Content-Type: " + t + "\r\n"))
      out.print("Content-Range: " + contentRange(range, resource.size) + "\r\n\r\n")
      copy(resource, out, range)
    }
    // The closing delimiter is the boundary followed by two dashes.
    out.print("\r\n--" + boundary + "--\r\n")
  }

  /**
   * The exclusive end becomes the header's inclusive one: [0,100) of a 500-byte file gives "bytes
   * 0-99/500".
   */
  private def contentRange(range: LongRange, size: Long): String = "bytes " + range.from + "-" + (range.to - 1) + "/" + size

  private def copy(resource: Resource, out: OutputStream, range: LongRange): Unit =
    // copyLarge skips range.from bytes, then copies at most range.length bytes.
    withCloseable(resource.getInput)(in => IOUtils.copyLarge(in, out, range.from, range.length))
}
