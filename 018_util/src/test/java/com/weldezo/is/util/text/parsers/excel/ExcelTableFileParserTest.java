/*
 * Writes tab-separated tables as UTF-8 files that start with a byte order mark and parses them
 * with ExcelTableFileParser. It parses once into one map per row and once into a map from each
 * row's key map to its value map. The checks cover quoting, line endings, blank lines, unknown
 * columns and an unclosed quote.
 */
package com.weldezo.is.util.text.parsers.excel;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.text.parsers.ObjectBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ExcelTableFileParserTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a map of the cells of the columns it knows.
     */
    private static Factory<ObjectBuilder<Map<String, String>>> builder(final String... keys) {
        // Each getProduct returns a new builder with its own map, so rows never share state.
        return new Factory<ObjectBuilder<Map<String, String>>>() {
            @NotNull
            public ObjectBuilder<Map<String, String>> getProduct() {
                return new ObjectBuilder<Map<String, String>>() {
                    private final Map<String, String> product = new HashMap<String, String>();

                    public boolean isValidKeyword(@NotNull String key) {
                        return Arrays.asList(keys).contains(key);
                    }

                    public void set(@NotNull String key, @NotNull String value) {
                        product.put(key, value);
                    }

                    public void complete() {
                    }

                    @NotNull
                    public Map<String, String> getProduct() {
                        return product;
                    }
                };
            }
        };
    }

    private String file(String content) throws Exception {
        final File file = folder.newFile();
        final OutputStream out = new FileOutputStream(file);
        out.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file.getPath();
    }

    @Test
    public void readsTableIntoObjects() throws Exception {
        // Row one has quoted cells, a tab inside quotes and doubled quotes, and it ends in CRLF.
        // An empty line follows, and row two is unquoted. The .note and colour columns are unknown
        // to the first builder.
        final String path = file("id\tname\t.note\tcolour\n\"a\"\t\"x \"\"q\"\"\ty\"\tn\tred\r\n\r\nb\tplain\tn\tblue\n");

        final List<Map<String, String>> rows = ExcelTableFileParser.create(FidCellHandler.factory(builder("id", "name"))).parse(path);
        assertEquals(2, rows.size());
        assertEquals("a", rows.get(0).get("id"));
        // Inside quotes, the tab is kept and each doubled quote becomes one.
        assertEquals("x \"q\"\ty", rows.get(0).get("name"));
        assertEquals("plain", rows.get(1).get("name"));
        // Only id and name were kept, and the blank line gave no row, which is why there are two
        // rows.
        assertEquals(2, rows.get(1).size());

        final Map<Map<String, String>, Map<String, String>> byId =
            ExcelTableFileParser.create(FidCellHandler.create(builder("id"), builder("colour"))).parse(path);
        // The key is the id builder's map, so it is looked up by an equal map.
        assertEquals("blue", byId.get(Collections.singletonMap("id", "b")).get("colour"));
    }

    @Test
    public void missingClosingQuoteFails() throws Exception {
        final String path = file("id\na\n\"b\n");
        try {
            ExcelTableFileParser.create(FidCellHandler.factory(builder("id"))).parse(path);
            fail();
        } catch (ParsingException e) {
            // The quote opened on the third line is never closed before the end of the file.
            assertEquals(2, e.getCode());
        }
    }
}
