/*
 * Request context whose catalogs read from a catalog server. Each root catalog is a CatalogRoot
 * over a CatalogHelper for the domain, wrapped by an object record tracker and then by a missing
 * record tracker. The localized and unlocalized catalogs are also wrapped in a DefaultImageCatalog
 * that carries the image server, the default image record and the checking settings; the IR
 * catalog is not. Nested contexts share the parent's service, trackers and settings.
 * setCheckImages, setCheckDirectAccess and setDefaultImageRecord affect only catalogs built after
 * the call, so they belong before init.
 */
package com.weldezo.is.ps.j2ee;

import com.weldezo.is.catalog.client.CatalogAttributes;
import com.weldezo.is.catalog.client.CatalogHelper;
import com.weldezo.is.catalog.client.CatalogRecord;
import com.weldezo.is.catalog.client.CatalogRoot;
import com.weldezo.is.catalog.client.CatalogServer;
import com.weldezo.is.catalog.client.DefaultImageCatalog;
import com.weldezo.is.catalog.client.DomainInfo;
import com.weldezo.is.catalog.client.LocalizedCatalog;
import com.weldezo.is.catalog.client.MissingRecordTrackerCatalog;
import com.weldezo.is.catalog.client.ObjectRecordTrackerCatalog;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.provider.catalog.MissingRecordTracker;
import com.weldezo.is.provider.catalog.MissingRecordTrackerImpl;
import com.weldezo.is.provider.catalog.ObjectRecord;
import com.weldezo.is.provider.catalog.ObjectRecordTracker;
import com.weldezo.is.provider.catalog.ObjectRecordTrackerImpl;
import com.weldezo.is.sleng.ImageServer;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.provider.ruleset.RuleAttributeValueMap.ruleAttributeValueMap;

/**
 * Implementation of {@link com.weldezo.is.provider.RequestContext} that looks up data through a catalog server.
 */
public class RemoteRequestContext extends AbstractRequestContext {

  /**
   * The catalog service.
   */
  @NotNull
  private final CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> service;

  /**
   * The image server.
   */
  @NotNull
  private final ImageServer imageServer;

  /**
   * Tracks the object records used during a request.
   */
  @NotNull
  private final ObjectRecordTracker objectRecordTracker;

  /**
   * Tracks the missing records used during a request.
   */
  @NotNull
  private final MissingRecordTracker missingRecordTracker;

  /**
   * Handed to each DefaultImageCatalog when it is constructed.
   */
  private boolean checkImages = false;

  /**
   * Shared by reference with nested contexts. The setter replaces the reference, not the contents.
   */
  private Set<ObjectTypeEnum> checkDirectAccess = new HashSet<>();

  /**
   * Replacement record for IMAGE missing records.
   */
  @Nullable
  private ObjectRecord defaultImageRecord;

  /**
   * Construct an uninitialized instance.
   */
  public RemoteRequestContext(@NotNull CatalogServer<CatalogAttributes, CatalogRecord, DomainInfo> service,
                              @NotNull ImageServer imageServer) {
    this.service = service;
    this.imageServer = imageServer;
    objectRecordTracker = new ObjectRecordTrackerImpl();
    missingRecordTracker = new MissingRecordTrackerImpl();
  }

  /**
   * Construct a nested context.
   */
  protected RemoteRequestContext(@NotNull RemoteRequestContext parent,
                                 @NotNull String netPath,
                                 @NotNull String query) {
    super(parent, netPath, query);
    service = parent.service;
    imageServer = parent.imageServer;
    // The same tracker objects as the parent's, so records from nested lookups collect together
    // with the parent's.
    objectRecordTracker = parent.objectRecordTracker;
    missingRecordTracker = parent.missingRecordTracker;
    checkImages = parent.checkImages;
    checkDirectAccess = parent.checkDirectAccess;
    defaultImageRecord = parent.defaultImageRecord;
  }

  public void setCheckImages(boolean checkImages) {
    this.checkImages = checkImages;
  }

  public void setCheckDirectAccess(Set<ObjectTypeEnum> checkDirectAccess) {
    this.checkDirectAccess = checkDirectAccess;
  }

  public void setDefaultImageRecord(@Nullable ObjectRecord defaultImageRecord) {
    this.defaultImageRecord = defaultImageRecord;
  }

  /**
   * Changes the shared tracker, so it also affects nested contexts and catalogs already built.
   */
  public void setMissingRecordTrackingEnabled(boolean enableMissingRecordTracking) {
    missingRecordTracker.setMissingRecordTrackingEnabled(enableMissingRecordTracking);
  }

  public void clearAllMissingRecords() {
    missingRecordTracker.clearAllMissingRecords();
  }

  @Override
  @NotNull
  public RequestContext getNestedContext(@NotNull String path,
                                         @NotNull String query,
                                         @Nullable ObjectTypeEnum expectedType)
    throws CatalogException {

    final RemoteRequestContext nestedContext = new RemoteRequestContext(this, path, query);
    // A nestedRequest of true reuses the catalogs copied from this context and applies no rule
    // attributes.
    nestedContext.initMainRecord(true, path, query, ruleAttributeValueMap(), expectedType);
    return nestedContext;
  }

  @NotNull
  public ObjectRecordTracker getObjectRecordTracker() {
    return objectRecordTracker;
  }

  @Override
  @NotNull
  public MissingRecordTracker getMissingRecordTracker() {
    return missingRecordTracker;
  }

  @Override
  @NotNull
  protected Catalog createLocalizedRootCatalog(boolean doIpsLookup, String localeIdToUse)
    throws CatalogException {
    // DefaultImageCatalog is the outer layer, over a LocalizedCatalog, over the tracked root
    // catalog.
    return new DefaultImageCatalog(new LocalizedCatalog(createRootCatalog(doIpsLookup, false), localeIdToUse),
                                   imageServer, defaultImageRecord, checkImages, checkDirectAccess);
  }

  @Override
  @NotNull
  protected Catalog createUnlocalizedRootCatalog(boolean doIpsLookup, boolean irLookup)
    throws CatalogException {
    // No locale layer here. irLookup selects which catalog helper the root uses.
    return new DefaultImageCatalog(createRootCatalog(doIpsLookup, irLookup),
                                   imageServer, defaultImageRecord, checkImages, checkDirectAccess);
  }

  @Override
  @NotNull
  protected Catalog createIrUnlocalizedCatalog(boolean doIpsLookup) throws CatalogException {
    // The IR catalog gets both tracking layers but no DefaultImageCatalog.
    return createIrRootCatalog(doIpsLookup);
  }

  @Override
  @NotNull
  protected DomainInfo getDomainInfo() throws CatalogException {
    // Reads the domain field, so init assigns domain before calling this.
    return service.getDomainInfo(domain, false);
  }

  @NotNull
  private Catalog createRootCatalog(boolean doIpsLookup, boolean irLookup) throws CatalogException {
    final CatalogHelper isCatalogHelper = new CatalogHelper(service, false, doIpsLookup, domain);
    final CatalogHelper irCatalogHelper = new CatalogHelper(service, true, doIpsLookup, domain);
    // irLookup picks the helper built with true as its second argument, and the other helper is
    // left unused.
    Catalog result = new CatalogRoot(irLookup ? irCatalogHelper : isCatalogHelper);
    result = new ObjectRecordTrackerCatalog(result, objectRecordTracker);
    // The missing record tracker wraps the object record tracker, which wraps CatalogRoot.
    result = new MissingRecordTrackerCatalog(result, missingRecordTracker);
    return result;
  }

  @NotNull
  private Catalog createIrRootCatalog(boolean doIpsLookup) throws CatalogException {
    final CatalogHelper irCatalogHelper = new CatalogHelper(service, true, doIpsLookup, domain);
    Catalog result = new CatalogRoot(irCatalogHelper);
    result = new ObjectRecordTrackerCatalog(result, objectRecordTracker);
    result = new MissingRecordTrackerCatalog(result, missingRecordTracker);
    return result;
  }
}
