package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Singleton;

/**
 * Attribute converter for the Date object.
 * 
 * String representation of date is in ISO8601 format. 'yyyy-MM-dd'T'HH:mm:ss'Z''
 * UTC ('Z') is used to create a string representation of date time.
 * 
 * sample - 2011-12-03T10:15:30Z
 */
@Singleton
@NamedAlias({"java.util.Date", ""})
@SupportedTargets({Date.class})
public class DateStringConverter extends AttributeValueConverter<Date> {
	/**
	 * ISO 8601 compliant time format String.
	 */
	private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Get a ISO8601 date formatter for string. It is set to use UTC timezone.
	 * 
	 * @return ISO8601 date formatter.
	 */
	private SimpleDateFormat getFormatter() {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// A new formatter is made on every call because SimpleDateFormat holds mutable state, is
		// not thread-safe, and this converter is a singleton.
		SimpleDateFormat formatter = new SimpleDateFormat(ISO_DATE_FORMAT);
		// Without this the formatter would use the JVM default zone, and the literal 'Z' would
		// label local time as UTC.
		formatter.setTimeZone(utc);
		return formatter;
	}

	@Override
	public String toString(Date val) {
		return null == val ? null : getFormatter().format(val);
	}

	/**
	 * Parse an iso8601 date time string.
	 * 
	 * @param val the date time string
	 * @return the parsed date, or null if val is null
	 * @throws IllegalArgumentException if the string cannot be parsed
	 */
	@Override
	public Date valueOf(CharSequence val) {
		if (null == val)
			return null;
		val.toString();
		try {
			// Parsing is lenient, so month 13 rolls over into the next year. Milliseconds or
			// offsets other than a literal Z fail to parse.
			return getFormatter().parse(val.toString());
		} catch (ParseException e) {
			// The checked ParseException becomes the cause, and the message carries the input
			// text.
			IllegalArgumentException iae = new IllegalArgumentException(val
					.toString());
			iae.initCause(e);
			throw iae;
		}
	}
}
