package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;

import javax.jws.WebService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Publishing into the catalog database: catalogs, their records, fonts and ICC profiles, domain
 * info and company aliases. Each item of an update gets its PublishResult. The web application
 * exports it over HTTP (WSDL: catalog-publish.wsdl beside this interface) and as a SOAP service
 * (its WSDL is made from this interface).
 */
@WebService(targetNamespace = "http://www.weldezo.com/is/catalog/4.7.4/")
public interface CatalogPublishService {

  /**
   * Empties the catalog database.
   */
  void reset();

  int getCatalogCount();

  @NotNull
  String[] getCatalogIds();

  /**
   * One time per root id: its last-modified time, -1 when it has none, -2 when there is no such
   * catalog; likewise for records.
   */
  long[] getCatalogTimeStamps(@NotNull String[] rootIds);

  long[] getRecordTimeStamps(@NotNull String rootId, @NotNull ObjectTypeEnum type, @NotNull String[] recordIds) throws CatalogException;

  int getRecordCount(@NotNull String rootId, @NotNull ObjectTypeEnum type) throws CatalogException;

  /**
   * The catalogs last modified before lastModified, or never; likewise for records.
   */
  @NotNull
  String[] getOutdatedCatalogIds(long lastModified);

  @NotNull
  String[] getOutdatedRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum type, long lastModified) throws CatalogException;

  @NotNull
  String[] getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException;

  @Nullable
  CatalogAttributes getCatalog(@NotNull String rootId);

  @Nullable
  CatalogRecord getRecord(@NotNull String rootId, @NotNull String recordId, @Nullable ObjectTypeEnum recordType) throws CatalogException;

  @NotNull
  PublishResult[] updateCatalogs(PublishingAction action, @NotNull CatalogAttributes... catalogs);

  @NotNull
  PublishResult[] updateRecords(PublishingAction action, @NotNull CatalogRecord[] records) throws CatalogException;

  @NotNull
  PublishResult[] removeCatalogs(@NotNull String... rootIds);

  @NotNull
  PublishResult[] removeRecordsByType(@NotNull String rootId, @NotNull ObjectTypeEnum... types);

  @NotNull
  PublishedFont[] getFonts(@NotNull String rootId) throws CatalogException;

  @NotNull
  PublishResult[] updateFonts(PublishingAction action, @NotNull PublishedFont... fonts) throws CatalogException;

  @NotNull
  PublishedProfile[] getProfiles(@NotNull String rootId) throws CatalogException;

  @NotNull
  PublishResult[] updateProfiles(PublishingAction action, @NotNull PublishedProfile... profiles) throws CatalogException;

  @NotNull
  String[] getDomains();

  @Nullable
  DomainInfo getDomainInfo(@NotNull String domain);

  boolean updateDomainInfo(PublishingAction action, String domain, DomainInfo domainInfo);

  /**
   * Only to an existing catalog.
   */
  void createAlias(@NotNull String name, @NotNull String target) throws CatalogException;

  void deleteAlias(@NotNull String aliasName);

  @Nullable
  String getAliasTarget(@NotNull String aliasName);

  @NotNull
  String[] getAliases(@NotNull String companyId);
}
