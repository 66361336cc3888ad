package com.weldezo.is.catalog.service.publish.atomic

import com.weldezo.is.scalautil.io.StreamReadable

/**
 * A rendition to publish: its bytes and those of its .info file.
 */
case class Rendition(data: StreamReadable, publishInfo: StreamReadable)
