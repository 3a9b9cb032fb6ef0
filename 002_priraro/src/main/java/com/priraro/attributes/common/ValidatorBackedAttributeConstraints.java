/*
 * Combines validators into one AttributeConstraints whose maximum size is the smallest limit
 * reported by any of them, or null when none reports one. Instances come only from Builder. A
 * builder given no validators yields a shared constant that reports no limit.
 */
package com.priraro.attributes.common;

import com.priraro.attributes.api.AttributeConstraints;
import com.priraro.attributes.api.AttributeValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of AttributeConstraints.
 *
 */
public class ValidatorBackedAttributeConstraints implements AttributeConstraints {

  /**
   * This is the builder's own list, not a copy. Validators added to the same builder after build
   * therefore also appear in instances it already built.
   */
  private final List<AttributeValidator> attributeValidators;

  private ValidatorBackedAttributeConstraints(List<AttributeValidator> attributeValidators) {
    this.attributeValidators = attributeValidators;
  }

  @Override
  public Integer getMaxSize() {
    // Validators returning null are skipped. For example, limits of 100, null and 40 give 100,
    // then 40, so the result is 40.
    Integer max = null;
    for (AttributeValidator validator : attributeValidators) {
      final Integer max1 = validator.getMaxSize();
      if (max1 != null) {
        if (max == null) {
          max = max1;
        } else {
          max = Math.min(max, max1);
        }
      }
    }
    return max;
  }

  /**
   * A builder for ValidatorBackedAttributeConstraints instances
   */
  public static class Builder {
    private List<AttributeValidator> attributeValidators = null;

    /**
     * A null validator is rejected at once. The list is created lazily on the first add, and the
     * builder is returned for chaining.
     */
    public Builder addAttributeValidator(AttributeValidator validator) {
      if (validator == null) {
        throw new NullPointerException();
      }
      if (attributeValidators == null) {
        attributeValidators = new ArrayList<AttributeValidator>();
      }
      attributeValidators.add(validator);
      return this;
    }

    public AttributeConstraints build() {
      // A null list means nothing was added, so the shared no-limit instance is returned instead
      // of a new object.
      return attributeValidators == null
          ? DefaultAttributeConstraints.THE_ONE
          : new ValidatorBackedAttributeConstraints(attributeValidators);
    }
  }

  private static class DefaultAttributeConstraints implements AttributeConstraints {
    final static DefaultAttributeConstraints THE_ONE = new DefaultAttributeConstraints();

    @Override
    public Integer getMaxSize() {
      return null;
    }
  }
}
