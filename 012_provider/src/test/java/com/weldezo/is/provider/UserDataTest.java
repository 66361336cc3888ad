/*
 * Checks that user data and image set strings parse, print and serialize back to equal values.
 * User data is parsed from key=value pairs and from free text with no pairs, and each is printed
 * back. An image set is built from assets, labels and a colour label, each with a separator
 * character, then printed and reserialized.
 */
package com.weldezo.is.provider;

import com.weldezo.is.catalog.util.localization.LocalizedText;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.util.serializers.SerializerUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserDataTest {

    @Test
    public void userDataAndImageSetsParseAndPrintBack() throws Exception {
        // The pairs are separated by the two characters backslash and n; the size value carries a
        // ^-delimited suffix that the printed form must keep, while its legacy value is just "L".
        final UserData pairs = UserDataParser.userDataParser().parse("color=red\\nsize=L^loc=fr^G");
        // Looked up as "COLOR" though the input writes "color", so the label lookup is expected to
        // match regardless of case.
        assertEquals("red", pairs.getFvctxLabel("COLOR").legacy);
        assertEquals("L", pairs.props.get("size").legacy);
        final String printed = UserDataToStringConverter.userDataToStringConverter().convert(pairs);
        assertTrue(printed, printed.contains("size=L^loc=fr^G"));
        assertEquals(pairs, UserDataParser.userDataParser().parse(printed));
        assertEquals(pairs, SerializerUtil.reserialize(UserData.userDataSerializer(), pairs));

        // Even though this line contains "=", it gives no props, and it prints back as the same
        // text with the backslash-n turned into a real newline.
        final UserData text = UserDataParser.userDataParser().parse("Just a note = with an equals\\nand a second line");
        assertTrue(text.props.isEmpty());
        assertEquals("Just a note = with an equals\nand a second line",
            UserDataToStringConverter.userDataToStringConverter().convert(text));

        final ImageSet imageSet = new ImageSet.Builder()
            .addAsset(',', "shoe")
            .addAsset(';', "shoe_swatch")
            .addLabel(',', new LocalizedText("Back"))
            .addColorLabel(':', Color.color(255, 0, 0), new LocalizedText("Red"))
            .getProduct();
        // The first asset is printed without a separator, each later item is prefixed by its own
        // separator, and the colour label is written as 0x plus six hex digits followed by its
        // text.
        assertEquals("shoe;shoe_swatch,Back:0xff0000 Red", imageSet.generateString());
        assertEquals(imageSet, SerializerUtil.reserialize(ImageSet.imageSetSerializer(), imageSet));
    }
}
