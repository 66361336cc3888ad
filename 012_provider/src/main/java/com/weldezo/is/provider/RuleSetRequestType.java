/*
 * Holds the set of request contexts that a rule set applies to, and answers membership checks for
 * an actual request context. For XML, the Adapter maps each instance to a Builder that carries the
 * same contexts as a public array, and getProduct turns the array back into an instance. Equality
 * and hashing depend only on the set of contexts.
 */
package com.weldezo.is.provider;

import com.weldezo.is.util.Factory;
import com.weldezo.is.util.StringMerger;
import com.weldezo.is.util.collections.CollectionUtil;
import com.weldezo.is.util.text.ParsingException;
import com.weldezo.is.util.xml.NullSafeXmlAdapter;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Binds this type to XML through Adapter, with Builder as the form that is actually marshalled.
 */
@XmlJavaTypeAdapter(type = RuleSetRequestType.Builder.class, value = RuleSetRequestType.Adapter.class)
public class RuleSetRequestType implements Serializable {
  /**
   * EnumSet iterates in enum declaration order, which fixes the order that toString writes.
   */
  private final Set<RequestContextEnum> requestTypes = EnumSet.noneOf(RequestContextEnum.class);

  /**
   * Contains IS, IR and STATIC, as filled in by the private no-argument constructor.
   */
  public static final RuleSetRequestType ALLOW_ALL = new RuleSetRequestType();

  /**
   * Duplicate arguments collapse into one member of the set.
   */
  public static RuleSetRequestType ruleSetRequestTypeOf(
    RequestContextEnum... requestTypes) {
    return new RuleSetRequestType(CollectionUtil.setOf(requestTypes));
  }

  /**
   * The entries are added to this object's own EnumSet, so later changes to the argument set do
   * not reach it.
   */
  public RuleSetRequestType(Set<RequestContextEnum> requestTypes) {
    for (RequestContextEnum requestType : requestTypes) {
      this.requestTypes.add(requestType);
    }
  }

  private RuleSetRequestType() {
    requestTypes.add(RequestContextEnum.IS);
    requestTypes.add(RequestContextEnum.IR);
    requestTypes.add(RequestContextEnum.STATIC);
  }

  public boolean checkRequestType(RequestContextEnum actualRequestType) {
    return requestTypes.contains(actualRequestType);
  }

  @NotNull
  @Override
  public String toString() {
    // Writes the lower-cased names joined by commas, e.g. a set holding only IS gives "is".
    final StringMerger merger = new StringMerger(",");
    for (RequestContextEnum requestType : requestTypes) {
      merger.append(requestType.name().toLowerCase());
    }
    return merger.toString();
  }

  /**
   * Two instances are equal when their context sets hold the same members, whatever order they
   * were given in.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    RuleSetRequestType that = (RuleSetRequestType)obj;
    if (!requestTypes.equals(that.requestTypes))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    return requestTypes.hashCode();
  }

  @XmlType(name = "ruleSetRequestType")
  public static class Builder implements Factory<RuleSetRequestType> {
    /**
     * Public so the XML binding can read and write the contexts through this field.
     */
    public RequestContextEnum[] requestTypes = new RequestContextEnum[0];
    
    /**
     * Starts from the members of ALLOW_ALL, so a Builder made without arguments yields a product
     * equal to ALLOW_ALL unless its array is reassigned.
     */
    public Builder() {
      this(ALLOW_ALL);
    }

    public Builder(@NotNull RuleSetRequestType ruleSetRequestType) {
      requestTypes = ruleSetRequestType.requestTypes.toArray(new RequestContextEnum[ruleSetRequestType.requestTypes.size()]);
    }

    @NotNull
    @Override
    public RuleSetRequestType getProduct() {
      // Duplicates in the array collapse; an empty array gives an empty set, for which
      // checkRequestType returns false for every context.
      Set<RequestContextEnum> requestTypeSet = EnumSet.noneOf(RequestContextEnum.class);
      for (RequestContextEnum requestType : requestTypes) {
        requestTypeSet.add(requestType);
      }
      return new RuleSetRequestType(requestTypeSet);
    }
  }
  
  /**
   * Converts between the instance and its Builder form: marshalling copies the contexts into a
   * Builder, and unmarshalling rebuilds the instance through getProduct.
   */
  public static class Adapter extends NullSafeXmlAdapter<Builder, RuleSetRequestType> {
    public Adapter() {
      super(Builder.class, RuleSetRequestType.class);
    }

    @Override
    @NotNull
    protected Builder doMarshal(@NotNull RuleSetRequestType v) {
      return new RuleSetRequestType.Builder(v);
    }

    @Override
    @NotNull
    protected RuleSetRequestType doUnmarshal(@NotNull Builder v) throws ParsingException {
      return v.getProduct();
    }
  }
}
