package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.math.BigInteger;

import javax.inject.Singleton;

/**
 * Attribute converter for BigInteger. Converts string values to
 * BigInteger values and back.
 * 
 */
@Singleton
@NamedAlias({"java.math.BigInteger", ""})
@SupportedTargets({BigInteger.class})

public class BigIntegerStringConverter extends AttributeValueConverter<BigInteger> {

	@Override
	public BigInteger valueOf(CharSequence val) {
		// Only decimal digits with an optional sign parse. "1.0", "", or text with spaces around
		// it throws NumberFormatException, but size is unbounded.
		return(null == val ? null : new BigInteger(val.toString()));
	}
}
