package com.weldezo.is.mbeans.catalog.client

import beans.BeanProperty
import com.weldezo.is.catalog.client.{CatalogAttributes, CatalogRecord, DomainInfo}
import com.weldezo.is.catalog.service.lookup.CatalogLookupService
import com.weldezo.is.catalog.util.ObjectTypeEnum
import com.weldezo.is.provider.catalog.CatalogException
import com.weldezo.is.remoting.{HttpServiceConnection, InvocationHandlerBalancer, RemoteConnectionError, ServiceInvocationHandler}
import com.weldezo.is.util.callbacks.Prox1
import java.lang.reflect.{InvocationHandler, Proxy}
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.xml.namespace.QName

/**
 * The catalog server the web front looks its catalogs and records up in: the lookup service at each
 * of serviceUrls (comma separated), one ServiceInvocationHandler per URL behind an
 * InvocationHandlerBalancer that blacklists the servers that fail and, before a call, tries again
 * those whose time is due. Without URLs, or with failOverToLocal when no server answers, calls go to
 * localService. Answers are converted to the client's views and kept for cacheTimeout ms, at most
 * cacheMaxCount of them. The connection settings apply from init, and again from the next call after one of them
 * changes (over JMX).
 */
class CatalogServer extends CatalogServerMBean
  with com.weldezo.is.catalog.client.CatalogServer[CatalogAttributes, CatalogRecord, DomainInfo] {

  @BeanProperty
  var localService: CatalogLookupService = _

  @volatile private var remote: Option[(CatalogLookupService, InvocationHandlerBalancer)] = None

  @volatile private var initSettings: List[Any] = Nil

  private def settings = List(serviceUrls, urlConnectTimeout, urlReadTimeout, maxConnectionsPerHost,
    maxTotalConnections, blacklistNumRetries, blacklistTimeout, blacklistMaxTimeout)

  private val cache = new ConcurrentHashMap[List[Any], (Long, AnyRef)]

  def init(): Unit = synchronized {
    initSettings = settings
    val handlers = serviceUrls.split(',').map(_.trim).filter(_.nonEmpty).map { url =>
      val connections = HttpServiceConnection.httpServiceConnectionFactory(new URL(url), urlConnectTimeout,
        urlReadTimeout, maxConnectionsPerHost, maxTotalConnections)
      ServiceInvocationHandler.serviceInvocationHandler(CatalogServer.ServiceName, classOf[CatalogLookupService],
        connections): InvocationHandler
    }
    remote = if (handlers.isEmpty) None else {
      val balancer = InvocationHandlerBalancer.invocationHandlerBalancer(blacklistNumRetries, blacklistTimeout,
        blacklistMaxTimeout, handlers: _*)
      val service = Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](classOf[CatalogLookupService]),
        balancer).asInstanceOf[CatalogLookupService]
      Some((service, balancer))
    }
    cache.clear()
  }

  override def lookupCatalog(path: String, irLookup: Boolean): CatalogAttributes =
    cached(List("catalog", path, irLookup)) {
      CatalogAttributes.catalogAttributesConverter().convert(call(_.lookupCatalog(path, irLookup)))
    }

  override def lookupRecord(contextRootId: String, path: String, expectedType: ObjectTypeEnum, irLookup: Boolean,
                            doIpsLookup: Boolean): CatalogRecord =
    cached(List("record", contextRootId, path, expectedType, irLookup, doIpsLookup)) {
      CatalogRecord.catalogRecordConverter().convert(
        call(_.lookupRecord(contextRootId, path, expectedType, irLookup, doIpsLookup)))
    }

  override def getDomainInfo(domain: String, irLookup: Boolean): DomainInfo =
    cached(List("domain", domain)) {
      DomainInfo.domainInfoConverter().convert(call(_.getDomainInfo(domain)))
    }

  private def call[T](lookup: CatalogLookupService => T): T = remote match {
    case Some((service, balancer)) =>
      balancer.unBlackList(CatalogServer.Validator)
      try {
        lookup(service)
      } catch {
        case e: RemoteConnectionError =>
          if (failOverToLocal && localService != null) lookup(localService)
          else throw new CatalogException("no catalog server answers: " + serviceUrls, e)
      }
    case None =>
      if (localService == null) throw new CatalogException("no catalog server: serviceUrls is empty", null)
      lookup(localService)
  }

  private def cached[T <: AnyRef](key: List[Any])(lookup: => T): T = {
    if (settings != initSettings) synchronized {
      if (settings != initSettings) init()
    }
    val now = System.currentTimeMillis
    val entry = cache.get(key)
    if (entry != null && now - entry._1 < cacheTimeout) {
      entry._2.asInstanceOf[T]
    } else {
      val result = lookup
      if (cache.size >= cacheMaxCount) {
        cache.clear()
      }
      cache.put(key, (now, result))
      result
    }
  }
}

object CatalogServer {
  /**
   * The lookup service's port type in its WSDL.
   */
  val ServiceName = new QName("http://www.weldezo.com/is/catalog/lookup/", "CatalogLookupService")

  /**
   * Tries a blacklisted server with a call that needs no catalog.
   */
  private val Validator = new Prox1[InvocationHandler, Throwable] {
    private val method = classOf[CatalogLookupService].getMethod("getDomainInfo", classOf[String])

    override protected def run(handler: InvocationHandler): Unit = handler.invoke(null, method, Array[AnyRef](""))
  }
}
