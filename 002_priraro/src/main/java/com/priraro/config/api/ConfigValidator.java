package com.priraro.config.api;

import com.priraro.common.MVMap;
import com.priraro.common.SimpleReferenceWriteable;

/**
 * Assesses a bean built from configuration and tells if it is suitable for
 * injection.
 */
public interface ConfigValidator<T> {
  /**
   * @param bean configuration to validate
   * @param optionalErrors a map where implementor can add any errors
   *        that record the validation issues.
   * @return true if the bean is valid
   */
  public boolean isValid(T bean, SimpleReferenceWriteable<MVMap<String, String>> optionalErrors);

}
