/*
 * Exposes catalog publishing as a web service by delegating every query and change to one
 * CatalogAccessor1. Read methods turn the accessor's Scala options and collections into nullable
 * values and arrays. Batch methods (catalogs, records, fonts, profiles, removals) send each
 * element through doPublish, which runs a per-item PublishingCode and turns any thrown error
 * except ThreadDeath into a failed PublishResult, so one bad item does not stop the rest. FORCE_
 * actions first clear the stored last-modified value, then run the same operation as the plain
 * action. The accessor's boolean answers become succeeded or ignored results.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.CatalogAccessor1;
import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.scalautil.javautil.OptionUtil;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.ArrayUtil;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.callbacks.Funx0;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.callbacks.ThrowingFunction;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParsingException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Essentially an adaptor object that calls through to the CatalogAccessor1.
 */
@WebService(endpointInterface = "com.weldezo.is.catalog.service.publish.CatalogPublishService",
            targetNamespace = "http://www.weldezo.com/is/catalog/4.7.4/",
            serviceName = "CatalogPublishService", portName = "CatalogPublishPort")
public class CatalogPublishServiceImpl implements CatalogPublishService {

  @NotNull
  private static final Logger LOGGER = Logger.getLogger(CatalogPublishServiceImpl.class.getName());

  /**
   * Empty timestamp used by removeCatalogs, so those deletes carry no last-modified value, unlike
   * deleteCatalog, which passes the catalog's own time.
   */
  private static final Option<Long> NO_TIME_STAMP = Option.none();

  @NotNull
  private final CatalogAccessor1 accessor;

  public CatalogPublishServiceImpl(@NotNull CatalogAccessor1 accessor) {
    this.accessor = accessor;
  }

  @Override
  public void reset() {
    accessor.reset(false);
  }

  @Override
  public int getCatalogCount() {
    return accessor.getRootIds().size();
  }

  @NotNull
  @Override
  public String[] getCatalogIds() {
    return ArrayUtil.array(String.class, accessor.getRootIds());
  }

  @Override
  public long[] getCatalogTimeStamps(@NotNull String[] rootIds) {
    // Sized from rootIds, with an empty array as the fallback, so a null argument gives an empty
    // result and the loop never indexes rootIds.
    final long[] result = new long[ObjectUtil.notNull(rootIds, new String[0]).length];
    for (int i = 0; i < result.length; i++) {
      final String rootId = rootIds[i];
      final scala.Option<CatalogAttributes> catalog = accessor.getCatalog(rootId);
      if (catalog.isEmpty()) {
        // Encoding per slot: -2 means no catalog for that root id, -1 means the catalog exists but
        // has no last-modified time, and any other value is that time. For example, ids ["a",
        // "gone"] with "a" modified at 1000 give [1000, -2].
        result[i] = -2;
      }
      else {
        final Long lastModified = catalog.get().getLastModified();
        if (lastModified == null) {
          result[i] = -1;
        }
        else {
          result[i] = lastModified;
        }
      }
    }
    return result;
  }

  @Override
  public long[] getRecordTimeStamps(@NotNull String rootId, @NotNull ObjectTypeEnum type, @NotNull String[] recordIds) throws CatalogException {
    final long[] result = new long[ObjectUtil.notNull(recordIds, new String[0]).length];
    for (int i = 0; i < result.length; i++) {
      final String recordId = recordIds[i];
      final scala.Option<CatalogRecord> record = accessor.getRecord(rootId, recordId, type);
      if (record.isEmpty()) {
        result[i] = -2;
      }
      else {
        final Long lastModified = record.get().getLastModified();
        if (lastModified == null) {
          result[i] = -1;
        }
        else {
          result[i] = lastModified;
        }
      }
    }
    return result;
  }

  @Override
  public int getRecordCount(@NotNull String rootId, @NotNull ObjectTypeEnum type) throws CatalogException {
    return accessor.getRecordIds(rootId, type).size();
  }

  @NotNull
  @Override
  public String[] getOutdatedCatalogIds(long lastModified) {
    final List<String> result = CollectionUtil.list();
    for (final String rootId : accessor.getRootIds()) {
      final scala.Option<CatalogAttributes> catalog = accessor.getCatalog(rootId);
      if (catalog.isDefined()) {
        final Long lm = catalog.get().getLastModified();
        // A catalog is outdated when it has no time or the given time is strictly later. With a
        // stored 500, a query of 500 leaves it out and 501 includes it. Root ids whose catalog
        // lookup comes back empty are skipped.
        if (lm == null || lastModified > lm) {
          result.add(rootId);
        }
      }
    }
    return ArrayUtil.array(String.class, result);
  }

  @NotNull
  @Override
  public String[] getOutdatedRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum type, long lastModified) throws CatalogException {
    final List<String> result = CollectionUtil.list();
    // Same outdated rule as getOutdatedCatalogIds, applied to each record id of the given type.
    // Ids whose record lookup comes back empty are skipped.
    for (final String recordId : accessor.getRecordIds(rootId, type)) {
      final scala.Option<CatalogRecord> record = accessor.getRecord(rootId, recordId, type);
      if (record.isDefined()) {
        final Long lm = record.get().getLastModified();
        if (lm == null || lastModified > lm) {
          result.add(recordId);
        }
      }
    }
    return ArrayUtil.array(String.class, result);
  }

  @NotNull
  @Override
  public String[] getRecordIds(@NotNull String rootId, @NotNull ObjectTypeEnum expectedType) throws CatalogException {
    return ArrayUtil.array(String.class, accessor.getRecordIds(rootId, expectedType));
  }

  @Nullable
  @Override
  public CatalogAttributes getCatalog(@NotNull String rootId) {
    // Null when the accessor holds no catalog for this root id.
    return OptionUtil.toNullable(accessor.getCatalog(rootId));
  }

  @Nullable
  @Override
  public CatalogRecord getRecord(@NotNull String rootId, @NotNull String recordId, @Nullable ObjectTypeEnum recordType) throws CatalogException {
    return OptionUtil.toNullable(accessor.getRecord(rootId, recordId, recordType));
  }

  @NotNull
  @Override
  public PublishResult[] updateCatalogs(final PublishingAction action, @NotNull CatalogAttributes... catalogs) {
    // Each catalog is handled on its own, and the result array matches the input order. TOUCH
    // throws here, but doPublish catches it, so the caller gets a failed result for that item
    // instead of an exception.
    return doPublish(catalogs, new PublishingCode<CatalogAttributes>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull CatalogAttributes param) {
        switch (action) {
          case CREATE:
            return createCatalog(param);
          case DELETE:
            return deleteCatalog(param);
          case UPDATE:
            return updateCatalog(param);
          case TOUCH:
            throw new UnsupportedOperationException("TOUCH action is not supported for catalogs");
          case FORCE_CREATE:
            // Clearing the stored time first is the only difference from the plain CREATE branch.
            // The same holds for FORCE_DELETE and FORCE_UPDATE below.
            accessor.clearCatalogLastModified(param.getRootId());
            return createCatalog(param);
          case FORCE_DELETE:
            accessor.clearCatalogLastModified(param.getRootId());
            return deleteCatalog(param);
          case FORCE_UPDATE:
            accessor.clearCatalogLastModified(param.getRootId());
            return updateCatalog(param);
        }
        // Reached only for an action value that has no case above. Like a NullPointerException
        // from a null action, it is caught by doPublish and reported as a failed result.
        throw new AssertionError(action);
      }
    });
  }

  private PublishResult createCatalog(CatalogAttributes param) {
    return publishResult(accessor.createCatalog(param));
  }

  private PublishResult deleteCatalog(CatalogAttributes param) {
    final String rootId = param.getRootId();
    // Deletion passes the catalog's own last-modified time to the accessor, wrapped in a present
    // option.
    final Option<Long> lastModified = Option.<Long>some(param.getLastModified());
    return publishResult(accessor.deleteCatalog(rootId, lastModified));
  }

  private PublishResult updateCatalog(CatalogAttributes param) {
    return publishResult(accessor.updateCatalog(param));
  }

  @NotNull
  @Override
  public PublishResult[] updateRecords(final PublishingAction action, @NotNull CatalogRecord[] records) throws CatalogException {
    // Unlike catalogs, records treat CREATE the same as UPDATE, and they support TOUCH.
    return doPublish(records, new PublishingCode<CatalogRecord>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull CatalogRecord param) {
        switch (action) {
          case CREATE:
          case UPDATE:
            return updateRecord(param);
          case DELETE:
            return deleteRecord(param);
          case TOUCH:
            return touchRecord(param);
          case FORCE_CREATE:
          case FORCE_UPDATE:
            // Clears the record's stored last-modified value, keyed by root id, record id and
            // type, before the ordinary update.
            accessor.clearRecordLastModified(param.getRootId(), param.getId(), param.getType());
            return updateRecord(param);
          case FORCE_DELETE:
            accessor.clearRecordLastModified(param.getRootId(), param.getId(), param.getType());
            return deleteRecord(param);
        }
        throw new AssertionError(action);
      }
    });
  }

  private PublishResult updateRecord(CatalogRecord param) {
    return publishResult(accessor.updateRecord(param));
  }

  private PublishResult touchRecord(CatalogRecord param) {
    return publishResult(accessor.touchRecord(param.getRootId(), param.getId(), param.getType()));
  }

  private PublishResult deleteRecord(CatalogRecord param) {
    final String rootId = param.getRootId();
    final String recordId = param.getId();
    final ObjectTypeEnum type = param.getType();
    final Option<Long> lastModified = Option.<Long>some(param.getLastModified());
    return publishResult(accessor.deleteRecord(rootId, recordId, type, lastModified));
  }

  @NotNull
  @Override
  public PublishResult[] removeCatalogs(@NotNull String... rootIds) {
    return doPublish(rootIds, new PublishingCode<String>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull String param) {
        // Both the delete and the success result happen inside one lock on the accessor. Success
        // is reported whatever deleteCatalog returns, unlike deleteCatalog above, which maps a
        // false answer to ignored.
        synchronized (accessor) {
          accessor.deleteCatalog(param, NO_TIME_STAMP);
          return PublishResult.publishSucceeded();
        }
      }
    });
  }

  @NotNull
  @Override
  public PublishResult[] removeRecordsByType(@NotNull final String rootId, @NotNull ObjectTypeEnum... types) {
    return doPublish(types, new PublishingCode<ObjectTypeEnum>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull ObjectTypeEnum param) {
        // The root id is fixed for the whole batch, so each element is one type to remove from
        // that root. The result is success unless the accessor throws.
        synchronized (accessor) {
          accessor.removeRecordsByType(rootId, param);
          return PublishResult.publishSucceeded();
        }
      }
    });
  }

  @NotNull
  @Override
  public PublishedFont[] getFonts(@NotNull String rootId) throws CatalogException {
    // Each accessor font becomes a PublishedFont through a converter bound to this root id.
    return ArrayUtil.array(accessor.getFonts(rootId), PublishedFontConverter.publishedFontConverter(rootId));
  }

  @NotNull
  @Override
  public PublishResult[] updateFonts(final PublishingAction action, @NotNull PublishedFont... fonts) throws CatalogException {
    return doPublish(fonts, new PublishingCode<PublishedFont>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull PublishedFont param) {
        // Same action mapping as records, except TOUCH, which fails the item through doPublish.
        switch (action) {
          case CREATE:
          case UPDATE:
            return updateFont(param);
          case DELETE:
            return deleteFont(param);
          case FORCE_CREATE:
          case FORCE_UPDATE:
            accessor.clearFontLastModified(param.rootId, param.fontId());
            return updateFont(param);
          case FORCE_DELETE:
            accessor.clearFontLastModified(param.rootId, param.fontId());
            return deleteFont(param);
          case TOUCH:
            throw new UnsupportedOperationException("TOUCH actions is not supported for fonts");
        }
        throw new AssertionError(action);
      }
    });
  }

  private PublishResult updateFont(PublishedFont font) {
    return publishResult(accessor.updateFont(font.rootId, font.fontId(), font.fontSpec()));
  }

  private PublishResult deleteFont(PublishedFont font) {
    final String rootId = font.rootId;
    final FontId fontId = font.fontId();
    // The delete carries the font's own last-modified time.
    final Option<Long> lastModified = Option.<Long>some(font.lastModified);
    return publishResult(accessor.deleteFont(rootId, fontId, lastModified));
  }

  private static PublishResult publishResult(boolean succeeded) {
    // True from the accessor maps to succeeded and false maps to ignored. Neither value counts as
    // failed.
    return (succeeded ? PublishResult.publishSucceeded() : PublishResult.publishIgnored());
  }

  @NotNull
  @Override
  public PublishedProfile[] getProfiles(@NotNull String rootId) throws CatalogException {
    return ArrayUtil.array(accessor.getProfiles(rootId), PublishedProfileConverter.publishedProfileConverter(rootId));
  }

  @NotNull
  @Override
  public PublishResult[] updateProfiles(final PublishingAction action, @NotNull PublishedProfile... profiles) throws CatalogException {
    return doPublish(profiles, new PublishingCode<PublishedProfile>() {
      @NotNull
      @Override
      public PublishResult call(@NotNull PublishedProfile param) throws CatalogException {
        switch (action) {
          case CREATE:
          case UPDATE:
            return updateProfile(param);
          case DELETE:
            return deleteProfile(param);
          case TOUCH:
            throw new UnsupportedOperationException("TOUCH action is not supported for profiles");
          case FORCE_CREATE:
          case FORCE_UPDATE:
            accessor.clearProfileLastModified(param.rootId, param.name);
            return updateProfile(param);
          case FORCE_DELETE:
            accessor.clearProfileLastModified(param.rootId, param.name);
            return deleteProfile(param);
        }
        throw new AssertionError(action);
      }
    });
  }

  @NotNull
  @Override
  public String[] getDomains() {
    // Domain names are the keys of the accessor's domain table, copied into an array.
    return com.weldezo.is.scalautil.javautil.CollectionUtil.toArray(accessor.domainInfo().keys(), String.class);
  }

  @Nullable
  @Override
  public DomainInfo getDomainInfo(@NotNull String domain) {
    return OptionUtil.toNullable(accessor.domainInfo().get(domain));
  }

  @Override
  public boolean updateDomainInfo(PublishingAction action, String domain, DomainInfo domainInfo) {
    // Unlike the batch methods, this does not go through doPublish, so exceptions reach the caller
    // and the accessor's boolean is returned as it is.
    return accessor.domainInfo().update(action, domain, domainInfo);
  }

  @Override
  public void createAlias(@NotNull String name, @NotNull String target) throws CatalogException {
    // An alias is stored only when its target is an existing catalog root id. Otherwise the
    // exception message names both the alias and the target.
    if (getCatalog(target) != null) {
      accessor.companyAliases().update(name, target);
    } else {
      throw new CatalogException("Alias target does not exist '" + name + "' --> '" + target + "'", null);
    }
  }

  @Override
  public void deleteAlias(@NotNull String aliasName) {
    accessor.companyAliases().remove(aliasName);
  }

  @Nullable
  @Override
  public String getAliasTarget(@NotNull String aliasName) {
    return OptionUtil.toNullable(accessor.companyAliases().get(aliasName));
  }

  @NotNull
  @Override
  public String[] getAliases(@NotNull String companyId) {
    return com.weldezo.is.scalautil.javautil.CollectionUtil.toArray(accessor.companyAliases().getAliases(companyId), String.class);
  }

  private PublishResult deleteProfile(PublishedProfile param) {
    final String rootId = param.rootId;
    final String name = param.name;
    // The profile's own last-modified time goes to the accessor with the delete.
    final Option<Long> lastModified = Option.<Long>some(param.lastModified);

    return publishResult(accessor.deleteProfile(rootId, name, lastModified));
  }

  private PublishResult updateProfile(PublishedProfile param) throws CatalogException {
    try {
      final String rootId = param.rootId;
      final String name = param.name;
      // Reading the ICC profile can throw ParsingException. It is wrapped in a CatalogException,
      // which doPublish then logs and turns into a failed result.
      final IccProfile profile = param.iccProfile();
      return publishResult(accessor.updateProfile(rootId, name, profile));
    }
    catch (ParsingException e) {
      throw new CatalogException("Failed to publish profile: " + e.getMessage(), e);
    }
  }

  /**
   * ThreadDeath is rethrown so that stopping a thread still works. Every other Throwable, Errors
   * included, is logged at SEVERE and returned as a failed result carrying the cause.
   */
  private static PublishResult doPublish(Funx0<PublishResult, ?> f) {
    try {
      return f.call();
    }
    catch (ThreadDeath e) {
      throw e;
    }
    catch (Throwable e) {
      LOGGER.log(Level.SEVERE, "Publish failed", e);
      return PublishResult.publishFailed(e);
    }
  }

  /**
   * Fixes ThrowingFunction to return a PublishResult and throw CatalogException, so each batch
   * method supplies only its per-item call.
   */
  private abstract static class PublishingCode<T> extends ThrowingFunction<PublishResult, T, CatalogException> {}

  /**
   * Produces one result per argument at the same index. For example, three profiles where the
   * second fails to parse give [succeeded or ignored, failed, succeeded or ignored], and the third
   * is still processed.
   */
  private static <T> PublishResult[] doPublish(@NotNull final T[] argList, @NotNull final PublishingCode<T> code) {
    final PublishResult[] result = new PublishResult[argList.length];
    for (int i = 0; i < argList.length; i++) {
      final T arg = argList[i];
      result[i] = doPublish(new Funx0<PublishResult, CatalogException>() {
        @NotNull
        @Override
        public PublishResult call() throws CatalogException {
          return code.call(arg);
        }
      });
    }
    return result;
  }
}
