package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for double values. Converts string values to
 * double values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Double", "double", ""})
@SupportedTargets({Double.class, double.class})

public class DoubleStringConverter extends AttributeValueConverter<Double> {

	@Override
	public Double valueOf(CharSequence val) {
		// Accepts "1e3", "NaN" and "Infinity", and trims surrounding whitespace. "" throws
		// NumberFormatException.
		return(null == val ? null : Double.valueOf(val.toString()));
	}
}
