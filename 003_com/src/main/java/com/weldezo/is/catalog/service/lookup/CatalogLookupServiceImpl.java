package com.weldezo.is.catalog.service.lookup;

import com.weldezo.is.catalog.CatalogAccessor;
import com.weldezo.is.catalog.CatalogAttributes;
import com.weldezo.is.catalog.CatalogAttributesBean;
import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.DomainInfo;
import com.weldezo.is.catalog.DomainUnrestricted;
import com.weldezo.is.catalog.DummyRecord;
import com.weldezo.is.catalog.ips.IpsRecordDao;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.catalog.Catalog;
import com.weldezo.is.provider.catalog.CatalogException;
import com.weldezo.is.sleng.ColorProfileSet;
import com.weldezo.is.sleng.ColorSpaceEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A catalog lookup service which will locate catalogs and records using the IS catalog or the IR catalog, depending on
 * the {@code irLookup} parameter.
 */
public class CatalogLookupServiceImpl extends CatalogLookupServiceJavaParent {

  @NotNull
  private final CatalogAccessor isAccessor;
  @NotNull
  private final IpsRecordDao ipsRecordDao;
  @NotNull
  private final CatalogAccessor irAccessor;

  private final boolean failOnMissingDefaultCatalog;

  public CatalogLookupServiceImpl(@NotNull CatalogAccessor isAccessor, @NotNull CatalogAccessor irAccessor,
                                  @NotNull IpsRecordDao ipsRecordDao,
                                  boolean failOnMissingDefaultCatalog) {
    this.isAccessor = isAccessor;
    this.irAccessor = irAccessor;
    this.ipsRecordDao = ipsRecordDao;
    this.failOnMissingDefaultCatalog = failOnMissingDefaultCatalog;
  }

  /**
   * Will find the catalog attributes for a path.
   * <p>
   * First, check each root id from most specific to most general.
   * <p>
   * If none matches that, use the "empty" catalog.  If the default catalog is missing, either fail or
   * return a generated default catalog, depending on configuration.
   *
   * @param path         must be relative path, may be empty, may not start with slash
   * @param useIrCatalog true if IR, false if IS
   * @return the catalog attributes which match the given path
   */
  @Override
  @NotNull
  public CatalogAttributes lookupCatalog(@NotNull String path, boolean useIrCatalog) {
    // Root ids carry no leading slash. lookupRecord strips the slash from absolute paths before
    // they reach here.
    assert path.length() == 0 || path.charAt(0) != '/' : path;

    final CatalogAccessor accessor = useIrCatalog ? irAccessor : isAccessor;

    // Walks prefixes that end at slash boundaries, longest first. For "a/b/c" it tries "a/b/c",
    // then "a/b", then "a", then leaves the loop. An empty path skips the loop and goes straight
    // to the default catalog.
    int i = path.length();
    while (i > 0) {
      final String rootPath = path.substring(0, i);

      final CatalogAttributes catalog = accessor.find(rootPath);
      if (catalog != null) {
        return catalog;
      }

      // lastIndexOf from i - 1 finds the slash that ends the next shorter prefix. A result of -1
      // ends the loop.
      i = path.lastIndexOf('/', i - 1);
    }

    final CatalogAttributes catalog = accessor.find("");
    if (catalog != null) {
      return catalog;
    }

    if (failOnMissingDefaultCatalog) {
      // Thrown explicitly, so it fires even when assertions are disabled.
      throw new AssertionError("missing default catalog");
    } else {
      // The generated catalog has root id "", so trimRootId leaves record paths unchanged.
      final CatalogAttributesBean result = new CatalogAttributesBean("");
      result.setPublishInfo("Automatically generated flat file default catalog");
      return result;
    }
  }

  /**
   * Returns a catalog record pointed to by a path.
   * <p>
   * If the given path is absolute, the global catalog is searched.
   * Otherwise, the path is first looked up relative to the context catalog, then as a global path.
   *
   * @param contextRootId is context catalog root id (may be empty string)
   * @param path          may be either absolute (leading slash) or relative path (may be empty)
   * @param expectedType  is expected type of record
   * @param irLookup      is true for IR, false for IS
   * @param doIpsLookup   whether substitute records should be replaced by IPS records
   * @return record with the given path
   * @throws CatalogException if lookup fails
   */
  @Override
  @NotNull
  public CatalogRecord lookupRecord(@NotNull String contextRootId, @NotNull String path,
                                    @Nullable ObjectTypeEnum expectedType, boolean irLookup,
                                    boolean doIpsLookup) throws CatalogException {
    final CatalogRecord result;
    if (isAbsolute(path)) {
      //absolute path
      final String normalizedPath = path.substring(1);
      result = globalLookup(normalizedPath, expectedType, irLookup);
    } else {
      // relative path
      result = localLookup(contextRootId, path, expectedType, irLookup);
    }

    // If result is a substitute, look up the IPS record instead
    if (result.isSubstitute() && doIpsLookup) {
      // The IPS record replaces the result only when the result is a substitute and IPS lookup was
      // requested. A null from the DAO keeps the substitute.
      final CatalogRecord ipsRecord = ipsRecordDao.getRecord(path, expectedType);
      if (ipsRecord != null) {
        // use the rootId of the original result since we do not want to change the root
        ipsRecord.setRootId(result.getRootId());
        return ipsRecord;
      }
    }
    return result;
  }

  @NotNull
  @Override
  public DomainInfo getDomainInfo(@NotNull String domain) throws CatalogException {
    // Every domain gets the same unrestricted info, and the argument is not examined.
    return DomainUnrestricted.apply();
  }

  /**
   * Tests whether the given path is absolute, i.e. starts with a slash.
   *
   * @param path is the path string to test
   * @return true if the given path should be interpreted as absolute, else false
   */
  static boolean isAbsolute(@NotNull String path) {
    return path.startsWith("/");
  }

  @NotNull
  @Override
  public String toString() {
    return "";
  }

  @NotNull
  public static ColorProfileSet getDefaultProfiles(@NotNull Catalog catalog) throws CatalogException {
    final ColorProfileSet.Builder builder = new ColorProfileSet.Builder();
    // One entry per ColorSpaceEnum value, each from the catalog's default profile for that color
    // space. A CatalogException from any one aborts the whole set.
    for (final ColorSpaceEnum pixelType : ColorSpaceEnum.values()) {
      builder.set(pixelType, catalog.getDefaultProfile(pixelType));
    }
    return builder.getProduct();
  }

  @NotNull
  public static ColorProfileSet getDefaultSourceProfiles(@NotNull Catalog catalog) throws CatalogException {
    final ColorProfileSet.Builder builder = new ColorProfileSet.Builder();
    for (final ColorSpaceEnum pixelType : ColorSpaceEnum.values()) {
      builder.set(pixelType, catalog.getDefaultSourceProfile(pixelType));
    }
    return builder.getProduct();
  }

  /**
   * largely a helper method for {@link #lookupRecord(String, String, ObjectTypeEnum, boolean, boolean)}
   */
  @NotNull
  CatalogRecord globalLookup(@NotNull String path, @Nullable ObjectTypeEnum expectedType, boolean irLookup) throws CatalogException {
    assert !path.startsWith("/") : path;

    final CatalogAttributes atts = lookupCatalog(path, irLookup);
    final String recordId = trimRootId(path, atts.getRootId());
    // if not found, return a dummy record: in the matched catalog unless it is a full match catalog,
    // otherwise referring to the original path in the root catalog.

    final CatalogRecord record = atts.getRecord(recordId, expectedType);

    if (record != null) {
      return record;
    }

    else if (!isFullMatch(atts, irLookup)) {
        // Not found in a catalog that is not full match, so the dummy stays in the matched catalog
        // under the trimmed id.
        return new DummyRecord(atts.getRootId(), recordId, expectedType);
    }
    else {
        // Full match catalog, so the dummy goes to the root catalog with the whole untrimmed path.
        return new DummyRecord("", path, expectedType);
    }


  }

    /**
     * This method is largely a helper for {@link #lookupRecord(String, String, ObjectTypeEnum, boolean, boolean)}.
     * It will lookup the path relative to the given sub path.
     *
     * @param contextRootId is the root id of a catalog
     * @param path is a valid relative id
     * @throws CatalogException if lookup fails
     */
    @NotNull
    private CatalogRecord localLookup(@NotNull String contextRootId, @NotNull String path, @Nullable ObjectTypeEnum expectedType, boolean irLookup) throws CatalogException {
        assert !contextRootId.startsWith("/") : contextRootId;
        assert !path.startsWith("/") : path;

        // With an empty context root the path is used as is, so no leading slash is added.
        // Example: context "cat" and path "img" give "cat/img".
        final String lookupPath = contextRootId.isEmpty() ? path : contextRootId + "/" + path;
        final CatalogAttributes attributes = lookupCatalog(lookupPath, irLookup);
        // The record id is the relative path as given, unless the catalog covering lookupPath is
        // nested deeper than the context catalog, in which case its root id is trimmed off.
        final String matchedRootId = attributes.getRootId();
        final String localId = matchedRootId.length() > contextRootId.length()
            ? trimRootId(lookupPath, matchedRootId) : path;
        final CatalogRecord imageRecord = attributes.getRecord(localId, expectedType);
        if (imageRecord != null) {
            return imageRecord;
        }

        // The path is not relative to the current catalog, so try an absolute lookup.
        final CatalogAttributes atts = lookupCatalog(path, irLookup);
        final String id = trimRootId(path, atts.getRootId());
        final CatalogRecord record = atts.getRecord(id, expectedType);
        if (record != null) {
            return record;
        }

        // If the absolute lookup fails, return a dummy record
        return  new DummyRecord(contextRootId, path, expectedType);
    }

  /**
   * If supplied catalog is full match then it is. If not, then checks default catalog.
   *
   * @param catalog  the catalog to check
   * @param irLookup true if IR, false if IS
   * @return whether catalog is full match or not
   */
  private boolean isFullMatch(@NotNull CatalogAttributes catalog, boolean irLookup) {
    // A null flag means unset. The default catalog's flag applies instead, and if that is unset
    // too the answer is false.
    Boolean result = catalog.getFullMatch();
    if (result == null) {
      final CatalogAttributes defaultCatalog = lookupCatalog("", irLookup);
      result = defaultCatalog.getFullMatch();
    }
    if (result == null) {
      result = false;
    }
    return result;
  }

  /**
   * Trims the catalog id off the path, leaving a record id. The path must not have a leading slash.
   *
   * @param path of the record
   * @param rootId is the root id of the record
   * @return the record id for the path.
   */
  private static String trimRootId(@NotNull String path, @NotNull String rootId) {
    // Example: path "a/b/c" with root "a/b" gives "c", and path "a/b" with root "a/b" gives "".
    // When the root id is not followed by a slash, as with the empty root id, the whole path is
    // the record id.
    if (path.equals(rootId)) {
      return "";
    }
    else {
      final String child = path.substring(rootId.length());
      if (child.length() > 0  &&  child.charAt(0) == '/') {
        return child.substring(1);
      }
      else {
        return path;
      }
    }
  }

}
