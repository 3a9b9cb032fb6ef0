package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for boolean values. Converts string values to
 * boolean values and back. "1" and "0" are accepted as true and false.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Boolean", "boolean", ""})
@SupportedTargets({Boolean.class, boolean.class})

public class BooleanStringConverter extends AttributeValueConverter<Boolean> {

	@Override
	public Boolean valueOf(CharSequence val) {
		if (val == null)
			return null;
		// "1" and "0" are checked first because Boolean.valueOf would read both as false.
		if (val.length() == 1) {
			if ("1".contentEquals(val))
				return Boolean.TRUE;
			if ("0".contentEquals(val))
				return Boolean.FALSE;
		}
		// Other text is true only if it equals "true", ignoring case. "yes", "" and " true" give
		// false rather than an error.
		return(null == val ? null : Boolean.valueOf(val.toString()));
	}
}
