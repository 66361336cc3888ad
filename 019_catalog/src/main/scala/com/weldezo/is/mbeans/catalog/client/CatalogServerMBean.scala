/*
 * Mixin holding client settings as mutable fields, each with a default value and getter/setter
 * pairs generated by @BeanProperty.
 */
package com.weldezo.is.mbeans.catalog.client

import beans.BeanProperty

trait CatalogServerMBean {
  @BeanProperty
  var serviceUrls: String = ""

  @BeanProperty
  var lookupConnectorType: String = ""

  @BeanProperty
  var urlReadTimeout: Long = 10000L

  @BeanProperty
  var urlConnectTimeout: Long = 1000L

  @BeanProperty
  var failOverToLocal: Boolean = true

  @BeanProperty
  var cacheTimeout: Long = 10000L

  @BeanProperty
  var cacheMaxCount: Long = 10000L

  @BeanProperty
  var blacklistNumRetries: Int = 1

  @BeanProperty
  var blacklistMaxTimeout: Long = 60000L

  @BeanProperty
  var blacklistTimeout: Long = 1000L

  /**
   * The default per-host limit of 3 stays below the default total of 20.
   */
  @BeanProperty
  var maxConnectionsPerHost: Int = 3

  @BeanProperty
  var maxTotalConnections: Int = 20

}
