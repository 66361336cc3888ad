package com.weldezo.is.catalog.mongo

import com.weldezo.is.catalog.DomainInfo
import com.weldezo.is.catalog.service.publish.PublishingAction

/**
 * The domain info table of DummyCatalogAccessor: empty, and every update leaves it so.
 */
object DummyDomainInfoTable extends DomainInfoTable {
  override def keys(): Iterable[String] = Nil

  override def get(domain: String): Option[DomainInfo] = None

  override def update(action: PublishingAction, domain: String, domainInfo: DomainInfo) = false
}
