/*
 * Holds one zoom target as an immutable value and moves it between three forms. These are a binary
 * stream through the serializer, XML through the adapter and the mutable Builder, and a flat
 * string map for one locale. The Builder's defaults (frame -1, default rect, empty texts) give a
 * target that isEmpty reports as empty. The serializer writes frame, rect, label and userData in
 * that order, and load reads them back in the same order.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocaleMap;
import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.util.Factory;
import com.weldezo.is.util.RectInt;
import com.weldezo.is.util.serializers.Serializer;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * One zoom target of a record: a frame (negative when unset), a rectangle, a label and user data.
 */
@XmlJavaTypeAdapter(type = ZoomTarget.Builder.class, value = ZoomTarget.Adapter.class)
public class ZoomTarget implements Serializable {
  public final int frame;
  @NotNull
  public final RectInt rect;
  @NotNull
  public final LocalizedText label;
  @NotNull
  public final LocalizedText userData;

  @NotNull
  public static Serializer<ZoomTarget> serializer() {
    return SERIALIZER;
  }

  public ZoomTarget(int frame, @NotNull RectInt rect, @NotNull LocalizedText label, @NotNull LocalizedText userData) {
    this.frame = frame;
    this.rect = rect;
    this.label = label;
    this.userData = userData;
  }

  public boolean isEmpty() {
    // Any negative frame counts as unset, not only -1; the rect must equal the default
    // RectInt.rectInt().
    return frame < 0 && rect.equals(RectInt.rectInt()) && label.isEmpty() && userData.isEmpty();
  }

  /**
   * The target's properties under the given prefix ("frame", "rect", "label", "userdata"), localized;
   * an unset frame and empty texts are left out.
   */
  @NotNull
  public Map<String, String> buildMap(@NotNull LocaleMap localeMap, @NotNull String locale, @NotNull String prefix) {
    final Map<String, String> map = new HashMap<String, String>();
    // A negative frame is omitted; e.g. prefix "t0." and frame 3 give "t0.frame" -> "3".
    if (frame >= 0) {
      map.put(prefix + "frame", String.valueOf(frame));
    }
    // The rect is always written, even when it is the default, in its toString form.
    map.put(prefix + "rect", rect.toString());
    // Texts are resolved for the locale through the locale map, and an empty result leaves its key
    // out.
    final String labelText = label.get(localeMap, locale);
    if (!labelText.isEmpty()) {
      map.put(prefix + "label", labelText);
    }
    final String userDataText = userData.get(localeMap, locale);
    if (!userDataText.isEmpty()) {
      map.put(prefix + "userdata", userDataText);
    }
    return map;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ZoomTarget that = (ZoomTarget) o;
    return frame == that.frame && rect.equals(that.rect) && label.equals(that.label) && userData.equals(that.userData);
  }

  @Override
  public int hashCode() {
    // Mixes the same four fields that equals compares, so equal targets hash equal.
    int result = frame;
    result = 31 * result + rect.hashCode();
    result = 31 * result + label.hashCode();
    return 31 * result + userData.hashCode();
  }

  @Override
  public String toString() {
    return "ZoomTarget{frame=" + frame + ", rect=" + rect + ", label=" + label + ", userData=" + userData + '}';
  }

  @XmlType(name = "zoomTarget")
  public static class Builder implements Factory<ZoomTarget> {
    /**
     * Public fields that XML binding fills; any field the XML leaves out keeps its default here.
     */
    public int frame = -1;
    @NotNull
    public RectInt rect = RectInt.rectInt();
    @NotNull
    public LocalizedText label = LocalizedText.localizedText();
    @NotNull
    public LocalizedText userData = LocalizedText.localizedText();

    @NotNull
    @Override
    public ZoomTarget getProduct() {
      return new ZoomTarget(frame, rect, label, userData);
    }
  }

  private static final Serializer<ZoomTarget> SERIALIZER = new Serializer<ZoomTarget>() {
    @Override
    public ZoomTarget load(@NotNull DataInput in) throws IOException {
      // Reads fields in exactly the order store writes them; the two methods must change together.
      final int frame = in.readInt();
      final RectInt rect = RectInt.serializer().load(in);
      final LocalizedText label = LocalizedText.localizedTextSerializer().load(in);
      return new ZoomTarget(frame, rect, label, LocalizedText.localizedTextSerializer().load(in));
    }

    @Override
    public void store(@NotNull ZoomTarget value, @NotNull DataOutput out) throws IOException {
      out.writeInt(value.frame);
      RectInt.serializer().store(value.rect, out);
      LocalizedText.localizedTextSerializer().store(value.label, out);
      LocalizedText.localizedTextSerializer().store(value.userData, out);
    }

    @Override
    public int dataLength() throws UnsupportedOperationException {
      // The stored length depends on the rect and the texts, so no fixed size exists.
      throw new UnsupportedOperationException("dataLength of ZoomTarget cannot be predicted");
    }
  };

  public static class Adapter extends NullSafeXmlAdapter<Builder, ZoomTarget> {
    public Adapter() {
      super(Builder.class, ZoomTarget.class);
    }

    @Override
    @NotNull
    protected Builder doMarshal(@NotNull ZoomTarget v) {
      // Copies the field references into a new Builder for marshalling.
      final Builder result = new Builder();
      result.frame = v.frame;
      result.rect = v.rect;
      result.label = v.label;
      result.userData = v.userData;
      return result;
    }

    @Override
    @NotNull
    protected ZoomTarget doUnmarshal(@NotNull Builder v) {
      return v.getProduct();
    }
  }
}
