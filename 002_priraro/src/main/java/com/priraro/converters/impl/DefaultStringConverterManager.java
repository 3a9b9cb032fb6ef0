/*
 * Finds string converters for a target class by passing the injected list of converter references
 * to the inherited service lookup, with StringConverter as the contract and null as the last
 * argument.
 */
package com.priraro.converters.impl;

import com.priraro.common.api.Reference;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.api.StringConverterManager;
import com.priraro.core.api.Services;
import com.priraro.finders.impl.AbstractServiceFinder;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DefaultStringConverterManager extends AbstractServiceFinder implements StringConverterManager {

	/**
	 * Construct an instance.
	 *
	 * @param servicesRef a provider of the Magnet services.
	 */
	@Inject
	public DefaultStringConverterManager(Provider<Services> servicesRef) {
		super(servicesRef);
	}

	/**
	 * Filled by field injection after the constructor runs, so both lookup methods depend on
	 * injection having completed.
	 */
	@Inject
	@SuppressWarnings("unchecked")
	private List<Reference<StringConverter>> stringConverterRefs;
	
	@Override
	public <T> List<Reference<StringConverter<T>>> getStringConverters(Class<T> clazz) {
		// The raw List cast drops the generic type so the result can be returned as references to
		// StringConverter<T>, with no check of the elements.
		return (List) (getServices(StringConverter.class, stringConverterRefs, clazz, null));
	}

	@Override
	public <T> StringConverter<T> getStringConverter(Class<T> clazz) {
		return (StringConverter) getService(StringConverter.class, stringConverterRefs, clazz, null);
	}
	
}
