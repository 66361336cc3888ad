/*
 * An immutable pair of CacheEnum settings, one for the client and one for the server. Equality and
 * hashing use both, and the text form is "client,server" in lower case, e.g. "on,off" for client
 * ON and server OFF. ON and OFF are shared constants that set both sides alike.
 */
package com.weldezo.is.provider;

import com.weldezo.is.sleng.CacheEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * The cache= value: whether the client and the server cache the response.
 */
public class CacheSpec implements Serializable {
  public static final CacheSpec ON = cacheSpec(CacheEnum.ON, CacheEnum.ON);
  public static final CacheSpec OFF = cacheSpec(CacheEnum.OFF, CacheEnum.OFF);

  @NotNull
  private final CacheEnum client;
  @NotNull
  private final CacheEnum server;

  @NotNull
  public static CacheSpec cacheSpec(@NotNull CacheEnum client, @NotNull CacheEnum server) {
    return new CacheSpec(client, server);
  }

  private CacheSpec(@NotNull CacheEnum client, @NotNull CacheEnum server) {
    this.client = client;
    this.server = server;
  }

  @NotNull
  public CacheEnum getClient() {
    return client;
  }

  @NotNull
  public CacheEnum getServer() {
    return server;
  }

  @Override
  public boolean equals(Object o) {
    // Enum constants compare by identity, and instanceof gives false for null or another type.
    return o instanceof CacheSpec && ((CacheSpec) o).client == client && ((CacheSpec) o).server == server;
  }

  @Override
  public int hashCode() {
    return 31 * client.hashCode() + server.hashCode();
  }

  @Override
  public String toString() {
    return client.name().toLowerCase() + "," + server.name().toLowerCase();
  }
}
