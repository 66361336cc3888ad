package com.weldezo.is.util.error;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checked base of the application's errors: a numeric code, whose title each subclass gives,
 * a detail message and named properties that describe the failing values.
 */
public abstract class ApplicationException extends Exception {

  private final int code;

  @NotNull
  private final Map<String, String> properties = new LinkedHashMap<String, String>();

  protected ApplicationException(int code, @Nullable String msg, @Nullable Throwable cause) {
    super(msg, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * The title of this exception's code.
   */
  protected abstract String getMessage(int code);

  @NotNull
  public String getTitle() {
    return getMessage(code);
  }

  public void setProperty(@NotNull String name, @Nullable String value) {
    properties.put(name, value);
  }

  @Nullable
  public String getProperty(@NotNull String name) {
    return properties.get(name);
  }

  @NotNull
  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * The title, the detail message and the properties.
   */
  @Override
  public String getMessage() {
    final StringBuilder result = new StringBuilder(getTitle());
    final String detail = super.getMessage();
    if (detail != null) {
      result.append(": ").append(detail);
    }
    if (!properties.isEmpty()) {
      result.append(' ').append(properties);
    }
    return result.toString();
  }
}
