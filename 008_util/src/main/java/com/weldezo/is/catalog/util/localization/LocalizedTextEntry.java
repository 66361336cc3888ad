/*
 * Pairs a locale with its text, as an immutable entry that JAXB maps to an element with a locale
 * attribute and text content. Equality, hashing and the binary serializer all use both fields. The
 * serializer writes the locale and then the text with the string serializer, and reads them back
 * in that order.
 */
package com.weldezo.is.catalog.util.localization;

import com.weldezo.is.util.serializers.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.jetbrains.annotations.NotNull;

import static com.weldezo.is.util.serializers.StringSerializer.stringSerializer;

/**
 * The text of one locale in a {@link LocalizedText}; in XML the locale is an attribute and the
 * text the element's content.
 */
@XmlType(name = "localizedTextEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class LocalizedTextEntry implements Serializable {

    @NotNull
    public static Serializer<LocalizedTextEntry> localizedTextEntrySerializer() {
        return SERIALIZER;
    }

    /**
     * Marked required, so the JAXB schema demands the attribute in XML.
     */
    @XmlAttribute(name = "locale", required = true)
    @NotNull
    public final String locale;

    @XmlValue
    @NotNull
    public final String text;

    public LocalizedTextEntry(@NotNull String locale, @NotNull String text) {
        this.locale = locale;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalizedTextEntry that = (LocalizedTextEntry) o;
        return locale.equals(that.locale) && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal entries hash alike.
        return 31 * locale.hashCode() + text.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        // Gives "locale=text", for example "de=Rot".
        return locale + '=' + text;
    }

    // PRIVATE

    @SuppressWarnings({"UnusedDeclaration"}) // used by JAXB
    private LocalizedTextEntry() {
        // JAXB needs a constructor without arguments. The empty strings keep both fields non-null
        // until JAXB fills them from the XML.
        this("", "");
    }

    private static final Serializer<LocalizedTextEntry> SERIALIZER = new Serializer<LocalizedTextEntry>() {

        @Override
        @NotNull
        public LocalizedTextEntry load(@NotNull DataInput in) throws IOException {
            // Reads the locale first, matching the order in which store writes the fields.
            String locale = stringSerializer().load(in);
            return new LocalizedTextEntry(locale, stringSerializer().load(in));
        }

        @Override
        public void store(@NotNull LocalizedTextEntry value, @NotNull DataOutput out) throws IOException {
            stringSerializer().store(value.locale, out);
            stringSerializer().store(value.text, out);
        }

        @Override
        public int dataLength() throws UnsupportedOperationException {
            // Each entry's length depends on its two strings, so no fixed data length exists and
            // callers must not ask for one.
            throw new UnsupportedOperationException("the length of a localized text entry varies");
        }
    };
}
