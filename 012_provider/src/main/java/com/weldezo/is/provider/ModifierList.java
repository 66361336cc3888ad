package com.weldezo.is.provider;

import com.weldezo.is.util.Converter;
import com.weldezo.is.util.NullablePair;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ModifierParsingException;
import com.weldezo.is.util.text.ParsingException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.weldezo.is.util.NullablePair.nullablePair;

/**
 * Modifiers in query order, with the "$name=value" substitution pairs of the query (names kept
 * upper-case). A macro is an entry under the converter's macro key whose value is the macro name.
 */
public class ModifierList<K extends Enum<K>> {
  /**
   * Macros may use macros, down to this depth; deeper nesting is taken for a loop.
   */
  private static final int MAX_MACRO_DEPTH = 16;

  @NotNull
  private final ModifierListConverter<K> converter;
  @NotNull
  private final List<NullablePair<K, ?>> modifiers = CollectionUtil.list();
  @NotNull
  private final Map<String, String> substPairs = CollectionUtil.map();

  public ModifierList(@NotNull ModifierListConverter<K> converter) {
    this.converter = converter;
  }

  public void append(@NotNull K key, @Nullable Object value) {
    modifiers.add(nullablePair(key, value));
  }

  /**
   * Appends the other list's modifiers; its substitution pairs replace those of the same name.
   */
  public void append(@NotNull ModifierList<K> other) {
    modifiers.addAll(other.modifiers);
    substPairs.putAll(other.substPairs);
  }

  public int size() {
    return modifiers.size();
  }

  @NotNull
  public NullablePair<K, ?> get(int index) {
    return modifiers.get(index);
  }

  @NotNull
  public Iterable<NullablePair<K, ?>> getModifiers() {
    return Collections.unmodifiableList(modifiers);
  }

  @Nullable
  public Object findFirst(@NotNull K key) {
    for (NullablePair<K, ?> modifier : modifiers) {
      if (modifier.getKey() == key) {
        return modifier.getValue();
      }
    }
    return null;
  }

  @Nullable
  public Object findLast(@NotNull K key) {
    Object result = null;
    for (NullablePair<K, ?> modifier : modifiers) {
      if (modifier.getKey() == key) {
        result = modifier.getValue();
      }
    }
    return result;
  }

  @Nullable
  public String getSubst(@NotNull String name) {
    return substPairs.get(name.toUpperCase());
  }

  public void setSubstPair(@NotNull String name, @NotNull String value) {
    substPairs.put(name.toUpperCase(), value);
  }

  @NotNull
  public Map<String, String> getSubstPairs() {
    return Collections.unmodifiableMap(substPairs);
  }

  /**
   * Replaces each macro with the modifiers of its macro list (looked up by upper-case name), the
   * macros within those too; an unknown macro fails with code 3. A macro's substitution pairs are
   * added where this list has none of the same name.
   */
  @NotNull
  public ModifierList<K> getResolved(@NotNull Map<String, ModifierList<K>> macros) throws ParsingException {
    final ModifierList<K> result = new ModifierList<K>(converter);
    result.substPairs.putAll(substPairs);
    resolveInto(result, macros, 0);
    return result;
  }

  /**
   * Replaces the macros found in the given table with their modifiers, one level deep; the others
   * stay.
   */
  @NotNull
  public ModifierList<K> expandMacros(@NotNull Map<String, ModifierList<K>> macros) {
    final ModifierList<K> result = new ModifierList<K>(converter);
    result.substPairs.putAll(substPairs);
    for (NullablePair<K, ?> modifier : modifiers) {
      final ModifierList<K> macro = modifier.getKey() == converter.getMacroKey() && modifier.getValue() != null
          ? macros.get(modifier.getValue().toString().toUpperCase()) : null;
      if (macro != null) {
        result.modifiers.addAll(macro.modifiers);
        result.addMissingSubstPairs(macro);
      } else {
        result.modifiers.add(modifier);
      }
    }
    return result;
  }

  /**
   * Converts the values that hold "$name$" variables, now that the substitution pairs are known.
   */
  @NotNull
  public ModifierList<K> resolveSubstPairs() throws ParsingException {
    final ModifierList<K> result = new ModifierList<K>(converter);
    result.substPairs.putAll(substPairs);
    for (NullablePair<K, ?> modifier : modifiers) {
      final K key = modifier.getKey();
      final Object value = modifier.getValue();
      if (value instanceof SubstPattern) {
        final Converter<String, ?> modifierConverter = converter.getModifierConverter(key);
        assert modifierConverter != null : key;
        try {
          result.append(key, ((SubstPattern) value).resolve(substPairs, modifierConverter));
        } catch (ParsingException e) {
          throw new ModifierParsingException(key.name(), value.toString(), e);
        }
      } else {
        result.modifiers.add(modifier);
      }
    }
    return result;
  }

  private void resolveInto(@NotNull ModifierList<K> result, @NotNull Map<String, ModifierList<K>> macros, int depth)
      throws ParsingException {
    if (depth > MAX_MACRO_DEPTH) {
      throw new ParsingException(6, "Macros nested deeper than " + MAX_MACRO_DEPTH, null);
    }
    for (NullablePair<K, ?> modifier : modifiers) {
      if (modifier.getKey() == converter.getMacroKey() && modifier.getValue() != null) {
        final String name = modifier.getValue().toString();
        final ModifierList<K> macro = macros.get(name.toUpperCase());
        if (macro == null) {
          throw new ParsingException(3, "Unknown macro: " + name, null);
        }
        result.addMissingSubstPairs(macro);
        macro.resolveInto(result, macros, depth + 1);
      } else {
        result.modifiers.add(modifier);
      }
    }
  }

  private void addMissingSubstPairs(@NotNull ModifierList<K> other) {
    for (Map.Entry<String, String> pair : other.substPairs.entrySet()) {
      if (!substPairs.containsKey(pair.getKey())) {
        substPairs.put(pair.getKey(), pair.getValue());
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final ModifierList<?> that = (ModifierList<?>) o;
    return modifiers.equals(that.modifiers) && substPairs.equals(that.substPairs);
  }

  @Override
  public int hashCode() {
    return 31 * modifiers.hashCode() + substPairs.hashCode();
  }

  /**
   * The query text of the list, as the converter writes it.
   */
  @Override
  public String toString() {
    return converter.revert(this);
  }
}
