package com.weldezo.is.catalog.service.publish;

import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What became of one published item: written, ignored (the database holds a version at least as
 * new) or failed, with the error's message.
 */
@XmlType(name = "publishResult")
public class PublishResult {

  public enum Status { SUCCEEDED, IGNORED, FAILED }

  @NotNull
  public Status status = Status.SUCCEEDED;

  @Nullable
  public String error;

  @NotNull
  public static PublishResult publishSucceeded() {
    return publishResult(Status.SUCCEEDED, null);
  }

  @NotNull
  public static PublishResult publishIgnored() {
    return publishResult(Status.IGNORED, null);
  }

  @NotNull
  public static PublishResult publishFailed(@NotNull Throwable error) {
    return publishResult(Status.FAILED, String.valueOf(error));
  }

  @NotNull
  private static PublishResult publishResult(@NotNull Status status, @Nullable String error) {
    final PublishResult result = new PublishResult();
    result.status = status;
    result.error = error;
    return result;
  }

  @Override
  public String toString() {
    return error == null ? status.toString() : status + ": " + error;
  }
}
