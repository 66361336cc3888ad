/*
 * Declares how request handling reaches catalogs. init and initMainRecord each take the path, the
 * query and an optional expected object type; accessors then expose the records, the catalogs, the
 * substitution pairs and the trackers, and dispose ends the context's use.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.catalog.ObjectRecordTracker;
import com.weldezo.is.provider.ruleset.RuleAttributeValueMap;
import com.weldezo.is.util.callbacks.Option;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The catalog side of one request: its path and query, the catalogs it is served from, its main
 * record, and the trackers of the records it reaches. Nested requests (layers, embedded sources)
 * get nested contexts that share the catalogs.
 */
public interface RequestContext {

  void init(boolean doIpsLookup, boolean internalRequest, @NotNull String netPath, @NotNull String query,
            @Nullable ObjectTypeEnum expectedType, @Nullable String ipAddressOverride, @NotNull String domain)
    throws CatalogException;

  /**
   * initMainRecord also receives the rule attributes and a flag saying whether the request is
   * nested. Like init, it reports catalog failures as CatalogException.
   */
  void initMainRecord(boolean nestedRequest, @NotNull String netPath, @NotNull String query,
                      @NotNull RuleAttributeValueMap ruleAttributes, @Nullable ObjectTypeEnum expectedType)
    throws CatalogException;

  boolean isInitialized();

  String getPath();

  String getQuery();

  /**
   * An absent override is an empty Option rather than null, while getLocaleId below may return
   * null.
   */
  @NotNull
  Option<String> getIPAddressOverride();

  boolean isInternalRequest();

  void setIsInternalRequest(boolean value);

  @Nullable
  String getLocaleId();

  /**
   * The substitution pairs are replaced as a whole through setSubstPairs, which takes a non-null
   * map.
   */
  Map<String, String> getSubstPairs();

  void setSubstPairs(@NotNull Map<String, String> substPairs);

  @NotNull
  ObjectRecord getRecord();

  @NotNull
  ObjectRecord getUntranslatedRecord();

  @NotNull
  ObjectRecord getIrRecord();

  @NotNull
  Catalog getCatalog();

  @NotNull
  Catalog getIrCatalog();

  @NotNull
  Catalog getActiveCatalog();

  @NotNull
  RequestContext getNestedContext(@NotNull String path, @NotNull String query, @Nullable ObjectTypeEnum expectedType)
    throws CatalogException;

  @NotNull
  MissingRecordTracker getMissingRecordTracker();

  @NotNull
  ObjectRecordTracker getObjectRecordTracker();

  void dispose();
}
