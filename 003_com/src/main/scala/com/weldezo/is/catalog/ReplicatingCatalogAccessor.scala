/*
 * Presents two catalog accessors as one: queries and the update log are served by `from` alone.
 * Each write, delete, clear, reset and cleanup goes first to `to` and then to `from`, and the
 * result of the `from` call is returned. Creating or updating a catalog also maps its root id to
 * itself in the alias table of `to`. Domain info and company aliases are combined once when the
 * instance is built, and those same objects are returned afterwards.
 */
package com.weldezo.is.catalog

import com.weldezo.is.catalog.mongo.ReplicatingAliasTable
import com.weldezo.is.catalog.service.schema.FontSpec
import com.weldezo.is.catalog.util.ObjectTypeEnum
import com.weldezo.is.sleng.{FontId, IccProfile}
import com.weldezo.is.util.callbacks.Option
import java.util

/**
 * CatalogAccessor decorator which replicates write operations to the underlying accessor.
 */
class ReplicatingCatalogAccessor(from: CatalogAccessor1, to: CatalogAccessor1) extends CatalogAccessor1 {
  def lastUpdated() = from.lastUpdated()

  def updatesSince(time: Long) = from.updatesSince(time)

  /**
   * Disposal runs in the opposite order to writes, `from` before `to`; if `from` throws, `to` is
   * not disposed.
   */
  def dispose() {
    from.dispose()
    to.dispose()
  }

  /**
   * The Boolean from `to` is dropped: if `to` returns false and `from` true, the caller sees true.
   * Because `to` goes first, an exception there leaves `from` unwritten.
   */
  def updateRecord(record: CatalogRecord) = {
    to.updateRecord(record)
    from.updateRecord(record)
  }

  def touchRecord(rootId: String, recordId: String, objType: ObjectTypeEnum) = {
    to.touchRecord(rootId, recordId, objType)
    from.touchRecord(rootId, recordId, objType)
  }

  def updateProfile(rootId: String, name: String, profile: IccProfile) = {
    to.updateProfile(rootId, name, profile)
    from.updateProfile(rootId, name, profile)
  }

  def updateFont(rootId: String, fontId: FontId, fontSpec: FontSpec) = {
    to.updateFont(rootId, fontId, fontSpec)
    from.updateFont(rootId, fontId, fontSpec)
  }

  /**
   * The alias goes through the plain table of `to`, not the replicating table built below, so the
   * alias table of `from` is not touched; it is written even when to.updateCatalog returns false.
   */
  def updateCatalog(catalog: CatalogAttributes) = {
    to.updateCatalog(catalog)
    to.companyAliases.update(catalog.getRootId, catalog.getRootId) // map the root id to itself in the target alias table
    from.updateCatalog(catalog)
  }

  def removeRecordsByType(rootId: String, `type`: ObjectTypeEnum) {
    to.removeRecordsByType(rootId, `type`)
    from.removeRecordsByType(rootId, `type`)
  }

  /**
   * Versions are read from `from` only, so records held just in `to` are not listed.
   */
  def getRecordVersions(rootId: String) = from.getRecordVersions(rootId)

  //
  // Delete
  //

  def deleteRecord(rootId: String, recordId: String, `type`: ObjectTypeEnum, lastModified: Option[java.lang.Long]) = {
    // The same lastModified value is passed unchanged to both accessors.
    to.deleteRecord(rootId, recordId, `type`, lastModified)
    from.deleteRecord(rootId, recordId, `type`, lastModified)
  }

  def deleteProfile(rootId: String, name: String, lastModified: Option[java.lang.Long]) = {
    to.deleteProfile(rootId, name, lastModified)
    from.deleteProfile(rootId, name, lastModified)
  }

  def deleteFont(rootId: String, fontId: FontId, lastModified: Option[java.lang.Long]) = {
    to.deleteFont(rootId, fontId, lastModified)
    from.deleteFont(rootId, fontId, lastModified)
  }

  def deleteCatalog(rootId: String, lastModified: Option[java.lang.Long]) = {
    to.deleteCatalog(rootId, lastModified)
    from.deleteCatalog(rootId, lastModified)
  }

  def createCatalog(catalog: CatalogAttributes) = {
    to.createCatalog(catalog)
    to.companyAliases.update(catalog.getRootId, catalog.getRootId) // map the root id to itself in the target alias table
    from.createCatalog(catalog)
  }

  /**
   * The return type names scala.Option because Option in this file refers to the imported
   * callbacks type.
   */
  def getRecord(rootId: String, recordId: String, expectedType: ObjectTypeEnum): scala.Option[CatalogRecord] =
    from.getRecord(rootId, recordId, expectedType)

  def getCatalog(rootId: String): scala.Option[CatalogAttributes] = from.getCatalog(rootId)

  override def catalogExists(rootId: String) = from.catalogExists(rootId)

  def getDisabledProfiles(rootId: String) = from.getDisabledProfiles(rootId)

  def getDisabledFonts(rootId: String) = from.getDisabledFonts(rootId)

  def getProfiles(rootId: String) = from.getProfiles(rootId)

  def getFonts(rootId: String) = from.getFonts(rootId)

  def getRootIds(): java.util.Collection[String] = from.getRootIds()

  def getRecords(rootId: String) = from.getRecords(rootId)

  def getRecordIds(rootId: String, expectedType: ObjectTypeEnum) = from.getRecordIds(rootId, expectedType)

  def getDisabledRootIds(): java.util.Collection[String] = from.getDisabledRootIds()

  def getDisabledRecordIds(rootId: String, expectedType: ObjectTypeEnum) =
    from.getDisabledRecordIds(rootId, expectedType)

  def reset(resetUpdateLog: Boolean) {
    to.reset(resetUpdateLog)
    from.reset(resetUpdateLog)
  }

  def cleanup(timeout: Long) {
    to.cleanup(timeout)
    from.cleanup(timeout)
  }

  /**
   * Expanding with : _* hands both accessors the same sequence of records as separate arguments,
   * in the same order.
   */
  def addRecords(records: CatalogRecord*) {
    to.addRecords(records: _*)
    from.addRecords(records: _*)
  }

  def clearRecordLastModified(rootId: String, recordId: String, `type`: ObjectTypeEnum) {
    to.clearRecordLastModified(rootId, recordId, `type`)
    from.clearRecordLastModified(rootId, recordId, `type`)
  }

  def clearProfileLastModified(rootId: String, name: String) {
    to.clearProfileLastModified(rootId, name)
    from.clearProfileLastModified(rootId, name)
  }

  def clearFontLastModified(rootId: String, fontId: FontId) {
    to.clearFontLastModified(rootId, fontId)
    from.clearFontLastModified(rootId, fontId)
  }

  def clearCatalogLastModified(rootId: String) {
    to.clearCatalogLastModified(rootId)
    from.clearCatalogLastModified(rootId)
  }

  /**
   * Built once during construction by calling replicator on the domain info of `from` with that of
   * `to`; domainInfo then returns this same object on each call.
   */
  private val _domainInfo = from.domainInfo.replicator(to.domainInfo)

  def domainInfo() = _domainInfo

  /**
   * Wraps the alias table of `from` with a one-element list holding that of `to`. Both
   * companyAliases calls happen here at construction, so an accessor whose companyAliases throws
   * cannot be used on either side.
   */
  private val _companyAliases = new ReplicatingAliasTable(from.companyAliases, to.companyAliases :: Nil)

  override def companyAliases() = _companyAliases
}
