/*
 * Reads and writes one JSON object per value by way of a builder type B. On store, the converter
 * turns a T into a B; on load, a filled B is reverted back to T. Each property mapping becomes a
 * JSON property handler keyed by its qualified name, built once in the constructor and shared
 * read-only by load and store. Property names are read and written by the shared qualified-name
 * persister, and JSON null maps to a null T in both directions.
 */
package com.weldezo.is.persistence.formats.json;

import com.weldezo.is.persistence.InstanceFactory;
import com.weldezo.is.persistence.PropertyMapping;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.collections.NullSafeMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectPersister<T, B> extends JsonPersister<T> {

  @NotNull private static final JsonPersister<QName> Q_NAME_PERSISTER = QNamePersister.qNamePersister();

  @NotNull private final Converter<T, B> converter;
  @NotNull private final InstanceFactory<B> instanceFactory;
  @NotNull private final NullSafeMap<QName, JsonPropertyHandler<B, ?>> handlers;

  @NotNull
  public static <T, B> ObjectPersister<T, B> objectPersister(@NotNull Converter<T, B> converter,
                                                             @NotNull InstanceFactory<B> instanceFactory,
                                                             @NotNull List<PropertyMapping<B, ?>> mappings) {
    return new ObjectPersister<>(converter, instanceFactory, mappings);
  }

  private ObjectPersister(@NotNull Converter<T, B> converter,
                          @NotNull InstanceFactory<B> instanceFactory,
                          @NotNull List<PropertyMapping<B, ?>> mappings) {
    super(converter.fromClass());
    this.converter = converter;
    this.instanceFactory = instanceFactory;

    Map<QName, JsonPropertyHandler<B, ?>> handlers = CollectionUtil.map();
    for (PropertyMapping<B, ?> mapping : mappings) {
      // Mappings that share a name collapse to one handler, and the later mapping replaces the
      // earlier one.
      handlers.put(mapping.name, JsonPropertyHandler.jsonPropertyHandler(mapping));
    }
    this.handlers = CollectionUtil.nullSafe(CollectionUtil.immutable(handlers));
  }

  @Override
  @Nullable
  public T load(@NotNull JsonTokenizer in) throws IOException {
    JsonTokenizer.Token token = in.nextToken();
    switch (token) {
      case NULL:
        return null;
      case OPEN_OBJECT:
        // A new builder is obtained for each JSON object and filled in place by the property
        // handlers before it is reverted.
        B result = instanceFactory.getProduct();
        // An empty object closes at once. Otherwise the first property is read before any separator
        // check, and reading continues for as long as a comma follows.
        if (in.nextToken() != JsonTokenizer.Token.CLOSE_OBJECT) {
          in.pushBack();
          do {
            loadProperty(in, result);
          } while (in.nextToken() == JsonTokenizer.Token.COMMA);
        }
        // After the loop, the current token is the first one that was not a comma; in the empty
        // case it is the close brace read above. For example, with {"a":1 "b":2} the loop stops on
        // the string "b" and this check throws.
        if (in.tokenType() != JsonTokenizer.Token.CLOSE_OBJECT) {
          throw new IOException("Unexpected token: " + in.tokenValue());
        }
        return converter.revert(result);
      default:
        throw new IOException("Unexpected token: " + token);
    }
  }

  private <P> void loadProperty(@NotNull JsonTokenizer tokenizer, @NotNull B result) throws IOException {
    // A property is read as name, colon, value: the name goes through the qualified-name
    // persister, the colon is consumed, and then the handler for that name reads the value into
    // the builder.
    QName qName = Q_NAME_PERSISTER.load(tokenizer);
    tokenizer.nextToken(JsonTokenizer.Token.COLON);
    JsonPropertyHandler<B, P> handler = getHandler(qName);
    handler.load(tokenizer, result);
  }

  private <P> JsonPropertyHandler<B, P> getHandler(QName name) {
    @SuppressWarnings("unchecked") JsonPropertyHandler<B, P> handle = (JsonPropertyHandler<B, P>)handlers.get(name);
    return handle;
  }

  @Override
  public void store(@Nullable T value, @NotNull Writer out) throws IOException {
    if (value == null) {
      // This literal is what load maps back to a null result.
      out.write("null");
    }
    else
    {
      B proxy = converter.convert(value);
      JsonGenerator.openObject(out);
      // Properties are written in the handler map's iteration order, with a comma only between
      // entries, so a persister with no mappings writes {}.
      Iterator<Map.Entry<QName,JsonPropertyHandler<B, ?>>> iter = handlers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<QName, JsonPropertyHandler<B, ?>> entry = iter.next();
        QName name = entry.getKey();
        Q_NAME_PERSISTER.store(name, out);
        JsonGenerator.writeColon(out);
        JsonPropertyHandler<B, ?> handler = entry.getValue();
        assert handler != null;
        handler.store(proxy, out);
        if (iter.hasNext()) {
          JsonGenerator.writeComma(out);
        }
      }
      JsonGenerator.closeObject(out);
    }
  }

}
