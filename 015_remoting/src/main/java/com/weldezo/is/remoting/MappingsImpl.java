/*
 * Indexes a list of mappings two ways: by type name for getSerializer, and by class for
 * getMapping, where the first mapping listed for each class wins.
 */
package com.weldezo.is.remoting;

import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;
import com.weldezo.is.util.serializers.Serializer;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingsImpl implements Mappings {

  @NotNull
  private final NullSafeMap<QName, Mapping<?>> byName = CollectionUtil.nullSafeMap();

  @NotNull
  private final Map<Class<?>, Mapping<?>> byClass = CollectionUtil.map();

  /**
   * Where several names map to one class, the first one is written for it; the unsupported types (Void) are never
   * written.
   */
  public MappingsImpl(@NotNull List<Mapping<?>> mappings) {
    for (Mapping<?> mapping : mappings) {
      byName.put(mapping.name, mapping);
      // Classes are keyed by what ClassUtil.objectEquivalentTo returns, and Void is skipped, so no
      // class lookup gives the mapping of a Void type.
      Class<?> key = ClassUtil.objectEquivalentTo(mapping.targetClass);
      if (key != Void.class && !byClass.containsKey(key)) {
        byClass.put(key, mapping);
      }
    }
  }

  /**
   * The caller chooses T, which is not checked against the mapping's class.
   */
  @Override
  @NotNull
  public <T> Serializer<T> getSerializer(@NotNull QName name) {
    //noinspection unchecked
    return ((Mapping<T>) byName.get(name)).serializer;
  }

  @Override
  @Nullable
  public Mapping<?> getMapping(@NotNull Class<?> targetClass) {
    return byClass.get(targetClass);
  }
}
