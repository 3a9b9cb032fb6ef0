/*
 * Converts text to a MagnetUri through MagnetUri.create; the other direction comes from the
 * inherited base class, since only valueOf is overridden.
 */
package com.priraro.converters.impl;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;

import javax.inject.Singleton;

/**
 * Handles conversions to/from MagnetUri and String.
 */
@Singleton
@NamedAlias({"com.priraro.api.MagnetUri", ""})
@SupportedTargets(MagnetUri.class)
public class MagnetUriStringConverter extends AttributeValueConverter<MagnetUri> {
	@Override
	public MagnetUri valueOf(CharSequence val) {
		// Null input gives null output.
		return null == val ? null : MagnetUri.create(val.toString());
	}
}
