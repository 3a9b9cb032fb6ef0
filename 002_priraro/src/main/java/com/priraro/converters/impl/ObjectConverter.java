package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;

/**
 * Converter for Object values. Converting strings back to an Object is not
 * supported.
 * 
 */
public class ObjectConverter extends AttributeValueConverter<Object> {

    /**
     * Throws for every input, including null. Only the inherited toString direction can be used.
     */
    @Override
    public Object valueOf(CharSequence val) {
        // This should never be called
        throw new UnsupportedOperationException(
                "strings should not be converted to Object");
    }

}
