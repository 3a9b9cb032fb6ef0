package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Singleton;

/**
 * Attribute converter for URL.
 * 
 */
@Singleton
@NamedAlias({"java.net.URL"})
@SupportedTargets({URL.class})
public class UrlStringConverter extends AttributeValueConverter<URL> {

	/**
	 * convert URL to string
	 * @param val - URL object
	 * @return string representation of object Or null if the URL argument is null.
	 */
	@Override
	public String toString(URL val) {
		// The text is kept as given, without the ASCII escaping the URI converter applies.
		return null == val ? null : val.toString();
	}

	/**
	 * convert a string to URL object.
	 * @param val - an instance of CharSequence containing the string.
	 * @return URL instance built from the string. Null is returned if a MalformedURLException
	 * is encountered. 
	 */
	@Override
	public URL valueOf(CharSequence val) {
		if (null == val) {
			return null;
		}
		try {
			// Bad input does not throw. A missing or unknown protocol, as in "example", yields
			// null, the same as a null input.
			return new URL(val.toString());
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
