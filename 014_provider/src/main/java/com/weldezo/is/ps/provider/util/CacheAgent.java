package com.weldezo.is.ps.provider.util;

import com.weldezo.is.cache.CacheServerEntry;
import com.weldezo.is.cache.clustering.CacheService;
import com.weldezo.is.cacheserver.shared.CacheServerAccess;
import com.weldezo.is.cacheserver.shared.CacheServerCacheEntry;
import com.weldezo.is.provider.Response;
import com.weldezo.is.provider.ResponseData;
import com.weldezo.is.ps.provider.CacheEntry;
import com.weldezo.is.ps.provider.IZoomException;
import com.weldezo.is.sleng.CacheAction;
import com.weldezo.is.sleng.CacheEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ipp.IppConnectionException;
import com.weldezo.is.util.ServerCacheUseEnum;
import com.weldezo.is.util.diskcache.Cache;
import com.weldezo.is.util.diskcache.CacheAccess;
import com.weldezo.is.util.diskcache.CacheException;
import com.weldezo.is.util.diskcache.CacheKey;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An agent to access the disk cache.
 */
public class CacheAgent {

    private static final Logger LOGGER = Logger.getLogger(CacheAgent.class.getName());

    private final Cache cache;
    private final CacheService cacheService;
    private final CacheServerAccess cacheServerAccess;
    private final double probabilityToPushCacheEntryToCacheServer;

    /**
     * probabilityToPushCacheEntryToCacheServer is compared against a uniform value in [0, 1) on
     * each reuse.
     */
    public CacheAgent(@NotNull Cache cache, @NotNull CacheService cacheService,
                      @NotNull CacheServerAccess cacheServerAccess,
                      double probabilityToPushCacheEntryToCacheServer) {
        this.cache = cache;
        this.cacheService = cacheService;
        this.cacheServerAccess = cacheServerAccess;
        this.probabilityToPushCacheEntryToCacheServer = probabilityToPushCacheEntryToCacheServer;
    }

    @NotNull
    public Response getResponse(@Nullable String companyName, @NotNull Requester requester,
                                @NotNull CachingPolicy cachingPolicy) throws ImageAccessException, IZoomException {
        return cachingPolicy.cacheEnabled() ? getCachedResponse(companyName, requester, cachingPolicy) :
                getUnCachedResponse(requester);
    }

    @NotNull
    private Response getUnCachedResponse(@NotNull Requester requester) throws ImageAccessException, IZoomException {
        // Renders with caching off. The response is marked IGNORED, and neither the disk cache nor
        // the cache server is touched.
        ResponseData data = requester.createResponseData(requester.getPixels(CacheEnum.OFF));
        return new Response().setServerCacheUse(ServerCacheUseEnum.IGNORED).setData(data);
    }

    @NotNull
    private Response getCachedResponse(@Nullable String companyName, @NotNull Requester requester,
                                       @NotNull CachingPolicy cachingPolicy) throws ImageAccessException, IZoomException {
        try {
            CacheKey key = requester.getCacheKey();
            CacheAccess entry = cache.lookup(key);
            try {
                Response response;
                if (entry.isCacheHit()) {
                    response = processCacheHit(companyName, requester, cachingPolicy, entry);
                } else {
                    response = processCacheMiss(companyName, requester, cachingPolicy, entry);
                }
                // The digest is attached on every cached path, including a miss with IGNORE. The
                // uncached fallback at the CacheException catch carries no key.
                response.setCacheKey(key.getBase16Digest());
                return response;
            } finally {
                // Runs on every path, including exceptions thrown by the handlers, so the lookup
                // handle is always released. When a CacheException occurs, this runs before the
                // fallback below.
                entry.dispose();
            }
        } catch (CacheException e) {
            // Only CacheException degrades to an uncached render. ImageAccessException and
            // IZoomException from the handlers propagate to the caller.
            LOGGER.log(Level.SEVERE, "Error accessing cache entry: ", e);
            return getUnCachedResponse(requester);
        }
    }

    @NotNull
    private Response processCacheHit(@Nullable String companyName, @NotNull Requester requester,
                                     @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException, IZoomException {

        long timeStamp = entry.getLastModified();
        CacheAction cacheAction = cachingPolicy.getCacheHitAction(timeStamp);
        // A hit may yield only REUSE, UPDATE, VALIDATE or DELETE. Any other action is a policy
        // contract violation.
        switch (cacheAction) {
            case REUSE:
                return handleReuse(requester, entry, companyName, timeStamp);
            case UPDATE:
                return handleUpdate(requester, cachingPolicy, entry);
            case VALIDATE:
                return handleValidation(companyName, requester, cachingPolicy, entry);
            case DELETE:
                return handleDelete(requester, entry);
            default:
                throw new AssertionError(cacheAction);
        }
    }

    @NotNull
    private Response processCacheMiss(@Nullable String companyName, @NotNull Requester requester,
                                      @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException, IZoomException {

        CacheAction cacheAction = cachingPolicy.getCacheMissAction();
        // A miss may yield only CREATE or IGNORE.
        switch (cacheAction) {
            case CREATE:
                return handleCreate(companyName, requester, cachingPolicy, entry);
            case IGNORE:
                return getUnCachedResponse(requester);
            default:
                throw new AssertionError("Illegal cache action: " + cacheAction);
        }
    }

    /**
     * Handles deletion of the cached entry.
     *
     * @param requester the requester
     * @param entry     the disk cache access
     * @return The response containing the pixels and cache metadata
     * @throws CacheException for any disk cache exception
     */
    @NotNull
    private static Response handleDelete(@NotNull Requester requester, @NotNull CacheAccess entry)
            throws CacheException {

        CacheEntry payload = (CacheEntry) entry.getPayload();
        // The payload is read before clearing, so this response still carries the pixels of the
        // deleted entry.
        entry.clear();
        return new Response().setData(requester.createResponseData(payload.pixels)).
                setServerCacheUse(ServerCacheUseEnum.DELETED);
    }

    /**
     * Updates the cached entry with a new set of pixels and returns the response.
     * The caching timestamp is set to {@link CachingPolicy#getValidationTime()} time.
     *
     * @param requester     the requester
     * @param cachingPolicy the caching policyRequest
     * @param entry         the disk cache access
     * @return The response containing the pixels and cache metadata
     * @throws ImageAccessException if the image could not be accessed from the server
     * @throws CacheException       for any disk cache exception
     */
    @NotNull
    private Response handleUpdate(@NotNull Requester requester, @NotNull CachingPolicy cachingPolicy,
                                  @NotNull CacheAccess entry) throws ImageAccessException, CacheException, IZoomException {

        CacheEntry payload = createPayload(requester, cachingPolicy.getCacheSetting());
        entry.setPayload(payload);
        // The timestamp is the validation time, not the source's modification time, so the
        // refreshed entry's age starts now.
        entry.setLastModified(cachingPolicy.getValidationTime());
        return new Response().setData(requester.createResponseData(payload.pixels)).
                setServerCacheUse(ServerCacheUseEnum.UPDATED);
    }

    /**
     * Reuses the cached entry and returns the response. No validation is performed.
     * With the configured probability the entry is also pushed to the cache server.
     *
     * @param requester the requester
     * @param entry     the disk cache access
     * @return The response containing the pixels and cache metadata
     * @throws CacheException for any disk cache exception
     */
    @NotNull
    private Response handleReuse(@NotNull Requester requester, @NotNull CacheAccess entry, @Nullable String companyName,
                                 long timeStamp) throws CacheException {

        CacheEntry payload = (CacheEntry) entry.getPayload();
        Random random = new Random();
        // nextDouble() is in [0, 1), so a probability of 0 never pushes and 1 or more always
        // pushes. With 0.1, roughly one reuse in ten refreshes the cache server copy.
        if (random.nextDouble() < probabilityToPushCacheEntryToCacheServer) {
            byte[] data = getByteArrayFromCacheEntry(payload);
            if (data != null) {
                String client = new String("IsOrIr");
                // A null company name becomes a fixed placeholder so puts and gets use the same
                // key.
                String name = companyName != null ? companyName : "UnknownCompanyName";
                // The entry's original timestamp is pushed rather than the current time, so the
                // cache server copy ages the same as the local one.
                cacheServerAccess.put(client, name, requester.getCacheKey(), data, timeStamp);
            }
        }
        return new Response().setData(requester.createResponseData(payload.pixels)).
                setServerCacheUse(ServerCacheUseEnum.REUSED);
    }

    /**
     * Validate the content of the disk cache entry against the content
     * available to IS. If the content has been modified, try to find an
     * up-to-date version in a remote peer, then in the cache server. If not
     * found, create a new entry, push it to the cache server and update the
     * expiration date accordingly.
     *
     * @param requester     the requester
     * @param cachingPolicy the caching policyRequest
     * @param entry         the disk cache access
     * @return The response containing the pixels and cache metadata
     * @throws ImageAccessException if the image could not be accessed from the server
     * @throws CacheException       for any disk cache exception
     */
    @NotNull
    private Response handleValidation(@Nullable String companyName, @NotNull Requester requester,
                                      @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException, IZoomException {

        try {
            CacheEntry payload = (CacheEntry) entry.getPayload();
            // Validate against source director image
            if (!isModified(payload.versionKey, requester, cachingPolicy.getCacheSetting())) {
                // Resetting the timestamp to the validation time makes the next getCacheHitAction
                // measure age from this validation.
                entry.setLastModified(cachingPolicy.getValidationTime());
                return new Response().setData(requester.createResponseData(payload.pixels)).
                        setServerCacheUse(ServerCacheUseEnum.VALIDATED);
            }

            // Content has been modified in director; check if an updated version is in a remote peer
            Response remote = handleRemoteEntry(companyName, requester, cachingPolicy, entry);
            if (remote != null) {
                // Status mirrors what handleRemoteEntry did to the local entry: copied in when
                // local updates are on, cleared otherwise.
                if (cacheService.getUpdateLocalCache()) {
                    remote.setServerCacheUse(ServerCacheUseEnum.REMOTE_UPDATED);
                    return remote;
                }
                remote.setServerCacheUse(ServerCacheUseEnum.REMOTE_CACHE);
                return remote;
            }

            // Check whether an updated version is in the cache server
            Response serverResponse = handleServerEntry(companyName, requester, cachingPolicy, entry);
            if (serverResponse != null) {
                // Overrides the CACHE_SERVER_VALIDATED/CREATED status set by handleServerEntry,
                // because here the local entry was replaced rather than created.
                serverResponse.setServerCacheUse(ServerCacheUseEnum.CACHE_SERVER_UPDATED);
                return serverResponse;
            }

            // No updated version anywhere; create version
            CacheEntry newPayload = createPayload(requester, cachingPolicy.getCacheSetting());
            entry.setPayload(newPayload);
            entry.setLastModified(cachingPolicy.getValidationTime());

            // A newly rendered payload is pushed to the cache server with the same validation time
            // stored locally.
            byte[] data = getByteArrayFromCacheEntry(newPayload);
            if (data != null) {
                String client = new String("IsOrIr");
                String name = companyName != null ? companyName : "UnknownCompanyName";
                cacheServerAccess.put(client, name, requester.getCacheKey(), data, cachingPolicy.getValidationTime());
            }
            return new Response().setData(requester.createResponseData(newPayload.pixels)).
                    setServerCacheUse(ServerCacheUseEnum.UPDATED);
        } catch (IppConnectionException e) {
            // On this connection error code, fall back to the cached entry
            if (e.getCode() == 7) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
                return handleReuse(requester, entry, companyName, entry.getLastModified());
            }
            throw e;
        }
    }

    @NotNull
    private Response handleCreate(@Nullable String companyName, @NotNull Requester requester,
                                  @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException, IZoomException {

        // Check whether the content is in a remote peer
        Response remote = handleRemoteEntry(companyName, requester, cachingPolicy, entry);
        if (remote != null) {
            if (cacheService.getUpdateLocalCache()) {
                return remote.setServerCacheUse(ServerCacheUseEnum.REMOTE_CREATED);
            }
            return remote.setServerCacheUse(ServerCacheUseEnum.REMOTE_CACHE);
        }

        // Check whether the content is in the cache server
        Response serverResponse = handleServerEntry(companyName, requester, cachingPolicy, entry);
        if (serverResponse != null) {
            // Returned with the status handleServerEntry chose, which tells whether the server
            // copy was validated or reused as is.
            return serverResponse;
        }

        // Not found anywhere; create version
        CacheEntry payload = createPayload(requester, cachingPolicy.getCacheSetting());
        entry.setPayload(payload);
        entry.setLastModified(cachingPolicy.getValidationTime());

        // A fresh render on a miss is shared with the cache server so peers can pick it up.
        byte[] data = getByteArrayFromCacheEntry(payload);
        if (data != null) {
            String client = new String("IsOrIr");
            String name = companyName != null ? companyName : "UnknownCompanyName";
            cacheServerAccess.put(client, name, requester.getCacheKey(), data, cachingPolicy.getValidationTime());
        }
        return new Response().setData(requester.createResponseData(payload.pixels)).
                setServerCacheUse(ServerCacheUseEnum.CREATED);
    }

    /**
     * Create a cache entry payload based on the source content and the cache setting
     *
     * @param requester    the requester
     * @param cacheSetting the cache setting
     * @return a new cache payload
     * @throws ImageAccessException if the source content cannot be accessed
     */
    @NotNull
    private CacheEntry createPayload(@NotNull Requester requester, CacheEnum cacheSetting)
            throws ImageAccessException, IZoomException {

        CacheEntry payload = new CacheEntry();
        // Pixels and version key come from the same cache setting, so a later isModified call with
        // that setting compares like with like.
        payload.pixels = requester.getPixels(cacheSetting);
        payload.versionKey = requester.getVersionKey(cacheSetting);
        return payload;
    }

    /**
     * Try to retrieve the content from a remote peer. If found and still valid,
     * the local entry is either updated from it or cleared, depending on the
     * cache service setting. The local timestamp is set to
     * {@link CachingPolicy#getValidationTime()} time.
     *
     * @param requester     the requester
     * @param cachingPolicy the caching policyRequest
     * @param entry         the disk cache access
     * @return The response containing the pixels and cache metadata, or null if not usable
     * @throws ImageAccessException if the image could not be accessed from the server
     * @throws CacheException       for any disk cache exception
     */
    @Nullable
    private Response handleRemoteEntry(@Nullable String companyName, @NotNull Requester requester,
                                       @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException {

        // Peers are queried under the "response" cache name with the same key used locally.
        CacheServerEntry remoteEntry = cacheService.getRemote("response", requester.getCacheKey());
        if (!remoteEntry.isCacheHit()) {
            return null;
        }
        CacheEntry payload = (CacheEntry) remoteEntry.getPayload();
        // The remote copy is judged by its own timestamp under the same policy. Only REUSE, or
        // VALIDATE with an unchanged version key, accepts it. Any other action returns null so the
        // caller moves on to the next source.
        CacheAction cacheAction = cachingPolicy.getCacheHitAction(remoteEntry.getLastModified());
        switch (cacheAction) {
            case REUSE:
                break;
            case VALIDATE:
                if (isModified(payload.versionKey, requester, cachingPolicy.getCacheSetting())) {
                    return null;
                }
                break;
            default:
                return null;
        }
        // The local entry is either overwritten with the peer's payload or cleared, never left as
        // it was. Callers pick REMOTE_UPDATED/REMOTE_CREATED or REMOTE_CACHE from this same
        // setting.
        if (cacheService.getUpdateLocalCache()) {
            entry.setPayload(payload);
            entry.setLastModified(cachingPolicy.getValidationTime());
        } else {
            entry.clear();
        }
        return new Response().setPeerServer(remoteEntry.getPeerServer()).
                setData(requester.createResponseData(payload.pixels));
    }

    /**
     * Try to retrieve the content from the cache server, and if found and still
     * valid, cache the response locally. The local timestamp is set to
     * {@link CachingPolicy#getValidationTime()} time.
     *
     * @param requester     the requester
     * @param cachingPolicy the caching policyRequest
     * @param entry         the disk cache access
     * @return The response containing the pixels and cache metadata, or null if not usable
     * @throws ImageAccessException if the image could not be accessed from the server
     * @throws CacheException       for any disk cache exception
     */
    @Nullable
    private Response handleServerEntry(@Nullable String companyName, @NotNull Requester requester,
                                       @NotNull CachingPolicy cachingPolicy, @NotNull CacheAccess entry)
            throws ImageAccessException, CacheException {

        CacheEntry payload;
        String client = new String("IsOrIr");
        // The client tag and the null-company placeholder must match the values used by every put,
        // or server lookups miss.
        String name = companyName != null ? companyName : "UnknownCompanyName";
        CacheServerCacheEntry serverEntry = cacheServerAccess.get(client, name, requester.getCacheKey());
        // Null data means the cache server has no entry for this key.
        if (serverEntry.getData() == null) {
            return null;
        }

        try {
            payload = getServerAccessFromServerEntry(serverEntry, requester);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Bad cache entry retrieved from cache server for cache key " +
                    requester.getCacheKey(), ex);
            return null;
        }

        CacheAction cacheAction = cachingPolicy.getCacheHitAction(serverEntry.getLastModified());
        switch (cacheAction) {
            case REUSE:
                break;
            case VALIDATE:
                if (isModified(payload.versionKey, requester, cachingPolicy.getCacheSetting())) {
                    return null;
                }
                // A successful validation also refreshes the cache server's timestamp, so its copy
                // counts as fresh for later readers as well.
                cacheServerAccess.setLastModified(client, name, requester.getCacheKey(),
                        cachingPolicy.getValidationTime());
                break;
            default:
                return null;
        }

        entry.setPayload(payload);
        entry.setLastModified(cachingPolicy.getValidationTime());
        Response response = new Response();
        response.setData(requester.createResponseData(payload.pixels));
        response.setServerCacheUse((cacheAction == CacheAction.VALIDATE) ? ServerCacheUseEnum.CACHE_SERVER_VALIDATED :
                ServerCacheUseEnum.CACHE_SERVER_CREATED);
        return response;
    }

    private boolean isModified(byte[] cachedVersionKey, @NotNull Requester requester, CacheEnum cacheSetting)
            throws ImageAccessException {

        byte[] versionKey = requester.getVersionKey(cacheSetting);
        // Arrays.equals treats two nulls as equal, and a null on one side only as modified.
        return !Arrays.equals(versionKey, cachedVersionKey);
    }

    private static CacheEntry getServerAccessFromServerEntry(CacheServerCacheEntry cacheServerAccessEntry,
                                                             Requester requester) throws CacheException {
        byte[] buffer = cacheServerAccessEntry.getData();
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Reads the layout written by getByteArrayFromCacheEntry in the same order. A truncated
        // buffer or a negative length throws from ByteBuffer or the array allocation.
        // handleServerEntry catches any Exception here and treats the entry as unusable.
        int pixelsLength = byteBuffer.getInt();
        byte[] pixels = new byte[pixelsLength];
        byteBuffer.get(pixels);
        int versionKeyLength = byteBuffer.getInt();
        byte[] versionKey = new byte[versionKeyLength];
        byteBuffer.get(versionKey);

        CacheEntry cacheEntry = new CacheEntry();
        cacheEntry.versionKey = versionKey;
        cacheEntry.pixels = pixels;
        return cacheEntry;
    }

    private static byte[] getByteArrayFromCacheEntry(CacheEntry entry) {
        // Serialized layout shared with the cache server: a 4-byte pixel length, the pixels, a
        // 4-byte version-key length, then the version key. ByteBuffer writes the lengths
        // big-endian. For 10 pixel bytes and a 3-byte key, the array is 10 + 3 + 4 + 4 = 21 bytes.
        // getServerAccessFromServerEntry must read exactly this order.
        int arrayLength = entry.pixels.length + entry.versionKey.length + 4 + 4;
        byte[] data = new byte[arrayLength];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.putInt(entry.pixels.length);
        byteBuffer.put(entry.pixels);
        byteBuffer.putInt(entry.versionKey.length);
        byteBuffer.put(entry.versionKey);
        return data;
    }
}
