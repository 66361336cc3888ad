/*
 * Turns one set of named text properties into a CatalogRecord. HANDLERS pairs each accepted input
 * name with a parser and, where a second name is given, with a differently named bean property.
 * The "id" and "type" entries are registered with addDummy and read back by hand in complete().
 * complete() runs after the base class finishes parsing, rejects an empty id and keeps id, type,
 * assetType, imageSet and virtualPath in fields. createBean then combines those fields with the
 * source path and time stamp given to the constructor. It therefore relies on complete() having
 * run first.
 */
package com.weldezo.is.catalog.ips;

import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.DigimarcInfoConverter;
import com.weldezo.is.provider.ExpirationConverter;
import com.weldezo.is.provider.ImageSet;
import com.weldezo.is.provider.Parsers;
import com.weldezo.is.provider.ResolutionParser;
import com.weldezo.is.provider.UserDataParser;
import com.weldezo.is.provider.ZoomTargetsParser;
import com.weldezo.is.ps.provider.parsers.HTMLMapConverter;
import com.weldezo.is.ps.provider.parsers.ImageSetConverter;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.AbstractPathParser;
import com.weldezo.is.util.text.parsers.BooleanParser;
import com.weldezo.is.util.text.parsers.DateParser;
import com.weldezo.is.util.text.parsers.EnumParser;
import com.weldezo.is.util.text.parsers.LocationParser;
import com.weldezo.is.util.text.parsers.SizeIntParser;
import com.weldezo.is.util.text.parsers.SizeParser;
import com.weldezo.is.util.text.parsers.StringParser;
import com.weldezo.is.util.text.parsers.beans.BeanBuilder;
import com.weldezo.is.util.text.parsers.beans.PropertyHandler;
import com.weldezo.is.util.text.parsers.beans.PropertyHandlerMapFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a {@link CatalogRecord} object from parsed properties.
 * <p/> This class along with {@link #HANDLERS} define all properties that can be parsed
 * along with the mapping of the corresponding {@link CatalogRecord} properties.
 */
public class CatalogRecordBuilder extends BeanBuilder<CatalogRecord> {
  /**
   * Both keys are looked up again in complete().
   */
  private static final String KEY_ID = "id";
  private static final String KEY_TYPE = "type";

  /**
   * Record type used when the input has no "type" property.
   */
  @NotNull
  private final ObjectTypeEnum defaultType;

  /**
   * With two names, the first is the input and the second the bean property; for example, input
   * "size" lands in imageSize and "timeStamp" in lastModified. "lastModified" as an input name is
   * registered through ignore, not mapped. The video and stream entries use blankToOptionFilter,
   * matching properties held as Option.
   */
  private static final Map<String, PropertyHandler<CatalogRecord, ?>> HANDLERS = PropertyHandlerMapFactory.propertyHandlerMapFactory(CatalogRecord.class, false)
      .addDummy(KEY_ID, StringParser.stringParser())
      .addDummy(KEY_TYPE, EnumParser.enumParser(ObjectTypeEnum.class, false))
      .add("timeStamp", "lastModified", ParserUtil.blankFilter((Parser) DateParser.DEFAULT))
      .add("path", ParserUtil.blankFilter(AbstractPathParser.abstractPathParser()))
      .add("modifier", ParserUtil.trimFilter(StringParser.stringParser()))
      .add("postModifier", ParserUtil.trimFilter(StringParser.stringParser()))
      .add("expiration", ParserUtil.blankFilter(ExpirationConverter.expirationParser()))
      .add("digimarcInfo", ParserUtil.blankFilter(ParserUtil.parser(DigimarcInfoConverter.digimarcInfoConverter())))
      .add("size", "imageSize", ParserUtil.blankFilter(SizeParser.sizeParser()))
      .add("anchor", ParserUtil.blankFilter(LocationParser.DEFAULT, null))
      .add("maskPath", ParserUtil.blankFilter(AbstractPathParser.abstractPathParser()))
      .add("printResolution", ParserUtil.blankFilter(ResolutionParser.DEFAULT))
      .add("resolution", ParserUtil.blankFilter(ResolutionParser.DEFAULT))
      .add("thumbType", ParserUtil.blankFilter(Parsers.THUMB_TYPE_PARSER))
      .add("thumbRes", "thumbResolution", ParserUtil.blankFilter(ResolutionParser.DEFAULT))
      .add("imageSet", ParserUtil.blankFilter(ImageSetConverter.imageSetParser()))
      .add("map", "hotSpots", HTMLMapConverter.htmlMapParser())
      .add("targets", ZoomTargetsParser.zoomTargetsParser())
      .add("userData", UserDataParser.userDataParser())
      .add("videoSize", ParserUtil.blankToOptionFilter(SizeIntParser.sizeIntParser()))
      .add("videoBitRate", ParserUtil.blankToOptionFilter(ParserUtil.longParser()))
      .add("assetType", ParserUtil.blankToOptionFilter(StringParser.stringParser()))
      .add("audioBitRate", ParserUtil.blankToOptionFilter(ParserUtil.longParser()))
      .add("totalStreamBitRate", ParserUtil.blankToOptionFilter(ParserUtil.longParser()))
      .add("virtualPath", ParserUtil.trimFilter(BooleanParser.booleanParser()))
      .add("userType", StringParser.stringParser())
      .ignore("profile_XXX_Deprecated")
      .ignore("lastModified")
      .ignore("EquivalentSKUs")
      .getProduct();

  /**
   * Null until complete() runs; createBean asserts it is set.
   */
  @Nullable
  private String name;
  @Nullable
  private ObjectTypeEnum type;
  /**
   * Stays none unless complete() finds an "assetType" value.
   */
  @NotNull
  private Option<String> assetType = Option.none();
  @NotNull
  private Option<ImageSet> imageSet = Option.none();
  private boolean virtualPath;

  /**
   * sourcePath and timeStamp come from the constructor, never from parsed input, and are copied
   * onto every record built.
   */
  @NotNull
  private final String sourcePath;
  private final long timeStamp;

  public CatalogRecordBuilder(@NotNull ObjectTypeEnum defaultType, @NotNull String sourcePath, long timeStamp) {
    super(CatalogRecord.class, HANDLERS, false);
    this.defaultType = defaultType;
    this.timeStamp = timeStamp;
    this.sourcePath = sourcePath;
  }

  @Override
  public void complete() throws ParsingException {
    // Must run first so that grabProperty sees the parsed values.
    super.complete();
    name = grabProperty(KEY_ID);
    // An empty id is rejected with error code 4.
    if (name.isEmpty()) {
      throw new ParsingException(4, "Catalog record ID must not be empty", null);
    }
    // Falls back to the constructor's defaultType when no "type" was parsed.
    type = grabProperty(KEY_TYPE, defaultType);
    assetType = grabProperty("assetType", Option.none());
    imageSet = Option.some(grabOptionalProperty("imageSet"));
    // Without an explicit value, the flag comes from the id. For example, "folder/shirt" gives
    // true and "shirt" gives false.
    virtualPath = grabProperty("virtualPath", name.contains("/"));
  }

  @Override
  protected CatalogRecord createBean() {
    // Both fields are set only by complete(), so these asserts catch a createBean call made before
    // it.
    assert name != null;
    assert type != null;
    CatalogRecord result = CatalogRecord.catalogRecord(name, type);
    result.setSourcePath(sourcePath);
    result.setTimeStamp(timeStamp);
    result.setAssetType(assetType);
    // The loop unpacks the Option, so setImageSet is called only when an image set was parsed.
    for (ImageSet v : imageSet) {
      result.setImageSet(v);
    }
    result.setVirtualPath(virtualPath);
    return result;
  }
}
