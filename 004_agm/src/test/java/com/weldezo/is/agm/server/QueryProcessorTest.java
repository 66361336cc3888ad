/*
 * Checks how QueryProcessor reads an AGM query string: the request type and format it selects,
 * macro expansion, the save path, request-type validation, empty-query detection and content
 * stories. Each case builds a fresh processor through one helper with the same fixed arguments.
 */
package com.weldezo.is.agm.server;

import com.weldezo.is.provider.ModifierList;
import com.weldezo.is.provider.PSModifierEnum;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static com.weldezo.is.agm.server.QueryProcessor.AGMServerRequestType.Merge;
import static com.weldezo.is.agm.server.QueryProcessor.AGMServerRequestType.PaginateAsRaster;
import static com.weldezo.is.agm.server.QueryProcessor.AGMServerRequestType.RenderAndSave;
import static com.weldezo.is.agm.server.QueryProcessor.AGMServerRequestType.RenderAsPDF;
import static com.weldezo.is.agm.server.QueryProcessor.AGMServerRequestType.RenderAsRaster;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QueryProcessorTest {

    private static QueryProcessor query(String query) {
        // Macro small expands to wid=20; "/save" is the folder that saveToFile names are joined
        // to, as the save-path assertion shows.
        final Map<String, ModifierList<PSModifierEnum>> macros =
            Collections.singletonMap("small", PSModifierListConverter.psModifierListConverter().convert("wid=20"));
        return new QueryProcessor(query, null, "banner", null, 0, macros, "/save", "./acme", "2048", false);
    }

    @Test
    public void theQuerySelectsTheAgmCallAndItsFormat() {
        assertEquals(RenderAsRaster, query("").getAgmServerRequestType());
        // The modifier name matches regardless of case, and the second fmt value becomes the pixel
        // type.
        assertEquals(RenderAsPDF, query("FMT=pdf,cmyk").getAgmServerRequestType());
        assertEquals("cmyk", query("FMT=pdf,cmyk").getPixelType());
        // req decides the type even with fmt=pdf present.
        assertEquals(Merge, query("req=merge&fmt=pdf").getAgmServerRequestType());
        assertEquals(PaginateAsRaster, query("req=paginate&fmt=png").getAgmServerRequestType());
        assertEquals(RenderAndSave, query("req=saveToFile&name=out.png").getAgmServerRequestType());
        assertEquals("/save/out.png", query("req=saveToFile&name=out.png").getSaveFile());
        // $small$ expands to wid=20, so the width is 20 next to an unrelated hei.
        assertEquals(20, query("$small$&hei=10").getWidth());

        assertTrue(query("req=bogus").IsRequestTypeModifierInValid());
        // exists accepts json as its second value but not yaml.
        assertTrue(query("req=exists,yaml").IsRequestTypeModifierInValid());
        assertFalse(query("req=exists,json").IsRequestTypeModifierInValid());
        // A query holding only a debug modifier counts as empty.
        assertTrue(query("debug=server_props").IsEmptyQuery());
        assertFalse(query("fmt=png").IsEmptyQuery());
        // Content stories are URL-decoded; an absent one comes back as an empty string, not null.
        assertEquals("<Graphic/>", query("contentStory.Main=%3CGraphic%2F%3E").getContentFxg("contentStory.Main"));
        assertEquals("", query("").getContentFxg("contentStory.Main"));
    }
}
