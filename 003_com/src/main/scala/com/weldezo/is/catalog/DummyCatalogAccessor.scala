/*
 * Stands in for a catalog accessor with no backing store. Every query answers with an empty list,
 * iterator or map, or None, every write or delete returns false or does nothing, and lastUpdated
 * reports Long.MinValue. As an object it is one shared instance, and its only failing member is
 * companyAliases, which throws.
 */
package com.weldezo.is.catalog

import com.weldezo.is.catalog.mongo.{AliasTable, DummyDomainInfoTable}
import com.weldezo.is.catalog.service.publish.RecordKey
import com.weldezo.is.catalog.service.schema.FontSpec
import com.weldezo.is.catalog.util.ObjectTypeEnum
import com.weldezo.is.sleng.{FontId, IccProfile}
import com.weldezo.is.util.callbacks.{Option, Tuple2}
import com.weldezo.is.util.collections.CollectionUtil.{iteratorOf, list, map}

object DummyCatalogAccessor extends CatalogAccessor1 {
  /**
   * Long.MinValue is the smallest possible timestamp, so any real update time compares as later
   * than it.
   */
  override def lastUpdated() = Long.MinValue

  /**
   * Ignores time and returns an empty Scala List, so a caller polling for changes gets none.
   */
  override def updatesSince(time: Long) = List.empty

  override def dispose() {}

  override def getRootIds() = list[String]()

  override def getDisabledRootIds() = list[String]()

  override def catalogExists(rootId: String) = false

  override def createCatalog(catalog: CatalogAttributes) = false

  override def updateCatalog(catalog: CatalogAttributes) = false

  override def clearCatalogLastModified(rootId: String) {}

  /**
   * The lastModified argument is ignored; nothing is deleted and false is returned whatever it
   * holds.
   */
  override def deleteCatalog(rootId: String, lastModified: Option[java.lang.Long]) = false

  override def getCatalog(rootId: String) = None

  override def addRecords(records: CatalogRecord*) {}

  override def updateRecord(record: CatalogRecord) = false

  override def touchRecord(rootId: String, recordId: String, objType: ObjectTypeEnum) = false

  override def clearRecordLastModified(rootId: String, recordId: String, objType: ObjectTypeEnum) {}

  override def deleteRecord(rootId: String, recordId: String, objType: ObjectTypeEnum, lastModified: Option[java.lang.Long]) = false

  override def cleanup(timeout: Long) {}

  override def getRecord(rootId: String, recordId: String, expectedType: ObjectTypeEnum) = None

  override def getRecords(rootId: String) = iteratorOf[CatalogRecord]()

  override def getRecordIds(rootId: String, expectedType: ObjectTypeEnum) = list[String]()

  override def getDisabledRecordIds(rootId: String, expectedType: ObjectTypeEnum) = list[String]()

  override def removeRecordsByType(rootId: String, objType: ObjectTypeEnum) {}

  override def getRecordVersions(rootId: String) = iteratorOf[Tuple2[RecordKey, Array[Byte]]]()

  override def updateFont(rootId: String, fontId: FontId, fontSpec: FontSpec) = false

  override def clearFontLastModified(rootId: String, fontId: FontId) {}

  override def deleteFont(rootId: String, fontId: FontId, lastModified: Option[java.lang.Long]) = false

  override def getFonts(rootId: String) = map[FontId, FontSpec]()

  override def getDisabledFonts(rootId: String) = map[FontId, FontSpec]()

  override def updateProfile(rootId: String, name: String, serverProfile: IccProfile) = false

  override def clearProfileLastModified(rootId: String, name: String) {}

  override def deleteProfile(rootId: String, name: String, lastModified: Option[java.lang.Long]) = false

  override def getProfiles(rootId: String) = map[String, IccProfile]()

  override def getDisabledProfiles(rootId: String) = map[String, IccProfile]()

  override def reset(resetUpdateLog: Boolean) {}

  /**
   * Returns the shared DummyDomainInfoTable object instead of throwing, so domain info can still
   * be read from this accessor.
   */
  override def domainInfo() = DummyDomainInfoTable

  /**
   * A throw expression has type Nothing, so this helper fits any declared result type, as
   * AliasTable below.
   */
  private def unsupported = throw new UnsupportedOperationException

  /**
   * Throws UnsupportedOperationException on every call. ReplicatingCatalogAccessor reads
   * companyAliases of both its accessors while it is constructed, so wrapping this object on
   * either side fails at construction.
   */
  override def companyAliases(): AliasTable = unsupported
}
