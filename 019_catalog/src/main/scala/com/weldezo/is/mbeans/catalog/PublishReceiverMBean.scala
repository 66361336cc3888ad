/*
 * Mixin giving a settable rootPath, defaulting to "renditions", with bean-style accessors.
 */
package com.weldezo.is.mbeans.catalog

import beans.BeanProperty

trait PublishReceiverMBean {
  @BeanProperty
  var rootPath: String = "renditions"
}
