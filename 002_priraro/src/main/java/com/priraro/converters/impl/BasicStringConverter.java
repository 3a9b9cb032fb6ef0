package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Attribute converter for String values. Converts character sequences to
 * string values and back.
 * 
 */
@Singleton
@NamedAlias({"java.lang.String", ""})
@SupportedTargets({String.class})

public class BasicStringConverter extends AttributeValueConverter<String> {

	@Override
	public String valueOf(CharSequence val) {
		// Null maps to null. Writing back to text uses the toString inherited from
		// AttributeValueConverter, since it is not overridden here.
		return(null == val ? null : val.toString());
	}
}
