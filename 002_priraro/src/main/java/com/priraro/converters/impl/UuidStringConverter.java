/*
 * Converts between a UUID and its text form, with null passed through as null in both directions.
 */
package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.util.UUID;

import javax.inject.Singleton;

/**
 * Converter for UUID class
 */
@Singleton
@NamedAlias({"java.util.UUID"})
@SupportedTargets({UUID.class})
public class UuidStringConverter extends AttributeValueConverter<UUID> {
    @Override
    public String toString(UUID val) {
        return null == val ? null : val.toString();
    }

    @Override
    public UUID valueOf(CharSequence val) {
        // Text that is not in UUID form makes UUID.fromString throw an IllegalArgumentException.
        return null == val ? null : UUID.fromString(val.toString());
    }
}
