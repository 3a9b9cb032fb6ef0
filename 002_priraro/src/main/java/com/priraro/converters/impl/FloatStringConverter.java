package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for float values. Converts string values to
 * float values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Float", "float", ""})
@SupportedTargets({Float.class, float.class})

public class FloatStringConverter extends AttributeValueConverter<Float> {

	@Override
	public Float valueOf(CharSequence val) {
		// Values past float range give Infinity rather than an error, e.g. "1e39" becomes
		// POSITIVE_INFINITY.
		return(null == val ? null : Float.valueOf(val.toString()));
	}
}
