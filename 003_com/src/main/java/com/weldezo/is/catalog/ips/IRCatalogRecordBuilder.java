/*
 * Builds a CatalogRecord from named text properties with the same builder pattern as the generic
 * record builder, but for material-style records. HANDLERS maps input names such as "color" or
 * "gloss" onto material-prefixed bean properties, several of them through range-limited or enum
 * parsers. The record type is fixed by the constructor. An input named "type" goes to the separate
 * materialType property and never changes it. complete() validates the id and derives virtualPath,
 * and createBean then combines these with the constructor values.
 */
package com.weldezo.is.catalog.ips;

import com.weldezo.is.catalog.CatalogRecord;
import com.weldezo.is.catalog.util.ObjectTypeEnum;
import com.weldezo.is.provider.ExpirationConverter;
import com.weldezo.is.provider.ResolutionParser;
import com.weldezo.is.provider.UserDataParser;
import com.weldezo.is.provider.ir.MaterialObjectSizeConverter;
import com.weldezo.is.provider.ir.PercentageConverter;
import com.weldezo.is.ps.provider.parsers.ColorConverter;
import com.weldezo.is.sleng.ir.MaterialAlignEnum;
import com.weldezo.is.sleng.ir.MaterialRepeatEnum;
import com.weldezo.is.sleng.ir.MaterialSharpenEnum;
import com.weldezo.is.sleng.ir.MaterialTypeEnum;
import com.weldezo.is.util.text.Parser;
import com.weldezo.is.util.text.ParserUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.AbstractPathParser;
import com.weldezo.is.util.text.parsers.BooleanParser;
import com.weldezo.is.util.text.parsers.DateParser;
import com.weldezo.is.util.text.parsers.DoubleParser;
import com.weldezo.is.util.text.parsers.IntegerParser;
import com.weldezo.is.util.text.parsers.LocationParser;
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
public class IRCatalogRecordBuilder extends BeanBuilder<CatalogRecord> {
  /**
   * Read back by hand in complete() after parsing.
   */
  private static final String KEY_ID = "id";

  /**
   * The id is limited to 200 characters by maxLengthFilter. groutWidth is parsed with bounds 0.0
   * and 20.0 and illum with bounds -1 and 2. The alignment, repeat, sharp and type entries parse
   * into their material enums. "lastModified" is registered through ignore, while "timeStamp"
   * fills the lastModified property.
   */
  private static final Map<String, PropertyHandler<CatalogRecord, ?>> HANDLERS = PropertyHandlerMapFactory.propertyHandlerMapFactory(CatalogRecord.class, false)
      .addDummy(KEY_ID, ParserUtil.maxLengthFilter(StringParser.stringParser(), 200))
      .add("alignment", "materialAlignment", ParserUtil.blankFilter(ParserUtil.enumParser(MaterialAlignEnum.class, true)))
      .add("anchor", ParserUtil.blankFilter(LocationParser.DEFAULT))
      .add("auxPath", "materialAuxPath", ParserUtil.blankFilter(AbstractPathParser.abstractPathParser()))
      .add("baseColor", "materialBaseColor", ParserUtil.blankFilter(ColorConverter.colorParser()))
      .add("color", "materialColor", ParserUtil.blankFilter(ColorConverter.colorParser()))
      .add("expiration", ParserUtil.blankFilter(ExpirationConverter.expirationParser()))
      .add("gloss", "materialGloss", ParserUtil.blankFilter(PercentageConverter.percentageParser()))
      .add("groutWidth", "materialGroutWidth", ParserUtil.blankFilter(DoubleParser.doubleParser(0.0, 20.0)))
      .add("illum", "materialIllum", ParserUtil.blankFilter(IntegerParser.integerParser(-1, 2)))
      .add("modifier", "irModifier", ParserUtil.trimFilter(StringParser.stringParser()))
      .add("path", ParserUtil.blankFilter(AbstractPathParser.abstractPathParser()))
      .add("printResolution", ParserUtil.blankFilter(ResolutionParser.DEFAULT))
      .add("renderSettings", "materialRenderSettings", ParserUtil.blankFilter(StringParser.stringParser()))
      .add("repeat", "materialRepeat", ParserUtil.blankFilter(ParserUtil.enumParser(MaterialRepeatEnum.class, true)))
      .add("resolution", ParserUtil.blankFilter(ResolutionParser.DEFAULT))
      .add("roughness", "materialRoughness", ParserUtil.blankFilter(PercentageConverter.percentageParser()))
      .add("sharp", "materialSharpen", ParserUtil.blankFilter(ParserUtil.enumParser(MaterialSharpenEnum.class, true)))
      .add("size", "materialObjectSize", ParserUtil.blankFilter(MaterialObjectSizeConverter.materialObjectSizeParser()))
      .add("timeStamp", "lastModified", ParserUtil.blankFilter((Parser) DateParser.DEFAULT))
      .add("type", "materialType", ParserUtil.blankFilter(ParserUtil.enumParser(MaterialTypeEnum.class, true)))
      .add("userData", UserDataParser.userDataParser())
      .add("virtualPath", ParserUtil.trimFilter(BooleanParser.booleanParser()))
      .ignore("lastModified")
      .getProduct();

  /**
   * Null until complete() runs; createBean asserts it is set.
   */
  @Nullable
  private String name;

  /**
   * Fixed for every record this builder makes, whatever the input holds.
   */
  @NotNull
  private final ObjectTypeEnum type;
  @NotNull
  private final String sourcePath;
  /**
   * timeStamp and sourcePath come from the constructor, not from parsed input.
   */
  private final long timeStamp;
  private boolean virtualPath;

  public IRCatalogRecordBuilder(@NotNull ObjectTypeEnum type, @NotNull String sourcePath, long timeStamp) {
    super(CatalogRecord.class, HANDLERS, false);
    this.type = type;
    this.timeStamp = timeStamp;
    this.sourcePath = sourcePath;
  }

  @Override
  public void complete() throws ParsingException {
    // Must run first so that grabProperty sees the parsed values.
    super.complete();
    name = grabProperty(KEY_ID);
    // An empty id is rejected with error code 4, the same rule as the generic builder.
    if (name.isEmpty()) {
      throw new ParsingException(4, "Catalog record ID must not be empty", null);
    }
    // An explicit "virtualPath" wins; otherwise an id containing "/" gives true. For example,
    // "walls/brick" gives true and "brick" gives false.
    virtualPath = grabProperty("virtualPath", name.contains("/"));
  }

  @Override
  protected CatalogRecord createBean() {
    // Guards against calling createBean before complete() has set the name.
    assert name != null;
    CatalogRecord result = CatalogRecord.catalogRecord(name, type);
    result.setSourcePath(sourcePath);
    result.setTimeStamp(timeStamp);
    // Only id, type, source path, time stamp and virtualPath are set here; the other properties
    // come from HANDLERS.
    result.setVirtualPath(virtualPath);
    return result;
  }
}
