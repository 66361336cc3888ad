/*
 * Holds the state of one image request: its path and query, its flags and domain, and the catalogs
 * and records found for it. init stores the request values and derives domainMapping from the
 * subclass's domain info. It then calls initMainRecord, which builds an unlocalized root catalog,
 * reads the locale from the query, builds a localized root catalog from that locale and looks up
 * the main record in both. A nested context copies its parent's catalogs and locale through the
 * copy constructor, and initMainRecord with nestedRequest true then skips building catalogs. Most
 * getters assert that initialization finished. Subclasses supply the catalogs, the domain info and
 * the missing record tracker.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.client.DomainInfo;
import com.weldezo.is.catalog.client.RuleSetObjectRecord;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.provider.Query;
import com.weldezo.is.provider.QueryParser;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.ruleset.RuleAttributeValueMap;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.ps.provider.RequestBuilderUtil;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.URLDecodeParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.provider.ruleset.RuleAttributeEnum.ALLOWDIRECTACCESS;
import static com.weldezo.is.provider.ruleset.RuleAttributeValueMap.ruleAttributeValueMap;
import static com.weldezo.is.util.callbacks.Option.none;
import static com.weldezo.is.util.callbacks.Option.some;
import static com.weldezo.is.util.collections.CollectionUtil.immutable;

/**
 * Base implementation of RequestContext.
 */
public abstract class AbstractRequestContext implements RequestContext {
  @NotNull
  private String path;
  @NotNull
  private String query;
  /**
   * Passed to every catalog factory call.
   */
  private boolean doIpsLookup;
  private boolean isInternalRequest;
  /**
   * Set after init's lookups succeed, or at once by the copy constructor. Most getters assert it.
   */
  private boolean initialized;
  /**
   * Localized catalog built from the locale found through unlocalizedRootCatalog. It is shared
   * with nested contexts.
   */
  @NotNull
  private Catalog rootCatalog;
  /**
   * Used both to extract the locale and to look up the untranslated record.
   */
  @NotNull
  private Catalog unlocalizedRootCatalog;

  @NotNull
  private ObjectRecord mainRecord;
  @NotNull
  private ObjectRecord untranslatedMainRecord;
  /**
   * Same object as mainRecord unless the expected type is IR_VNT, in which case it comes from a
   * separate IR catalog.
   */
  @NotNull
  private ObjectRecord irMainRecord;

  /**
   * Starts empty and is not copied by the copy constructor, so every nested context starts with an
   * empty map.
   */
  @NotNull
  private Map<String, String> substPairs = immutable(new HashMap<String, String>(0));

  /**
   * Null when the query has no locale modifier or cannot be parsed.
   */
  @Nullable
  private String localeId;

  @NotNull
  private Option<String> ipAddressOverride = none();
  @NotNull
  protected String domain;
  /**
   * True when the domain info defines a mapping. Set in init and copied to nested contexts.
   */
  protected boolean domainMapping;  //cache info

  /**
   * No-op constructor.
   */
  protected AbstractRequestContext() {
  }

  /**
   * Copy constructor for {@link #getNestedContext}.
   */
  protected AbstractRequestContext(@NotNull AbstractRequestContext parent,
                                   @NotNull String path,
                                   @NotNull String query) {

    // Marked initialized before its record is looked up, because its catalogs and locale already
    // come from the parent.
    initialized = true;

    doIpsLookup = parent.doIpsLookup;
    isInternalRequest = parent.isInternalRequest;
    this.path = path;
    this.query = query;
    // Read through the getter, which asserts that the parent was initialized.
    ipAddressOverride = parent.getIPAddressOverride();
    domain = parent.domain;
    domainMapping = parent.domainMapping;

    unlocalizedRootCatalog = parent.unlocalizedRootCatalog;
    localeId = parent.localeId;
    rootCatalog = parent.rootCatalog;
  }

  public void dispose() {
  }

  /**
   * Set the request-specific variables of this context.
   *
   * @param doIpsLookup      whether IPS lookups should be done
   * @param internalRequest  whether this is an internal request
   * @param netPath          the NetCache path to the object
   * @param query            the query string
   * @param expectedType     the expected type of the requested file; may be null
   * @param ipAddressOverride an optional override IP address
   */
  @Override
  public void init(boolean doIpsLookup,
                   boolean internalRequest,
                   @NotNull String netPath,
                   @NotNull String query,
                   @Nullable ObjectTypeEnum expectedType,
                   @Nullable String ipAddressOverride,
                   @NotNull String domain)
    throws CatalogException {

    this.doIpsLookup = doIpsLookup;
    isInternalRequest = internalRequest;
    path = netPath;
    this.query = query;
    this.ipAddressOverride = some(ipAddressOverride);
    this.domain = domain;
    // domain is assigned first because getDomainInfo may read it, as the remote subclass does.
    domainMapping = getDomainInfo().getMapping().isDefined();
    // Not nested and with empty rule attributes, so new root catalogs are built.
    initMainRecord(false, netPath, query, ruleAttributeValueMap(), expectedType);
    // Reached only if every lookup succeeded. A CatalogException leaves the context uninitialized.
    initialized = true;
  }

  /**
   * Initialize the main record for this request.
   *
   * @param nestedRequest   whether this is a nested request
   * @param netPath         the NetCache path of the main record
   * @param query           the query string
   * @param ruleAttributes  the rule attributes from evaluating the request
   * @param expectedType    the expected type of the object, or null
   */
  @Override
  public void initMainRecord(boolean nestedRequest,
                             @NotNull String netPath,
                             @NotNull String query,
                             @NotNull RuleAttributeValueMap ruleAttributes,
                             @Nullable ObjectTypeEnum expectedType)

    throws CatalogException {

    // The order matters: the locale is read through the unlocalized catalog's settings, and the
    // localized catalog is then built from that locale.
    if (!nestedRequest) {
      unlocalizedRootCatalog = createUnlocalizedRootCatalog(doIpsLookup, false);
      localeId = extractLocaleId(unlocalizedRootCatalog, netPath, query);
      rootCatalog = createLocalizedRootCatalog(doIpsLookup, localeId);
    }

    // Installed on the missing record tracker before the lookups below, so it is already in place
    // when they run.
    if (ruleAttributes.containsKey(ALLOWDIRECTACCESS)) {
      getMissingRecordTracker().setRuleSetOverride((Set) ruleAttributes.get(ALLOWDIRECTACCESS));
    }

    // The same path is looked up in the localized and the unlocalized catalog. Both results are
    // wrapped with the same rule attributes and nested flag.
    final ObjectRecord mainRecord = getCatalogRecord(rootCatalog, netPath, expectedType);
    final ObjectRecord untranslatedMainRecord =
      getCatalogRecord(unlocalizedRootCatalog, netPath, expectedType);

    this.mainRecord = new RuleSetObjectRecord(mainRecord, ruleAttributes, nestedRequest);
    this.untranslatedMainRecord =
      new RuleSetObjectRecord(untranslatedMainRecord, ruleAttributes, nestedRequest);

    // Only IR_VNT requests get a third lookup, in the IR catalog. In every other case the IR
    // record is the main record, so getIrRecord, getIrCatalog and getActiveCatalog return the main
    // record and its catalog.
    if (expectedType == ObjectTypeEnum.IR_VNT) {
      final Catalog irRootCatalog = createIrUnlocalizedCatalog(doIpsLookup);
      final ObjectRecord irMainRecord =
        getCatalogRecord(irRootCatalog, netPath, expectedType);
      this.irMainRecord = new RuleSetObjectRecord(irMainRecord, ruleAttributes, nestedRequest);
    } else {
      this.irMainRecord = this.mainRecord;
    }
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @NotNull
  public String getPath() {
    // The assert checks only when assertions are enabled. Otherwise an uninitialized context
    // returns the unset field here.
    assert initialized;
    return path;
  }

  @NotNull
  public String getQuery() {
    assert initialized;
    return query;
  }

  @Override
  @NotNull
  public Option<String> getIPAddressOverride() {
    assert initialized;
    return ipAddressOverride;
  }

  @Override
  public boolean isInternalRequest() {
    return isInternalRequest;
  }

  public void setIsInternalRequest(boolean value) {
    isInternalRequest = value;
  }

  @Override
  @Nullable
  public String getLocaleId() {
    return localeId;
  }

  @NotNull
  public Map<String, String> getSubstPairs() {
    assert initialized;
    return substPairs;
  }

  public void setSubstPairs(@NotNull final Map<String, String> substPairs) {
    assert initialized;
    this.substPairs = CollectionUtil.unmodifiableCopy(substPairs);
  }

  @NotNull
  public ObjectRecord getRecord() {
    assert initialized;
    return mainRecord;
  }

  @NotNull
  public ObjectRecord getUntranslatedRecord() {
    assert initialized;
    return untranslatedMainRecord;
  }

  @Override
  @NotNull
  public Catalog getCatalog() {
    assert initialized;
    return mainRecord.getCatalog();
  }

  @Override
  @NotNull
  public ObjectRecord getIrRecord() {
    assert initialized;
    return irMainRecord;
  }

  @Override
  @NotNull
  public Catalog getIrCatalog() {
    assert initialized;
    return irMainRecord.getCatalog();
  }

  @Override
  @NotNull
  public Catalog getActiveCatalog() {
    // Always gives the same result as getIrCatalog.
    assert initialized;
    return irMainRecord.getCatalog();
  }

  public boolean getDomainMapping() {
    return domainMapping;
  }

  // --- Abstract methods ---

  @NotNull
  protected abstract Catalog createLocalizedRootCatalog(boolean doIpsLookup, String localeId)
    throws CatalogException;

  @NotNull
  protected abstract Catalog createUnlocalizedRootCatalog(boolean doIpsLookup, boolean irLookup)
    throws CatalogException;

  @NotNull
  protected abstract Catalog createIrUnlocalizedCatalog(boolean doIpsLookup)
    throws CatalogException;

  @NotNull
  protected abstract DomainInfo getDomainInfo()
    throws CatalogException;

  // - Internal

  @Nullable
  private static String extractLocaleId(@NotNull Catalog catalog,
                                        @NotNull String netPath,
                                        @NotNull String query) {
    try {
      final String canonicalizedQuery = RequestBuilderUtil.canonicalizeQuery(netPath, query,
                                                                             catalog.isObfuscated(),
                                                                             catalog.isLocked());
      final Query parsedQuery = QueryParser.queryParser().parse(canonicalizedQuery);
      final String locale = parsedQuery.getLastModifier(PSModifierEnum.LOCALE.name());
      if (locale == null) {
        return null;
      }
      return URLDecodeParser.urlDecodeParser().parse(locale);
    } catch (ParsingException ignore) {
      return null;
    } catch (IZoomException ignore) {
      return null;
    }
  }

  @NotNull
  private static ObjectRecord getCatalogRecord(@NotNull Catalog catalog,
                                               @NotNull String path,
                                               @Nullable ObjectTypeEnum expectedType)
    throws CatalogException {

    // Without an expected type the untyped lookup is used; with one, the typed lookup is used.
    if (expectedType == null) {
      return catalog.getRecord(path);
    } else {
      return catalog.getRecord(path, expectedType);
    }
  }
}
