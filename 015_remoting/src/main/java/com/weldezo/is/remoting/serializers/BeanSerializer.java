/*
 * Writes a bean as its properties one after another by running each SerializationHandler in list
 * order, and reads one back by making a new instance and running the handlers in that same order.
 * No names or markers are written, so only a serializer with the same handlers in the same order
 * can read the bytes back.
 */
package com.weldezo.is.remoting.serializers;

import com.weldezo.is.remoting.handlers.SerializationHandler;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A bean as its properties in the handlers' order; it is read into a new instance made by the no-argument
 * constructor.
 */
public class BeanSerializer<T> implements Serializer<T> {

  @NotNull
  private final Class<T> beanClass;

  @NotNull
  private final List<SerializationHandler<T>> handlers;

  @NotNull
  public static <T> Serializer<T> beanSerializer(@NotNull Class<T> beanClass,
                                                 @NotNull List<SerializationHandler<T>> handlers) {
    return new BeanSerializer<T>(beanClass, handlers);
  }

  private BeanSerializer(@NotNull Class<T> beanClass, @NotNull List<SerializationHandler<T>> handlers) {
    this.beanClass = beanClass;
    this.handlers = CollectionUtil.list(handlers);
  }

  @NotNull
  public T load(@NotNull DataInput in) throws IOException {
    // With an empty handler list, load returns the instance as constructed; if a handler throws,
    // the partly filled bean is not returned.
    T bean = ClassUtil.newInstance(beanClass);
    for (SerializationHandler<T> handler : handlers) {
      handler.load(bean, in);
    }
    return bean;
  }

  public void store(@NotNull T value, @NotNull DataOutput out) throws IOException {
    for (SerializationHandler<T> handler : handlers) {
      handler.store(value, out);
    }
  }

  public int dataLength() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("the length of a serialized bean varies");
  }
}
