package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for primitive data types. Converts string values to
 * integer type values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Integer", "int", ""})
@SupportedTargets({Integer.class, int.class})

public class IntegerStringConverter extends AttributeValueConverter<Integer> {

    @Override
    public Integer valueOf(CharSequence val) {
        // Decimal only, within int range. "2147483648", " 1" or "" throw NumberFormatException
        // instead of wrapping or trimming.
        return (null == val ? null : Integer.valueOf(val.toString()));
    }
}
