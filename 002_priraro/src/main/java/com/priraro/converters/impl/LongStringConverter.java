package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for long values. Converts string values to
 * long values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Long", "long", ""})
@SupportedTargets({Long.class, long.class})

public class LongStringConverter extends AttributeValueConverter<Long> {

	@Override
	public Long valueOf(CharSequence val) {
		// Decimal only. A trailing "L" as in "5L", or a value past Long.MAX_VALUE, throws
		// NumberFormatException.
		return(null == val ? null : Long.valueOf(val.toString()));
	}
}
