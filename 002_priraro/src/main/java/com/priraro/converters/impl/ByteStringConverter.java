package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for byte values. Converts string values to
 * byte values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Byte", "byte", ""})
@SupportedTargets({Byte.class, byte.class})

public class ByteStringConverter extends AttributeValueConverter<Byte> {

	@Override
	public Byte valueOf(CharSequence val) {
		// Accepts decimal -128 to 127. "128" or "0x1" throws NumberFormatException rather than
		// wrapping.
		return(null == val ? null : Byte.valueOf(val.toString()));
	}
}
