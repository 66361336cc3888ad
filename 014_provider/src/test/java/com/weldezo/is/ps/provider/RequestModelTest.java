/*
 * Tests that parse query strings with the shared modifier list converter and apply them to a fresh
 * Request. They then check the global set, layer 0, the composite and numbered layers, both by
 * value and by score. The colour and req= tests call their parsers directly, and the lock test
 * recomputes the query checksum itself. The last test writes a catalog folder to a temp directory
 * and starts a web application on it. It then runs a RequestBuilder whose request context is
 * pinned to a remote context for /acme/red. The application is closed and the folder deleted in a
 * finally block.
 */
package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.client.CatalogServer;
import com.weldezo.is.catalog.util.IPAddressFilter;
import com.weldezo.is.provider.RequestContext;
import com.weldezo.is.provider.RequestContextEnum;
import com.weldezo.is.provider.RequestTypeEnum;
import com.weldezo.is.provider.RequestTypeSpec;
import com.weldezo.is.provider.RequestTypeSpecConverter;
import com.weldezo.is.provider.TextResponseTypeEnum;
import com.weldezo.is.provider.ruleset.RuleListProcessor;
import com.weldezo.is.ps.j2ee.RemoteRequestContext;
import com.weldezo.is.ps.j2ee.WebApplication;
import com.weldezo.is.ps.provider.defs.LayerSpec;
import com.weldezo.is.ps.provider.defs.ModifierEnum;
import com.weldezo.is.ps.provider.parsers.ColorConverter;
import com.weldezo.is.ps.provider.parsers.query.PSModifierListConverter;
import com.weldezo.is.sleng.Color;
import com.weldezo.is.sleng.ColorSpaceEnum;
import com.weldezo.is.sleng.TextRendererEnum;
import com.weldezo.is.util.TextEncodingTypeEnum;
import com.weldezo.is.util.callbacks.Option;
import com.weldezo.is.util.text.ParsingException;

import java.io.File;
import java.util.Collections;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the request model rests on: URL commands land on their request modifiers and scopes,
 * the later of two rival modifiers wins, catalog defaults never override the request, colours and
 * req= parse in all their forms, a locked query must carry its checksum, and the builder applies a
 * record's modifier, the query and the record's post modifier in that order.
 */
public class RequestModelTest {

    /**
     * No catalog takes part: the parsed list goes straight through RequestUpdater into an empty
     * Request.
     */
    private static Request request(String query) throws Exception {
        Request request = new Request();
        RequestUpdater.updateRequest(request, PSModifierListConverter.psModifierListConverter().convert(query));
        return request;
    }

    @Test
    public void urlCommandsLandOnTheirModifiersAndScopes() throws Exception {
        // op_usm and res appear before and after layer=1, and the query ends on layer=comp. Each
        // occurrence is checked against the scope in force where it stands in the query.
        Request request = request("wid=200&op_usm=1,2,3,0&res=300&layer=1&op_grow=2.5&res=150&textPs=Hello"
                                  + "&op_usm=4,5,6,1&layer=comp&opac=50&mapA=" + "%3Carea%20coords%3D%220,0,10,10%22%3E");
        ModifierSet globals = request.getGlobalAttributes();
        assertEquals(200, (int) globals.getOrDie(ModifierEnum.WID));
        // op_usm before any layer= applies to the whole request, after layer=1 to that layer
        assertEquals(1.0, globals.getOrDie(ModifierEnum.OP_USM).amount, 0);
        // res= is a layer modifier: before layer= it goes to layer 0, not to the composite
        assertEquals(300.0, request.getLayer0().getOrDie(ModifierEnum.DST_RES), 0);
        // The layer made by layer=1. op_grow=2.5 is expected as OP_DILATE and textPs= as TEXT with
        // the Photoshop renderer.
        ModifierSet layer1 = request.findCreateLayer(new LayerSpec(1, null));
        assertEquals(2.5, layer1.getOrDie(ModifierEnum.OP_DILATE), 0);
        assertEquals(150.0, layer1.getOrDie(ModifierEnum.DST_RES), 0);
        assertEquals(TextRendererEnum.PHOTOSHOP, layer1.getOrDie(ModifierEnum.TEXT).getRenderer());
        // The second op_usm ends in 1 and comes after layer=1. It sets lightnessOnly on layer 1,
        // while the global one keeps amount 1 from the first.
        assertTrue(layer1.getOrDie(ModifierEnum.OP_USM).lightnessOnly);
        // opac=50 is read as a percentage, so the composite's opacity is 0.5.
        assertEquals(0.5, request.getLayerComp().getOrDie(ModifierEnum.OPACITY).main, 0);
        // mapA= is a layer's hot spots: given while the composite is selected, it goes to layer 0
        assertEquals(1, request.getLayer0().getOrDie(ModifierEnum.I_HOT_SPOTS).size());
        assertFalse(request.getLayerComp().contains(ModifierEnum.I_HOT_SPOTS));
        // A query that touched layer 0, layer 1 and the composite is expected to give a count of
        // 2.
        assertEquals(2, request.getLayerCount());
    }

    @Test
    public void theLaterRivalWinsAndDefaultsNeverOverride() throws Exception {
        // Scores follow query order: whichever of src= and text= comes later scores higher, in
        // both orders.
        ModifierSet srcFirst = request("src=cat/a&text=Hi").getLayer0();
        assertTrue(srcFirst.getScore(ModifierEnum.TEXT) > srcFirst.getScore(ModifierEnum.SRC));
        ModifierSet textFirst = request("text=Hi&src=cat/a").getLayer0();
        assertTrue(textFirst.getScore(ModifierEnum.SRC) > textFirst.getScore(ModifierEnum.TEXT));

        // The defaults come from a second parsed request. wid=300 must lose to the request's
        // wid=100, and hei=50 fills the gap. Its layer=2 must not raise the layer count above the
        // request's 2.
        Request request = request("wid=100&layer=1&size=10,20");
        request.setDefaults(request("wid=300&hei=50&layer=1&size=1,1&layer=2&pos=5,5"));
        assertEquals(100, (int) request.getGlobalAttributes().getOrDie(ModifierEnum.WID));
        assertEquals(50, (int) request.getGlobalAttributes().getOrDie(ModifierEnum.HEI));
        assertEquals(2, request.getLayerCount());
        // The first layer returned keeps width 10 from size=10,20, not the default's 1.
        assertEquals(10, request.getLayers().iterator().next().getOrDie(ModifierEnum.SIZE).width, 0);
        // a merged default has score 0: it never wins against a modifier the request set
        assertEquals(0, request.getGlobalAttributes().getScore(ModifierEnum.HEI));

        // Unlike setDefaults, overrideWith replaces a value the request set: wid=400 beats
        // wid=100.
        request.overrideWith(request("wid=400"));
        assertEquals(400, (int) request.getGlobalAttributes().getOrDie(ModifierEnum.WID));
        // setting null removes a modifier
        request.getGlobalAttributes().set(ModifierEnum.WID, null);
        assertNull(request.getGlobalAttributes().get(ModifierEnum.WID));
    }

    @Test
    public void colorsParseInEachFormAndFailWithTheirCodes() throws Exception {
        // Six hex digits read as RGB, and three comma-separated numbers as 0 to 255 components. A
        // single number is a gray percentage, so 50 gives 0.5. Eight hex digits after 0x end in
        // alpha: 80 hex is 128, giving 128/255. Four values ending in k give CMYK, with 100
        // becoming 1.
        assertEquals(Color.color(255, 0, 0), ColorConverter.colorParser().parse("ff0000"));
        assertEquals(Color.color(0, 255, 0), ColorConverter.colorParser().parse("0,255,0"));
        Color gray = ColorConverter.colorParser().parse("50");
        assertEquals(ColorSpaceEnum.GRAY, gray.getColorSpace());
        assertEquals(0.5, gray.getComp(0), 1e-6);
        assertEquals(128 / 255f, ColorConverter.colorParser().parse("0xff000080").getAlpha(), 1e-6);
        Color cmyk = ColorConverter.colorParser().parse("0,0,0,100k");
        assertEquals(ColorSpaceEnum.CMYK, cmyk.getColorSpace());
        assertEquals(1, cmyk.getComp(3), 1e-6);
        // A hex value that is too short, a component out of range and a non-numeric value must
        // each fail with the code given here.
        assertColorFails("0xfff", 7);
        assertColorFails("300,0,0", 6);
        assertColorFails("s", 4);
    }

    /**
     * The failure message is the value, so a parse that wrongly succeeds names its input.
     */
    private static void assertColorFails(String value, int code) {
        try {
            ColorConverter.colorParser().parse(value);
            fail(value);
        } catch (ParsingException e) {
            // the converter reports code 4 for the value, with the specific fault as its cause
            assertEquals(value, code, e.getCause() instanceof ParsingException ? ((ParsingException) e.getCause()).getCode() : e.getCode());
        }
    }

    @Test
    public void requestTypesParseWithFormatEncodingAndVersion() {
        // A req= value is read as type, format and encoding. Type names match regardless of case:
        // userData gives USERDATA, and loadCache prints back as loadcache. "set" maps to
        // MEDIA_SET, and a number after the type is the version.
        RequestTypeSpec spec = RequestTypeSpecConverter.requestTypeSpecConverter().convert("userData,json,utf-8");
        assertEquals(RequestTypeEnum.USERDATA, spec.type);
        assertEquals(TextResponseTypeEnum.JSON, spec.format);
        assertEquals(TextEncodingTypeEnum.UTF_8, spec.encoding);
        assertEquals(RequestTypeEnum.MEDIA_SET, RequestTypeSpecConverter.requestTypeSpecConverter().convert("set").type);
        assertEquals(4, RequestTypeSpecConverter.requestTypeSpecConverter().convert("fvctx,4").version);
        assertEquals("loadcache", RequestTypeSpecConverter.requestTypeSpecConverter().convert("loadCache").toString());
        // An unknown format after the type must raise ConversionException rather than being
        // ignored.
        try {
            RequestTypeSpecConverter.requestTypeSpecConverter().convert("img,sideways");
            fail();
        } catch (ConversionException expected) {
        }
    }

    @Test
    public void aLockedQueryMustCarryItsChecksum() throws Exception {
        // Recomputes the lock checksum: for each character the running sum is multiplied by 0x83,
        // the character is added, and the result is kept to 16 bits. It is appended after & as
        // four lower-case hex digits.
        String query = "wid=100";
        long sum = 0;
        for (char c : query.toCharArray()) {
            sum = (sum * 0x83 + c) & 0xffff;
        }
        String locked = query + "&" + String.format("%04x", sum);
        // With the last flag true, a matching checksum is stripped and the plain query returned.
        // The same checksum after wid=101 no longer matches and must fail with INVALID_LOCK.
        assertEquals(query, RequestBuilderUtil.canonicalizeQuery("/cat/a", locked, false, true));
        try {
            RequestBuilderUtil.canonicalizeQuery("/cat/a", "wid=101&" + String.format("%04x", sum), false, true);
            fail();
        } catch (IZoomException e) {
            assertEquals(IZoomException.INVALID_LOCK, e.getCode());
        }
        // An empty path and query with both flags off give DEFAULT_QUERY.
        assertEquals(RequestBuilderUtil.DEFAULT_QUERY, RequestBuilderUtil.canonicalizeQuery("", "", false, false));
    }

    @Test
    public void theRecordModifierTheQueryAndThePostModifierApplyInOrder() throws Exception {
        // nanoTime keeps the folder unique per run; it is removed in the finally block.
        File folder = new File(FileUtils.getTempDirectory(), "request-builder-" + System.nanoTime());
        // acme.txt is tab-separated with a header row. red's modifier sets wid=200, moves to layer
        // 1 with src=blue and opac=40, and its post modifier sets qlt=55. blue has no modifiers,
        // and tpl's modifier only sets hei=33.
        FileUtils.writeStringToFile(new File(folder, "catalogs/default.ini"), "maxPix=2000,2000\ndefaultPix=400,400\n"
            + "defaultThumbPix=100,100\nbgColor=ffffff\nthumbBgColor=ffffff\nthumbHalign=0\nthumbValign=0\n"
            + "iccBlackPointCompensation=true\niccDither=false\n", "UTF-8");
        FileUtils.writeStringToFile(new File(folder, "catalogs/acme.ini"), "rootId=acme\n", "UTF-8");
        FileUtils.writeStringToFile(new File(folder, "catalogs/acme.txt"), "id\tpath\tmodifier\tpostModifier\n"
            + "red\tred.tif\twid=200&layer=1&src=blue&opac=40\tqlt=55\nblue\tblue.tif\t\t\ntpl\ttpl.tif\thei=33\t\n", "UTF-8");
        // The application reads catalogs from the source folder and writes compiled ones to a
        // sibling folder.
        WebApplication app = new WebApplication(new String[]{"catalog.sourceDir", new File(folder, "catalogs").getPath(),
            "catalog.compiledDir", new File(folder, "compiled").getPath()}, 0);
        try {
            CatalogServer catalogServer = (CatalogServer) app.context().getBean("catalogServer");
            // The query runs after red's modifier and before its post modifier. So wid=50 beats
            // 200, but the post modifier's qlt=55 beats the query's qlt=90.
            Request request = build(catalogServer, "wid=50&opac=50&qlt=90");
            assertEquals(50, (int) request.getGlobalAttributes().getOrDie(ModifierEnum.WID));
            // the record's layer=1 does not take the query's opac= along: the query starts at the composite
            assertEquals(0.5, request.getLayerComp().getOrDie(ModifierEnum.OPACITY).main, 0);
            // The second layer is the record's layer 1: opac=40 gives 0.4, and src=blue is kept as
            // the catalog id blue.
            ModifierSet layer1 = request.getLayers().toArray(new ModifierSet[2])[1];
            assertEquals(0.4, layer1.getOrDie(ModifierEnum.OPACITY).main, 0);
            assertEquals("blue", layer1.getOrDie(ModifierEnum.I_CATALOG_ID));
            assertEquals(55, request.getGlobalAttributes().getOrDie(ModifierEnum.QLT).getQuality());

            // a template's modifier stands in for the record's; the record's post modifier still applies
            Request template = build(catalogServer, "template=tpl");
            assertEquals(33, (int) template.getGlobalAttributes().getOrDie(ModifierEnum.HEI));
            assertFalse(template.getGlobalAttributes().contains(ModifierEnum.WID));
            assertEquals(55, template.getGlobalAttributes().getOrDie(ModifierEnum.QLT).getQuality());
            // tpl's modifier has no layer=1, so only one layer is counted.
            assertEquals(1, template.getLayerCount());

            // a view's record gives the catalog values the query has not set
            assertEquals(50, (int) build(catalogServer, "view=blue&wid=50").getGlobalAttributes().getOrDie(ModifierEnum.WID));
        } finally {
            // The application is closed before the folder it reads is deleted.
            app.close();
            FileUtils.deleteQuietly(folder);
        }
    }

    @SuppressWarnings("unchecked")
    private static Request build(CatalogServer catalogServer, String query) throws Exception {
        // Every build uses path /acme/red, so the record involved is red in the acme catalog.
        final RemoteRequestContext context = new RemoteRequestContext(catalogServer, null);
        context.init(false, false, "/acme/red", query, null, null, "localhost");
        // The anonymous subclass only makes getRequestContext return the context built above.
        RequestBuilder builder = new RequestBuilder(2, false, "", false) {
            @Override
            protected RequestContext getRequestContext() {
                return context;
            }
        };
        // The catalog's rules are processed for record red, the query and the loopback address,
        // and the result goes to buildRequest along with the context.
        return builder.buildRequest(context, RuleListProcessor.processRuleSet(context.getCatalog().getRules(), "red", query,
            "127.0.0.1", RequestContextEnum.IS, Option.<String>none(), Collections.<IPAddressFilter>emptyList()), "127.0.0.1", false);
    }
}
