/*
 * XML-bound flat form of one font of a catalog, holding the root id, the FontId fields and the
 * FontSpec paths and timestamp. publishedFont(rootId, fontId, fontSpec) flattens the schema types
 * into this form, and fontId() and fontSpec() rebuild them. A copy factory and two shared Function
 * getters, for root id and font id, serve callers that group or look up fonts. equals and hashCode
 * cover all nine fields.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.service.schema.FontSpec;
import com.weldezo.is.sleng.FontId;
import com.weldezo.is.util.ObjectUtil;
import com.weldezo.is.util.callbacks.Function;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Some;

@XmlType(name = "font")
public class PublishedFont {

  @XmlAttribute(required = true)
  @NotNull
  public String rootId;

  @XmlAttribute(required = true)
  @NotNull
  public String name;

  /**
   * An optional boolean attribute, so when it is absent from the XML the field stays false.
   */
  @XmlAttribute(required = false)
  public boolean bold;
  
  @XmlAttribute(required = false)
  public boolean italic;

  @XmlAttribute(required = false)
  public boolean postscript;

  /**
   * fontSpec() requires this path to be non-null. The metrics and kerning paths and the timestamp
   * may stay null.
   */
  @Nullable
  public String fontPath;

  @Nullable
  public String metricsPath;

  @Nullable
  public String kerningPath;

  @Nullable
  public Long lastModified;

  @NotNull
  public static PublishedFont publishedFont(PublishedFont src) {
    final PublishedFont result = new PublishedFont();
    result.rootId = src.rootId;
    result.name = src.name;
    result.postscript = src.postscript;
    result.bold = src.bold;
    result.italic = src.italic;
    result.fontPath = src.fontPath;
    result.metricsPath = src.metricsPath;
    result.kerningPath = src.kerningPath;
    result.lastModified = src.lastModified;
    return result;
  }

  @NotNull
  public static PublishedFont publishedFont(@NotNull String rootId,
                                            @NotNull FontId fontId,
                                            @NotNull FontSpec fontSpec) {
    final PublishedFont result = new PublishedFont();
    result.rootId = rootId;
    result.name = fontId.name;
    result.postscript = fontId.postscript;
    // For PostScript fonts, bold and italic stay false. The asserts check that the FontId carries
    // neither flag, and they run only when assertions are enabled.
    if (fontId.postscript) {
      assert !fontId.italic : fontId;
      assert !fontId.bold : fontId;
    } else {
      result.bold = fontId.bold;
      result.italic = fontId.italic;
    }
    result.fontPath = fontSpec.fontPath;
    result.metricsPath = fontSpec.metricsPath;
    result.kerningPath = fontSpec.kerningPath;
    result.lastModified = fontSpec.lastModified;
    return result;
  }

  public FontId fontId() {
    // The postscript flag picks the factory. A PostScript id is rebuilt from the name alone, and
    // bold and italic are ignored.
    if (postscript) {
      return FontId.createPostScriptFontId(name);
    } else {
      return FontId.createFontId(name, bold, italic);
    }
  }

  public FontSpec fontSpec() {
    // fontPath goes through ObjectUtil.notNull. Each optional field is wrapped with Some.apply
    // whatever its value, so a null field becomes a Some holding null, not an empty option.
    return FontSpec.fontSpec(ObjectUtil.notNull(fontPath),
                             Some.apply(metricsPath),
                             Some.apply(kerningPath),
                             Some.apply(lastModified));
  }

  @NotNull
  public static Function<String, PublishedFont> publishedFontRootId() {
    return ROOT_ID_GETTER;
  }
  
  @NotNull
  public static Function<FontId, PublishedFont> publishedFontId() {
    return FONT_ID_GETTER;
  }

  private static final Function<String, PublishedFont> ROOT_ID_GETTER = new Function<String, PublishedFont>() {
    @Override
    public
    @NotNull
    String call(@NotNull PublishedFont param) {
      return param.rootId;
    }
  };

  private static final Function<FontId, PublishedFont> FONT_ID_GETTER = new Function<FontId, PublishedFont>() {
    @Override
    public
    @NotNull
    FontId call(@NotNull PublishedFont param) {
      return param.fontId();
    }
  };

  @Override
  public String toString() {
    return "PublishedFont{" +
            "rootId='" + rootId + '\'' +
            ", name='" + name + '\'' +
            ", bold=" + bold +
            ", italic=" + italic +
            ", postscript=" + postscript +
            ", fontPath='" + fontPath + '\'' +
            ", metricsPath='" + metricsPath + '\'' +
            ", kerningPath='" + kerningPath + '\'' +
            ", lastModified=" + lastModified +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    // name and rootId are dereferenced without null checks, so both must be set before equals or
    // hashCode is called.
    if (this == o) return true;
    if (!(o instanceof PublishedFont)) return false;

    final PublishedFont that = (PublishedFont) o;

    if (bold != that.bold) return false;
    if (italic != that.italic) return false;
    if (postscript != that.postscript) return false;
    if (fontPath != null ? !fontPath.equals(that.fontPath) : that.fontPath != null) return false;
    if (kerningPath != null ? !kerningPath.equals(that.kerningPath) : that.kerningPath != null) return false;
    if (lastModified != null ? !lastModified.equals(that.lastModified) : that.lastModified != null) return false;
    if (metricsPath != null ? !metricsPath.equals(that.metricsPath) : that.metricsPath != null) return false;
    if (!name.equals(that.name)) return false;
    if (!rootId.equals(that.rootId)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, combined with the usual multiply-by-31 scheme, so equal
    // fonts hash alike.
    int result = rootId.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + (bold ? 1 : 0);
    result = 31 * result + (italic ? 1 : 0);
    result = 31 * result + (postscript ? 1 : 0);
    result = 31 * result + (fontPath != null ? fontPath.hashCode() : 0);
    result = 31 * result + (metricsPath != null ? metricsPath.hashCode() : 0);
    result = 31 * result + (kerningPath != null ? kerningPath.hashCode() : 0);
    result = 31 * result + (lastModified != null ? lastModified.hashCode() : 0);
    return result;
  }
}
