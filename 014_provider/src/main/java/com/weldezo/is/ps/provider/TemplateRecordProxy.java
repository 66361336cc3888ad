package com.weldezo.is.ps.provider;

import com.weldezo.is.catalog.client.ObjectRecordDecorator;
import com.weldezo.is.provider.catalog.ObjectRecord;

import org.jetbrains.annotations.NotNull;

/**
 * The record a template= names, standing in for the requested record where the request takes its
 * base modifiers, image, mask, anchor and caching times from.
 */
public class TemplateRecordProxy extends ObjectRecordDecorator {
    public TemplateRecordProxy(@NotNull ObjectRecord template) {
        super(template);
    }
}
