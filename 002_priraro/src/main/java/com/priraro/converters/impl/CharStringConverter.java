package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for char values. Converts string values to
 * character values (the first character) and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.Character", "char", ""})
@SupportedTargets({Character.class, char.class})
public class CharStringConverter extends AttributeValueConverter<Character> {

	@Override
	public Character valueOf(CharSequence val) {
		// Empty text gives null, like a null input. Longer text keeps only its first char, so
		// "abc" becomes 'a'.
		return((null == val) || (0 == val.length()) ? null : Character.valueOf(val.charAt(0)));
	}
}
