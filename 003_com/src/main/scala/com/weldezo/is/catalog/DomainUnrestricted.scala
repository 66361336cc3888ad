package com.weldezo.is.catalog

/**
 * The domain info of any domain: no mapping, every catalog allowed.
 */
object DomainUnrestricted {
  def apply(): DomainInfo = new DomainInfo()
}
