/*
 * Contract for finding string converters by target class, either as a list of references or as one
 * converter.
 */
package com.priraro.converters.api;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;

import java.util.List;

@Contract
public interface StringConverterManager {

  public <T> List<Reference<StringConverter<T>>> getStringConverters(Class<T> clazz);
  public <T> StringConverter<T> getStringConverter(Class<T> clazz);
}
