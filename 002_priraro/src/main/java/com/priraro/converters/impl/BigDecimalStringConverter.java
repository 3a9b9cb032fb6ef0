package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.math.BigDecimal;

import javax.inject.Singleton;

/**
 * Attribute converter for BigDecimal. Converts string values to
 * BigDecimal values and back.
 * 
 */
@Singleton
@NamedAlias({"java.math.BigDecimal", ""})
@SupportedTargets({BigDecimal.class})

public class BigDecimalStringConverter extends AttributeValueConverter<BigDecimal> {

	@Override
	public BigDecimal valueOf(CharSequence val) {
		// Throws NumberFormatException for text such as "" or "1,5". "1.50" keeps scale 2, so it
		// is not equal to "1.5" under equals().
		return(null == val ? null : new BigDecimal(val.toString()));
	}
}
