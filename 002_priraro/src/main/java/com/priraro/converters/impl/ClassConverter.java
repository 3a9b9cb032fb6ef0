/*
 * Converts between a Class and its fully qualified name, using getName for output and
 * Class.forName for input, with null passed through in both directions.
 */
package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Convert a class name into a class
 *
 */
@Singleton
@NamedAlias({"java.lang.Class"})
@SupportedTargets({Class.class})
public class ClassConverter extends AttributeValueConverter<Class> {

	@Override
	public String toString(Class val) {
		return null == val ? null : val.getName();
	}

	@Override
	public Class valueOf(CharSequence val) {
		try {
			return(null == val ? null : Class.forName(val.toString()));
		} catch (ClassNotFoundException e) {
			// A name that cannot be loaded surfaces as the unchecked PlatformRuntimeException, so
			// callers need no checked exception handling.
			throw new PlatformRuntimeException(e);
		}
	}
}
