package com.weldezo.is.persistence;

import com.weldezo.is.util.collections.CollectionUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

/**
 * The types that the formats write themselves, under the standard (XML Schema) names: primitives,
 * String, QName, big numbers, dates, and collections and maps of other types. They get no name of
 * their own.
 */
public final class StandardNames {

  @NotNull
  private static final Set<Class<?>> EMBEDDED = CollectionUtil.<Class<?>>setOf(
      String.class, QName.class, BigDecimal.class, BigInteger.class, Date.class);

  public static boolean hasEmbeddedSupport(@NotNull Class<?> type) {
    return type.isPrimitive() || EMBEDDED.contains(type)
        || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
  }

  private StandardNames() {
  }
}
