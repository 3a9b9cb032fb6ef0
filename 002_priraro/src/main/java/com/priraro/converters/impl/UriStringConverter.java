package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.net.URI;

import javax.inject.Singleton;

/**
 * Attribute converter for URI.
 * 
 */

@Singleton
@NamedAlias({"java.net.URI", ""})
@SupportedTargets({URI.class})
public class UriStringConverter extends AttributeValueConverter<URI> {

	/**
	 * convert URI to string
	 * @param val - URI object
	 * @return ASCII string representation of object Or null if the URI argument is null.
	 */
	@Override
	public String toString(URI val) {
		// toASCIIString percent-encodes non-ASCII characters, so "é" comes back as "%C3%A9".
		return null == val ? null : val.toASCIIString();
	}

	/**
	 * convert a string representing URI into URI object
	 * @param val - an instance of CharSequence containing the string.
	 * @return URI instance built from the string. 
	 * @throws IllegalArgumentException - if a string cannot be converted.
	 */
	@Override
	public URI valueOf(CharSequence val) {
		if (null == val)
			return null;
		// URI.create wraps URISyntaxException in IllegalArgumentException. Relative references
		// such as "a/b" are accepted.
		return URI.create(val.toString());
	}
}
