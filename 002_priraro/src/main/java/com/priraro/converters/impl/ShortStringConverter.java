package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for short values. Converts string values to
 * short values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Short", "short", ""})
@SupportedTargets({Short.class, short.class})

public class ShortStringConverter extends AttributeValueConverter<Short> {

	@Override
	public Short valueOf(CharSequence val) {
		// Accepts -32768 to 32767. Text such as "40000" throws NumberFormatException rather than
		// wrapping.
		return(null == val ? null : Short.valueOf(val.toString()));
	}
}
