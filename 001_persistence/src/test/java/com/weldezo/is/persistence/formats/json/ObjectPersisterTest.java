/*
 * Round-trips an immutable Item through ObjectPersister, which the test drives with a Converter to
 * a mutable ItemBean, an InstanceFactory for new beans and PropertyMappings for the bean's name
 * and count. It checks that stored JSON loads back to equal values, that a persister with no
 * mappings loads a fresh bean, and which exception loading an unknown key raises.
 */
package com.weldezo.is.persistence.formats.json;

import com.weldezo.is.persistence.InstanceFactory;
import com.weldezo.is.persistence.PropertyMapping;
import com.weldezo.is.util.Converter;
import com.weldezo.is.util.collections.CollectionUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ObjectPersisterTest {

  /** The persisted value: immutable. */
  public static final class Item {
    final String name;
    final int count;

    Item(String name, int count) {
      this.name = name;
      this.count = count;
    }
  }

  /** Its intermediate bean. */
  public static final class ItemBean {
    private String name;
    private int count;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
  }

  /**
   * convert and revert copy both fields by hand, so they must change together with Item and
   * ItemBean.
   */
  private static final Converter<Item, ItemBean> CONVERTER = new Converter<Item, ItemBean>(Item.class, ItemBean.class) {
    @NotNull
    public ItemBean convert(@NotNull Item src) {
      ItemBean bean = new ItemBean();
      bean.setName(src.name);
      bean.setCount(src.count);
      return bean;
    }

    @NotNull
    public Item revert(@NotNull ItemBean src) {
      return new Item(src.getName(), src.getCount());
    }
  };

  @Test
  public void storesAndLoadsThroughTheBean() throws Exception {
    List<PropertyMapping<ItemBean, ?>> mappings = CollectionUtil.<PropertyMapping<ItemBean, ?>>listOf(
        PropertyMapping.propertyMapping(new QName("urn:test", "name"), ItemBean.class, "name"),
        PropertyMapping.propertyMapping(new QName("count"), ItemBean.class, "count"));
    ObjectPersister<Item, ItemBean> persister =
        ObjectPersister.objectPersister(CONVERTER, InstanceFactory.instanceFactory(ItemBean.class), mappings);

    StringWriter out = new StringWriter();
    // The name holds a quote and a newline, so the round trip passes through JsonGenerator's
    // escaping and JsonTokenizer's unescaping.
    persister.store(new Item("a \"b\"\n", 42), out);
    Item item = persister.load(JsonTokenizer.jsonTokenizer(new StringReader(out.toString())));
    assertEquals("a \"b\"\n", item.name);
    assertEquals(42, item.count);

    ObjectPersister<Item, ItemBean> noProperties = ObjectPersister.objectPersister(
        CONVERTER, InstanceFactory.instanceFactory(ItemBean.class), CollectionUtil.<PropertyMapping<ItemBean, ?>>listOf());
    StringWriter empty = new StringWriter();
    noProperties.store(new Item("c", 7), empty);
    // With no mappings, none of the item's values are kept. The loaded bean keeps int's default,
    // so the count comes back as 0, not 7.
    assertEquals(0, noProperties.load(JsonTokenizer.jsonTokenizer(new StringReader(empty.toString()))).count);

    try {
      // The key size matches no mapping; the test expects an IllegalArgumentException with the
      // message "No value for size".
      persister.load(JsonTokenizer.jsonTokenizer(new StringReader("{\"count\": 1, \"size\": 2}")));
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("No value for size", e.getMessage());
    }
  }
}
