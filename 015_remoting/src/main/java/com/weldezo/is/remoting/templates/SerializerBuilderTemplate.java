package com.weldezo.is.remoting.templates;

import com.weldezo.is.remoting.SchemaProcessor;
import com.weldezo.is.remoting.builders.SerializerBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * How the schema type of one name is built into values of a Java class: each build gets a new builder.
 */
public interface SerializerBuilderTemplate<T> {

  @NotNull
  SerializerBuilder<T> getBuilder(@NotNull SchemaProcessor schemaProcessor);

  @NotNull
  Class<T> getTargetClass();
}
