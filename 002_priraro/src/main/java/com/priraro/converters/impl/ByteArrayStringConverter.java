package com.priraro.converters.impl;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;

import javax.inject.Singleton;

import org.apache.commons.codec.binary.Base64;

/**
 * Attribute converter for byte arrays. Converts Base64 string values to
 * byte arrays and back.
 * 
 */
@Singleton
@SupportedTargets({Byte[].class, byte[].class})

public class ByteArrayStringConverter extends AttributeValueConverter<byte[]> {

	@Override
	public String toString(byte[] val) {
		// Encodes without line breaks, e.g. bytes {1,2,3} become "AQID".
		return(null == val ? null : new String(Base64.encodeBase64(val)));
	}

	@Override
	public byte[] valueOf(CharSequence val) {
		// getBytes() uses the platform charset, which is fine because Base64 text is plain ASCII.
		return(null == val ? null : Base64.decodeBase64(val.toString().getBytes()));
	}
}
