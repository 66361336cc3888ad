/*
 * Tests ClassScanner, which collects the types reachable from a root class under their derived
 * QNames, and SchemaUtils, which loads an XSD resource and resolves element types.
 */
package com.weldezo.is.persistence.util;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SchemaIntrospectionTest {

  public static class Order {
    public Customer customer;
    public List<Line> lines;
  }

  @XmlType(name = "client", namespace = "urn:crm")
  public static class Customer {
    public String name;
  }

  public static class Line {
    private Product product;

    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
  }

  public static class Product {
  }

  @Test
  public void scansTypesReachableFromRoot() {
    // Order reaches Customer through a public field, Line through the element type of a List
    // field, and Product through Line's getter and setter. The expected names are lower-cased
    // simple names in urn:test, except Customer, which takes its @XmlType name and namespace.
    Map<QName, Class<?>> names = ClassScanner.scanTypes("urn:test", Order.class);
    assertEquals(4, names.size());
    assertEquals(Order.class, names.get(new QName("urn:test", "order")));
    assertEquals(Customer.class, names.get(new QName("urn:crm", "client")));
    assertEquals(Line.class, names.get(new QName("urn:test", "line")));
    assertEquals(Product.class, names.get(new QName("urn:test", "product")));
  }

  @Test
  public void resolvesElementType() throws Exception {
    XmlSchema schema = SchemaUtils.loadSchema(getClass(), "order.xsd");
    XmlSchemaElement order = schema.getElementByName(new QName("urn:test", "order"));
    XmlSchemaType type = SchemaUtils.getSchemaType(order);
    assertEquals(new QName("urn:test", "orderType"), type.getQName());
    XmlSchemaElement line = SchemaUtils.elements((XmlSchemaComplexType) type).iterator().next();
    assertEquals("line", line.getName());
    // The element line's type is expected to be the built-in string type of the XML Schema
    // namespace.
    assertEquals(new QName("http://www.w3.org/2001/XMLSchema", "string"), SchemaUtils.getSchemaType(line).getQName());
  }
}
