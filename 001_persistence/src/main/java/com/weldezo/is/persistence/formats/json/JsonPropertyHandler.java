/*
 * Binds one PropertyMapping to a JSON persister chosen by the property's type. Loading reads a
 * value from the tokenizer and passes it to the bean's setter, and storing hands the getter's
 * result to the persister. QName and Void get their own persisters, and every other type goes to
 * ValuePersister, which converts token text through a static valueOf(String).
 */
package com.weldezo.is.persistence.formats.json;

import com.weldezo.is.persistence.PropertyMapping;
import com.weldezo.is.util.ClassUtil;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes one property of B, with the persister of its type.
 */
final class JsonPropertyHandler<B, P> {

  @NotNull private final PropertyMapping<B, P> mapping;
  @NotNull private final JsonPersister<P> persister;

  @NotNull
  static <B, P> JsonPropertyHandler<B, P> jsonPropertyHandler(@NotNull PropertyMapping<B, P> mapping) {
    return new JsonPropertyHandler<B, P>(mapping);
  }

  @SuppressWarnings("unchecked")
  private JsonPropertyHandler(@NotNull PropertyMapping<B, P> mapping) {
    this.mapping = mapping;
    if (mapping.type == QName.class) {
      persister = (JsonPersister<P>) QNamePersister.qNamePersister();
    } else if (mapping.type == Void.class) {
      persister = (JsonPersister<P>) VoidPersister.voidPersister();
    } else {
      persister = new ValuePersister<P>(mapping.type);
    }
  }

  void load(@NotNull JsonTokenizer in, @NotNull B bean) throws IOException {
    mapping.set(bean, persister.load(in));
  }

  void store(@NotNull B bean, @NotNull Writer out) throws IOException {
    persister.store(mapping.get(bean), out);
  }

  /**
   * Strings, and the types with a static valueOf(String): primitives (by their wrappers) and
   * enums. Finite numbers and booleans are written bare, the others as strings.
   */
  private static final class ValuePersister<P> extends JsonPersister<P> {

    @Nullable private final Method valueOf;

    ValuePersister(@NotNull Class<P> type) {
      super(type);
      // For int, the wrapper's Integer.valueOf(String) is found, and for an enum its
      // valueOf(String). String needs no conversion, so valueOf stays null and the token text is
      // returned as it is.
      valueOf = type == String.class ? null : ClassUtil.getMethod(ClassUtil.objectEquivalentTo(type), "valueOf", String.class);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public P load(@NotNull JsonTokenizer in) throws IOException {
      switch (in.nextToken()) {
        case NULL:
          return null;
        case STRING:
        case NUMBER:
        case TRUE:
        case FALSE:
          // Any scalar token's text is accepted for a String property, so 42 or true load as the
          // strings "42" and "true".
          if (valueOf == null) {
            return (P) in.tokenValue();
          }
          try {
            return (P) valueOf.invoke(null, in.tokenValue());
          } catch (InvocationTargetException e) {
            // A parse failure inside valueOf, such as Integer.valueOf("x"), surfaces as an
            // IOException naming the type and the rejected text.
            throw new IOException("Invalid " + type.getSimpleName() + ": " + in.tokenValue(), e.getCause());
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(valueOf.toString(), e);
          }
        default:
          throw new IOException("Unexpected token: " + in.tokenValue());
      }
    }

    @Override
    public void store(@Nullable P value, @NotNull Writer out) throws IOException {
      if (value == null) {
        out.write("null");
      } else if ((value instanceof Number && isFinite((Number) value)) || value instanceof Boolean) {
        out.write(value.toString());
      } else {
        JsonGenerator.writeString(out, value.toString());
      }
    }

    private static boolean isFinite(@NotNull Number n) {
      // Only Double and Float can be non-finite; any other Number, BigDecimal included, counts as
      // finite.
      return !(n instanceof Double || n instanceof Float) || Double.isFinite(n.doubleValue());
    }
  }
}
