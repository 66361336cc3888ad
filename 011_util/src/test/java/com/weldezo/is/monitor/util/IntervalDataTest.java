/*
 * Checks one IntervalData end to end. It builds a ContextConfig with two selector keys, records
 * two requests and one error, and reads the stat map. It then merges a second interval's stats
 * under a context path and checks the sums. Format records only NUM_REQUESTS, STATUS_CODE and the
 * custom point quality. RootId has no SelectorKeyConfig, so it records every data point.
 */
package com.weldezo.is.monitor.util;

import com.weldezo.is.monitor.util.config.ContextConfig;
import com.weldezo.is.monitor.util.config.ContextConfigBuilder;
import com.weldezo.is.monitor.util.config.CustomDataPointConfigBuilder;
import com.weldezo.is.monitor.util.config.SelectorConfigConverter;
import com.weldezo.is.monitor.util.config.SelectorKeyConfigBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class IntervalDataTest {

  @Test
  public void requestStatistics() {
    ContextConfig config = ContextConfigBuilder.contextConfigBuilder()
        .selectorKeyList("RootId", "Format")
        .selectorKeyConfig(Collections.singletonMap("Format", SelectorKeyConfigBuilder.selectorKeyConfigBuilder()
            .dataPoints(SelectorConfigConverter.selectorConfigConverter().convert("NUM_REQUESTS , STATUS_CODE,quality"))))
        .customDataPointConfig(Collections.singletonMap("renderTime",
            CustomDataPointConfigBuilder.customDataPointConfigBuilder().aggregation("sum, Count, median")))
        .getProduct();
    Map<String, String> selectors = new HashMap<String, String>();
    selectors.put("RootId", "acme");
    selectors.put("Format", "jpg");
    selectors.put("Unconfigured", "x");
    Map<String, Map<String, String>> custom = Collections.singletonMap("Format", Collections.singletonMap("quality", "high"));

    IntervalData interval = new IntervalData(0, 60000);
    interval.addRequest(config, selectors, custom, 100, 1000, 1, 0, "/is/image/a", 200, false, true,
                        Collections.<String, Object>singletonMap("renderTime", 40));
    interval.addRequest(config, selectors, custom, 300, 500, 2, 1, "/is/image/a", 404, true, false,
                        Collections.<String, Object>singletonMap("renderTime", 60L));
    interval.addError(RequestInfo.requestInfo("/is/image/a", 404, 300, null), config, selectors,
                      Collections.<String, String>emptyMap());
    Map<String, Map<String, Map<String, Object>>> stats = interval.getStatMap(config);

    Map<String, Object> totals = stats.get(null).get(null);
    assertEquals(2, totals.get("NUM_TOTAL_REQUESTS"));
    // The totals are sums over both requests: bytes 1000 + 500 = 1500 and response time 100 + 300
    // = 400.
    assertEquals(1500L, totals.get("TOTAL_BYTES"));
    assertEquals(400L, totals.get("TOTAL_RESPONSE_TIME"));
    assertEquals(100L, totals.get("CUSTOM_RESPONSE_TIME"));
    assertEquals(1, totals.get("NUM_TOTAL_ERRORS"));
    // The expected array counts status 200 at index 2 and 404 at index 4.
    assertArrayEquals(new int[] {0, 0, 1, 0, 1, 0, 0}, (int[]) totals.get("NUM_STATUS_CODES"));
    // The custom values 40 (Integer) and 60L (Long) are summed as a double to 100.0, and counted
    // as 2.
    assertEquals(100.0, totals.get("renderTime.SUM"));
    assertEquals(2, totals.get("renderTime.COUNT"));
    assertEquals(1, stats.get("ReqPath").get("/is/image/a").get("TOTAL_OVERLAP"));
    assertEquals(1500L, stats.get("RootId").get("acme").get("TOTAL_BYTES"));
    Map<String, Object> jpg = stats.get("Format").get("jpg");
    assertEquals(2, jpg.get("NUM_TOTAL_REQUESTS"));
    assertEquals(2, jpg.get("quality.high"));
    // Format's data points leave out NUM_BYTES, so it gets no byte total.
    assertFalse(jpg.containsKey("TOTAL_BYTES"));
    // A selector missing from selectorKeyList gets no stats, even when the request carries a value
    // for it.
    assertFalse(stats.containsKey("Unconfigured"));
    // The error's RequestInfo has a null error text, so getErrorKey falls back to the status and
    // the key is "404".
    assertEquals(1, interval.getErrorsAsMap("RootId", "acme", 5).get("404").get(RequestErrorInfo.COUNT));

    IntervalData other = new IntervalData(0, 60000);
    other.addRequest(config, selectors, custom, 50, 10, 0, 0, "/is/image/b", 503, true, false,
                     Collections.<String, Object>singletonMap("renderTime", 5));
    Map<String, Map<String, Map<String, Map<String, Object>>>> byContext = new HashMap<String, Map<String, Map<String, Map<String, Object>>>>();
    byContext.put("ctx", stats);
    // The second interval's stats arrive under "/ctx". The last assertion expects them folded into
    // the existing "ctx" entry rather than added as a new key.
    IntervalData.mergeStatsByContext(byContext, Collections.singletonMap("/ctx", other.getStatMap(config)));

    Map<String, Object> merged = byContext.get("ctx").get(null).get(null);
    assertEquals(3, merged.get("NUM_TOTAL_REQUESTS"));
    assertEquals(1510L, merged.get("TOTAL_BYTES"));
    // The 503 of the merged request adds one at index 5.
    assertArrayEquals(new int[] {0, 0, 1, 0, 1, 1, 0}, (int[]) merged.get("NUM_STATUS_CODES"));
    assertEquals(105.0, merged.get("renderTime.SUM"));
    // Each of the three requests carried quality=high for Format, so the merged count is 3.
    assertEquals(3, byContext.get("ctx").get("Format").get("jpg").get("quality.high"));
    // Both intervals start at 0, so the merged start time stays 0.
    assertEquals(0L, merged.get("INTERVAL_START_TIME"));
    assertEquals(Arrays.asList("ctx"), Arrays.asList(byContext.keySet().toArray()));
  }
}
