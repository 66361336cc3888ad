/*
 * Answers server-properties requests with a map of build and version details and, for debug
 * requests, live runtime details. The constructor fills a fixed map of static entries once. Each
 * getProperties call copies a filtered view of that map into a fresh map, so the stored entries
 * are not changed by any request. When the request's debug info asks for server properties, every
 * static entry is kept, and connection counts, whether catalog, cache and clustering backends are
 * configured, and the image server's own version data are added. Subclasses supply the request
 * context that getProperties marks before building the map.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.cache.clustering.impl.ClusterNetwork;
import com.weldezo.is.cache.server.access.CacheServerAccessBean;
import com.weldezo.is.mbeans.catalog.client.CatalogServerMBean;
import com.weldezo.is.mbeans.ps.ImageServerConnectionMBean;
import com.weldezo.is.provider.CacheSpec;
import com.weldezo.is.provider.DebugInfoEnum;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.sleng.ImageAccessException;
import com.weldezo.is.sleng.ImageServer;
import com.weldezo.is.util.Statistics;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler class for getting image server properties.
 * <p/>
 * Shows server and protocol version information.
 */
public abstract class ServerPropsHandler extends PropertiesHandler {
    private static final Logger LOGGER = Logger.getLogger(ServerPropsHandler.class.getName());
    private final ImageServerConnectionMBean isConnection;
    private final ImageServer server;
    private final CatalogServerMBean catalogServer;
    private final CacheServerAccessBean cacheServerAccess;
    private final ClusterNetwork cluster;

    /**
     * Holds the static entries built in the constructor; it is only read afterwards, and each
     * request copies from it.
     */
    private final Map<String, Object> localProps = new HashMap<String, Object>();

    public abstract RequestContext getRequestContext();

    public ServerPropsHandler(ImageServer server,
                              Statistics stats,
                              ImageServerConnectionMBean isConnection,
                              CatalogServerMBean catalogServer,
                              CacheServerAccessBean cacheServerAccess,
                              ClusterNetwork cluster) {
        this.server = server;
        this.isConnection = isConnection;
        this.catalogServer = catalogServer;
        this.cacheServerAccess = cacheServerAccess;
        this.cluster = cluster;

        localProps.put("copyright", "Copyright (c) 2001-2014 Example Corp. All rights reserved.");
        localProps.put("server.buildDate", stats.getBuildDate());
        localProps.put("server.buildNumber", stats.getBuildNumber());
        localProps.put("server.revision", stats.getRevision());
        localProps.put("server.version", stats.getVersion());
        localProps.put("protocol.version", "2.3");

        useClientCache(false);
    }

    /**
     * Removes sensitive information from the properties unless it is requested,
     * leaving only properties whose keys start with "#" and the copyright entry.
     *
     * @param props         properties Map
     * @param isInternalReq if true, the properties are returned unchanged
     */
    private Map<String, Object> stripOutSensitiveInfo(Map<String, Object> props, boolean isInternalReq) {
        if (isInternalReq) {
            return props;
        } else {
            Map<String, Object> secureProps = new HashMap<String, Object>();
            Iterator it = props.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();
                if (pairs.getKey().startsWith("#") || pairs.getKey().equals("copyright")) {
                    secureProps.put(pairs.getKey(), pairs.getValue());
                }
            }
            return secureProps;
        }
    }

    @Override
    protected Map<String, Object> getProperties(Request request) {
        // Only the SERVER_PROPS debug mode unlocks the full set; any other debug value gives the
        // reduced view.
        final boolean isDebugServerProps = request.getDebugInfo() == DebugInfoEnum.SERVER_PROPS;
        RequestContext context = getRequestContext();
        context.setIsInternalRequest(true);
        // Forces the CACHE modifier off in the request's global attributes before the result is
        // built.
        request.getGlobalAttributes().set(ModifierEnum.CACHE, CacheSpec.OFF);

        Map<String, Object> props = new HashMap<String, Object>();
        // Copies the static entries first, so the dynamic entries added below override any static
        // entry that has the same key.
        props.putAll(stripOutSensitiveInfo(localProps, isDebugServerProps));

        if (isDebugServerProps) {
            final long startupTime = ResponseStatistics.getStartupTime();
            props.put("server.startTime", new Date(startupTime).toString());

            props.put("server.activeImageServerRequests", isConnection.getActiveConnections());
            props.put("server.totalImageServerRequests", String.valueOf(isConnection.getLocalOverlap()));
            // Each "using" flag is "true" when the configured list of URLs, servers or hosts is
            // non-empty, and "false" when it is empty.
            props.put("server.usingCatalogServer", catalogServer.getServiceUrls().isEmpty() ? "false" : "true");
            props.put("server.usingCacheServer", cacheServerAccess.getServers().isEmpty() ? "false" : "true");
            props.put("server.usingCacheClustering", cluster.getHosts().isEmpty() ? "false" : "true");

            // Adds the image server fields last; if that lookup fails, a warning entry is added
            // instead and the map is still returned.
            getImageServerProperties(props);
        }

        return props;
    }

    private void getImageServerProperties(final Map<String, Object> props) {
        final Properties src;
        try {
            src = server.getServerProps();
            // String.valueOf turns a missing property into the text "null" rather than a null
            // value.
            props.put("imageServer.version", String.valueOf(src.getProperty("version")));
            props.put("imageServer.buildDate", String.valueOf(src.getProperty("buildDate")));
            props.put("imageServer.startTime", String.valueOf(src.getProperty("startTime")));
        } catch (ImageAccessException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            props.put("warning", "Image server is unavailable");
        }
    }
}
