package com.priraro.attributes.api;

import com.priraro.converters.api.StringConverter;

/**
 *
 * The default variant of an attribute converter
 *
 * @param <T>
 *            The type being converted to/from a string
 *
 *
 */
public  abstract class  AttributeValueConverter<T> implements StringConverter<T> {

    @Override
    public String toString(T val) {
        // A null value converts to null rather than the string "null".
        return (null == val) ? null : val.toString();
    }

    public String objectToString(Object obj) {
        // Unchecked cast. A subclass that overrides toString with a concrete T makes a wrongly
        // typed obj throw ClassCastException through the bridge method.
        return toString((T) obj);
    }

}
