/*
 * Contract for two-way conversion between values of type T and their string form.
 */
package com.priraro.converters.api;

import com.priraro.inject.Contract;

@Contract
public interface StringConverter<T> {
  
  String toString(T val);
  T valueOf(CharSequence val);
}
