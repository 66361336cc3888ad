/*
 * Converts between the published user-data form and UserData. convert parses the unformatted text,
 * then adds each published property as LocalizedText through the parsed object's builder. revert
 * rebuilds the original text of both parts and packs the properties into an array. A single shared
 * instance is returned by userDataConverter.
 */
package com.weldezo.is.catalog.service.publish;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.catalog.util.localization.LocalizedTextParser;
import com.weldezo.is.provider.UserData;
import com.weldezo.is.provider.UserDataParser;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.ConverterUtil;
import com.weldezo.is.util.OneWayConverter;
import com.weldezo.is.util.text.ParsingException;

import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.jetbrains.annotations.NotNull;

public class UserDataConverter extends Converter<PublishedUserData, UserData> {

  /**
   * Built during class initialisation. STRING_2_LOCALIZED_TEXT is declared later but is read only
   * inside convert, after initialisation has finished.
   */
  private static final Converter<PublishedUserData, UserData> INSTANCE = new UserDataConverter();

  @NotNull
  public static Converter<PublishedUserData, UserData> userDataConverter() {
    return INSTANCE;
  }

  /**
   * Passes the two class objects to the Converter base. The constructor is protected, so
   * subclasses can be created but other code uses the shared instance.
   */
  protected UserDataConverter() {
    super(PublishedUserData.class, UserData.class);
  }

  private static final OneWayConverter<String, LocalizedText> STRING_2_LOCALIZED_TEXT =
          ConverterUtil.converter(LocalizedTextParser.localizedTextParser(), LocalizedText.class);

  @Override
  @NotNull
  public UserData convert(@NotNull PublishedUserData src) throws ConversionException {
    try {
      // A ParsingException from the text or from any property value is caught and rethrown as a
      // ConversionException. The properties are added on top of whatever the parsed text already
      // contains.
      final UserData userData = UserDataParser.userDataParser().parse(src.unformatted);
      UserData.Builder builder = userData.getBuilder();
      for (Property entry : src.props) {
        String key = entry.key;
        LocalizedText value = STRING_2_LOCALIZED_TEXT.convert(entry.value);
        builder.add(key, value);
      }
      return builder.getProduct();
    } catch (ParsingException e) {
      throw new ConversionException(e);
    }
  }

  @Override
  @NotNull
  public PublishedUserData revert(@NotNull UserData src) throws ConversionException {
    final String unformatted = src.unformatted.buildOriginalText();
    // The array is sized from the map, and its order follows the map's entry iteration.
    final Property[] props = new Property[src.props.size()];
    int i = 0;
    for (Map.Entry<String, LocalizedText> entry : src.props.entrySet()) {
      final String key = entry.getKey();
      final String value = entry.getValue().buildOriginalText();
      props[i] = Property.property(key, value);
      i++;
    }
    return PublishedUserData.publishedUserData(unformatted, props);
  }
}
