/*
 * XML-bound record of one ICC profile of a catalog: root id, profile name, file path and optional
 * last-modified time. The factories build it from plain values, from an IccProfile, or as a copy.
 * iccProfile() turns it back into the schema type. Two shared Function getters expose the root id
 * and the name for callers that key profiles.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.sleng.IccProfile;
import com.weldezo.is.util.AbstractPath;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.callbacks.Function;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlType(name = "iccProfile")
public class PublishedProfile {
  @XmlAttribute
  @NotNull
  public String rootId;
  @XmlAttribute
  @NotNull
  public String name;
  /**
   * Optional on the object, but iccProfile() requires it to be non-null.
   */
  @Nullable
  public String path;
  @Nullable
  public Long lastModified;

  /**
   * A stateless getter shared by every caller through publishedProfileRootId.
   */
  private static final Function<String, PublishedProfile> ROOT_ID_GETTER =
          new Function<String, PublishedProfile>() {
    @Override
    public
    @NotNull
    String call(@NotNull PublishedProfile param) {
      return param.rootId;
    }
  };

  @NotNull
  public static Function<String, PublishedProfile> publishedProfileRootId() {
    return ROOT_ID_GETTER;
  }

  private static final Function<String, PublishedProfile> NAME_GETTER =
          new Function<String, PublishedProfile>() {
    @Override
    public
    @NotNull
    String call(@NotNull PublishedProfile param) {
      return param.name;
    }
  };

  @NotNull
  public static Function<String, PublishedProfile> publishedProfileName() {
    return NAME_GETTER;
  }

  @Override
  public String toString() {
    return "PublishedProfile{" +
            "rootId='" + rootId + '\'' +
            ", name='" + name + '\'' +
            ", path='" + path + '\'' +
            ", lastModified=" + lastModified +
            '}';
  }

  @NotNull
  public static PublishedProfile publishedProfile(@NotNull String rootId,
                                                  @NotNull String name,
                                                  @NotNull String path,
                                                  @Nullable Long lastModified) {
    final PublishedProfile result = new PublishedProfile();
    result.rootId = rootId;
    result.name = name;
    result.path = path;
    result.lastModified = lastModified;
    return result;
  }

  @NotNull
  public static PublishedProfile publishedProfile(@NotNull PublishedProfile src) {
    final PublishedProfile result = new PublishedProfile();
    result.rootId = src.rootId;
    result.name = src.name;
    result.path = src.path;
    result.lastModified = src.lastModified;
    return result;
  }

  @NotNull
  public static PublishedProfile publishedProfile(@NotNull String rootId,
                                                  @NotNull String name,
                                                  @NotNull String path) {
    // Leaves lastModified null, meaning the timestamp is unknown.
    return publishedProfile(rootId, name, path, null);
  }

  @NotNull
  public static PublishedProfile publishedProfile(@NotNull String rootId,
                                                  @NotNull String name,
                                                  @NotNull IccProfile iccProfile) {
    // An empty lastModified option on the IccProfile becomes a null field through orNull.
    return publishedProfile(rootId, name, iccProfile.path(), iccProfile.lastModified.orNull());
  }

  @NotNull
  public IccProfile iccProfile() throws ParsingException {
    return IccProfile.iccProfile(new AbstractPath(ObjectUtil.notNull(path)), Option.some(lastModified));
  }

  @Override
  public boolean equals(Object o) {
    // name and rootId are compared without null checks, so both must be set. hashCode uses the
    // same four fields.
    if (this == o) return true;
    if (!(o instanceof PublishedProfile)) return false;

    final PublishedProfile that = (PublishedProfile) o;

    if (lastModified != null ? !lastModified.equals(that.lastModified) : that.lastModified != null) return false;
    if (!name.equals(that.name)) return false;
    if (path != null ? !path.equals(that.path) : that.path != null) return false;
    if (!rootId.equals(that.rootId)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = rootId.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + (path != null ? path.hashCode() : 0);
    result = 31 * result + (lastModified != null ? lastModified.hashCode() : 0);
    return result;
  }
}
