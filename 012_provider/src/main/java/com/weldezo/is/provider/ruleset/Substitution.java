/*
 * Applies a rule's regular expression to a value: apply returns null for no match, otherwise the
 * value with the first or all occurrences replaced. The compiled pattern and its source text are
 * set together, either by the two-argument constructor or by setExpression. equals and hashCode
 * compare only the expression and substitution texts, not the Pattern objects.
 */
package com.weldezo.is.provider.ruleset;

import com.weldezo.is.util.ObjectUtil;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A rule's regular expression and its replacement text ($1 ... name the expression's groups).
 * Without an expression everything matches; without a substitution a match changes nothing.
 */
public class Substitution implements Serializable {
  /**
   * Kept beside expression so the regex is compiled only once; apply reads only this field,
   * expression serves equality and display.
   */
  @Nullable
  private Pattern pattern;
  @Nullable
  private String expression;
  @Nullable
  private String substitution;

  public Substitution() {
  }

  public Substitution(@Nullable String expression, @Nullable String substitution) {
    // Pattern.compile throws PatternSyntaxException for an invalid regular expression, so a bad
    // expression fails here rather than in apply.
    this.pattern = expression == null ? null : Pattern.compile(expression);
    this.expression = expression;
    this.substitution = substitution;
  }

  public void setExpression(@NotNull Pattern pattern, @NotNull String expression) {
    this.pattern = pattern;
    this.expression = expression;
  }

  public void setSubstitution(@NotNull String substitution) {
    this.substitution = substitution;
  }

  @Nullable
  public String getExpression() {
    return expression;
  }

  @Nullable
  public String getSubstitution() {
    return substitution;
  }

  /**
   * @return the value with the substitution applied, or null when the expression is not found in it
   */
  @Nullable
  public String apply(@NotNull String value, @NotNull ReplaceEnum replace) {
    if (pattern == null) {
      // With no expression every value counts as a match and comes back unchanged, never null.
      return value;
    }
    Matcher matcher = pattern.matcher(value);
    // find searches anywhere in the value rather than matching the whole of it, e.g. the pattern
    // "b" is found in "abc".
    if (!matcher.find()) {
      return null;
    }
    if (substitution == null) {
      // A match without a substitution returns the input itself, so the caller still sees a match.
      return value;
    }
    // replaceFirst and replaceAll reset the matcher first, so the earlier find does not skip text.
    // Example: expression "(a)", substitution "x$1", value "aa": FIRST gives "xaa" and ALL gives
    // "xaxa".
    return replace == ReplaceEnum.ALL ? matcher.replaceAll(substitution) : matcher.replaceFirst(substitution);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Substitution)) return false;
    Substitution that = (Substitution)obj;
    return ObjectUtil.nullSafeEquals(expression, that.expression) && ObjectUtil.nullSafeEquals(substitution, that.substitution);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects get equal hash codes.
    return 31 * (expression == null ? 0 : expression.hashCode()) + (substitution == null ? 0 : substitution.hashCode());
  }

  @Override
  public String toString() {
    // A missing part prints as "null", e.g. "null -> null" for the no-argument constructor.
    return expression + " -> " + substitution;
  }
}
