/*
 * Optional value in which emptiness is one shared instance. some() turns null into that instance,
 * so isEmpty is an identity check, and equality compares the wrapped values. Helpers convert to
 * and from scala.Option, and the XML adapter maps an option to its raw value or null.
 * Serialization writes a Builder whose readResolve calls some() again, so a deserialized empty
 * option is the shared instance and identity checks keep working.
 */
package com.weldezo.is.util.callbacks;

import com.weldezo.is.util.ConversionUtil;
import com.weldezo.is.util.ObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is fast&dirty implementation of the Scala-like Option class.
 * Doesn't make any pretence to be generic and/or general-purpose.
 */
@XmlJavaTypeAdapter(Option.Adapter.class)
public final class Option<T> implements Iterable<T>, Serializable {

  /**
   * Shared empty instance for all type arguments; no other Option may hold null, or isEmpty would
   * report it as defined.
   */
  private static final Option NULL = new Option(null);

  private static final long serialVersionUID = 4028038325537898552L;

  @Nullable
  public final T value;

  public static <T> Option<T> toJavaOption(@NotNull scala.Option<T> src) {
    return src.isDefined() ? some(src.get()) : Option.<T>none();
  }

  @NotNull
  public static<T> T getOrElse(@NotNull scala.Option<T> src, @NotNull T alternative) {
    return src.isDefined() ? src.get() : alternative;
  }

  @Nullable
  public static<T> T orNull(@NotNull scala.Option<T> src) {
    return src.isDefined() ? src.get() : null;
  }

  public static <T> Option<T> none() {
    return (NULL);
  }

  @NotNull
  public static<T> Option<T> some(@Nullable T value) {
    // Example: some("a") wraps "a", while some(null) returns the same object as none().
    return value != null ? new Option<T>(value) : (NULL);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Option)) {
      return false;
    }
    Option<T> option = (Option<T>) ConversionUtil.cast(obj);
    // Identical values, including two nulls, are equal; otherwise the value's own equals decides.
    if (value == option.value) {
      return true;
    }
    if (value != null) {
      return value.equals(option.value);
    }
    else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return value == null ? 0 : value.hashCode();
  }

  @NotNull
  public String toString() {
    return value != null ? "some[" + value + ']' : "none";
  }

  @NotNull
  public String toString(String defaultValue) {
    return value != null ? value.toString() : defaultValue;
  }

  @NotNull
  public scala.Option<T> toScalaOption() {
    return scala.Option.apply(value);
  }

  @NotNull
  public T get() {
    return ObjectUtil.notNull(value);
  }

  @NotNull
  public T getOrElse(@NotNull T alternative) {
    return value == null ? alternative : value;
  }

  @NotNull
  public Option<T> orElse(@NotNull Option<T> alternative) {
    return isEmpty() ? alternative : this;
  }

  @Nullable
  public T orNull() {
    return value;
  }

  /**
   * If called on <code>null</code>, this method will cause a <code>NullPointerException</code> to be thrown.
   * Note that <code>this.equals(null)</code> is well-defined and returns false.
   */
  public boolean isEmpty() {
    return this == (NULL);
  }

  public boolean isDefined() {
    return !isEmpty();
  }

  /**
   * Never completes: it throws after delegating, so the no-argument form cannot be used even
   * inside the class.
   */
  private Option() {
    this(null);
    //hides the super's constructor
    throw new UnsupportedOperationException();
  }

  private Option(T value) {
    super();
    this.value = value;
  }

  /**
   * Yields the value at most once: the iterator copies it and nulls its own copy after next, so an
   * empty option yields nothing.
   */
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      @Nullable
      private T value = Option.this.value;

      public boolean hasNext() {
        return value != null;
      }

      public T next() {
        T result = this.value;
        if (result == null) {
          throw new NoSuchElementException();
        }
        this.value = null;
        return result;
      }

      public void remove() {
        throw new UnsupportedOperationException("remove");
      }
    };
  }

  public static class Adapter<T> extends XmlAdapter<T, Option<T>> {

    /**
     * Empty options marshal as null, and null unmarshals to the shared empty instance.
     */
    @Nullable
    public T marshal(@NotNull Option<T> v) {
      return v.orNull();
    }

    @Nullable
    public Option<T> unmarshal(@Nullable T v) {
      return some(v);
    }
  }

  @SuppressWarnings({"unused", "ThrowableInstanceNeverThrown"})
  private Object writeReplace() {
    return new Builder<T>(value);
  }

  @SuppressWarnings("unused")
  private Object readResolve() {
    throw new UnsupportedOperationException();
  }

  private static final class Builder<T> implements Serializable {
    private static final long serialVersionUID = 2719714413022776114L;

    @Nullable
    T value;

    Builder(T value) {
      this.value = value;
    }

    @SuppressWarnings("unchecked")
    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(value);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
      value = (T) in.readObject();
    }

    /**
     * Routing through some() maps a null value back to the shared empty instance.
     */
    private Object readResolve() {
      return some(value);
    }
  }

}
