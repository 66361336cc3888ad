/*
 * Stores a template's schema name and target class, so subclasses only implement the
 * three-argument getBuilder. The interface's one-argument getBuilder forwards to it with the
 * stored pair, and toString shows them as name->class.
 */
package com.weldezo.is.remoting.templates;

import com.weldezo.is.remoting.SchemaProcessor;
import com.weldezo.is.remoting.builders.SerializerBuilder;

import javax.xml.namespace.QName;

import org.jetbrains.annotations.NotNull;

public abstract class SerializerBuilderTemplateAdapter<T> implements SerializerBuilderTemplate<T> {

  @NotNull
  private final QName qName;

  @NotNull
  private final Class<T> targetClass;

  protected SerializerBuilderTemplateAdapter(@NotNull QName qName, @NotNull Class<T> targetClass) {
    this.qName = qName;
    this.targetClass = targetClass;
  }

  /**
   * Receives the stored name and class on every call of the interface's getBuilder.
   */
  @NotNull
  public abstract SerializerBuilder<T> getBuilder(@NotNull QName qName, @NotNull Class<T> targetClass,
                                                  @NotNull SchemaProcessor schemaProcessor);

  @Override
  @NotNull
  public SerializerBuilder<T> getBuilder(@NotNull SchemaProcessor schemaProcessor) {
    return getBuilder(qName, targetClass, schemaProcessor);
  }

  @Override
  @NotNull
  public Class<T> getTargetClass() {
    return targetClass;
  }

  @NotNull
  @Override
  public String toString() {
    return qName + "->" + targetClass.getName();
  }
}
