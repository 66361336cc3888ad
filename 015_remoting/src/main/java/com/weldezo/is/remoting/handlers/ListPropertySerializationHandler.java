/*
 * Stores a List-valued bean property by turning it into an array for an array serializer, and
 * turns the loaded array back into a list for the setter. The array's component class comes from
 * the getter's declared generic type, worked out once in the constructor, so the array given to
 * the serializer has that runtime type.
 */
package com.weldezo.is.remoting.handlers;

import com.weldezo.is.remoting.util.Getter;
import com.weldezo.is.remoting.util.Setter;
import com.weldezo.is.util.ClassUtil;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A List property written as the array of its items; the array's component is the list's type argument.
 */
public class ListPropertySerializationHandler<T, A> implements SerializationHandler<T> {

  @NotNull
  private final Getter<T, List<A>> getter;
  @NotNull
  private final Setter<T, List<A>> setter;
  @NotNull
  private final Serializer<A[]> serializer;
  @NotNull
  private final Class<A> componentClass;

  @NotNull
  public static <T, A> SerializationHandler<T> listPropertySerializationHandler(@NotNull Getter<T, List<A>> getter,
                                                                                @NotNull Setter<T, List<A>> setter,
                                                                                @NotNull Serializer<A[]> serializer) {
    return new ListPropertySerializationHandler<T, A>(getter, setter, serializer);
  }

  private ListPropertySerializationHandler(@NotNull Getter<T, List<A>> getter, @NotNull Setter<T, List<A>> setter,
                                           @NotNull Serializer<A[]> serializer) {
    this.getter = getter;
    this.setter = setter;
    this.serializer = serializer;
    // The getter's type must be a ParameterizedType or this cast fails; argument 0 is the item
    // type. A plain class such as String for List<String> is used as it is, while a wildcard, type
    // variable or nested generic such as List<Set<X>> falls back to Object.
    Type item = ((ParameterizedType) getter.type()).getActualTypeArguments()[0];
    //noinspection unchecked
    componentClass = (Class<A>) (item instanceof Class ? item : Object.class);
  }

  public void load(@NotNull T bean, @NotNull DataInput in) throws IOException {
    // Read as Object and walked with java.lang.reflect.Array, so items are taken the same way
    // whatever the array's runtime component type.
    Object array = serializer.load(in);
    List<A> list = CollectionUtil.list(Array.getLength(array));
    for (int i = 0; i < Array.getLength(array); i++) {
      //noinspection unchecked
      list.add((A) Array.get(array, i));
    }
    setter.set(bean, list);
  }

  public void store(@NotNull T bean, @NotNull DataOutput out) throws IOException {
    List<A> list = getter.get(bean);
    // toArray fills the array made here, sized list.size() with componentClass items: a
    // List<Integer> of 1 and 2 goes out as an Integer array of 1 and 2.
    serializer.store(list.toArray(ClassUtil.newArray(componentClass, list.size())), out);
  }
}
