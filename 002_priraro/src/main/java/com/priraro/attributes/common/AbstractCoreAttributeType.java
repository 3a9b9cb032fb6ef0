/*
 * Describes one attribute type that serves as both its own fluent builder and the finished,
 * optionally read-only result. Callers chain setters such as name, required, multiValued and
 * addValidator, then call build(), which turns the collected validators into one
 * AttributeConstraints and drops the validator builder. The required, secure, multiValued,
 * visible, indexed and searchable setters throw once the type is read-only; name, description,
 * ranking, serialized and component names and the default value stay changeable. The class given
 * at construction maps to an AttributeType.Type through getType, equality compares class, names,
 * description, flags and default value, and hashing and ordering use the name alone.
 */
package com.priraro.attributes.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeConstraints;
import com.priraro.attributes.api.AttributeConstraintsBuilder;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.AttributeTypeBuilder;
import com.priraro.attributes.api.AttributeValidator;
import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.api.Data;
import com.priraro.common.PicoUtils;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Reference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply getValueConverter, which the default-value string methods call; copy always
 * throws here, and getComponentValueConverter throws whenever a component class is set, so such
 * subclasses must override them.
 */
public abstract class AbstractCoreAttributeType<T> implements AttributeTypeBuilder<T>,
    AttributeType<T>, Comparable<AttributeType>, ReadOnlyTarget {

  /**
   * Java class of the attribute's values; getActualType and getClassName are derived from it, and
   * equals compares it by identity.
   */
  private final Class<?> typeT;
  /**
   * Element class for container types such as List or Map; null means no component, so
   * getComponentType and getComponentValueConverter both return null.
   */
  private final Class<?> componentClass;

  private String name = "";
  /**
   * Starts as null, unlike name and description, which start empty.
   */
  private String serializedName;
  private String componentName = null;
  private String description = "";
  private int    ranking = AttributeType.DEFAULT_RANKING;
  private boolean required = false;
  private boolean secured = false;
  private boolean multiValued = false;
  private boolean searchable = false;
  private boolean visible = false;
  private boolean indexed = false;
  private T     defaultValue;
  /**
   * One-way flag: setReadOnly and readOnly() set it, and nothing here clears it.
   */
  private boolean readOnly;

  /**
   * Collects validators until build(), which sets this field to null, so addValidator has to be
   * called before build().
   */
  private ValidatorBackedAttributeConstraints.Builder constraintsBuilder = new ValidatorBackedAttributeConstraints.Builder();
  /**
   * Stays null until build() or a ConstraintBuilder's build() fills it.
   */
  private AttributeConstraints attributeConstraints = null;

  protected AbstractCoreAttributeType() {
    // Object.class maps to Type.OBJECT in getType.
    this(Object.class, null);
  }

  protected AbstractCoreAttributeType(final Class<?> t) {
    this(t,null);
  }

  protected AbstractCoreAttributeType(final Class<?> t, final Class<?> componentClass) {
    // Checked only when assertions are enabled; otherwise a null class goes unnoticed until
    // getClassName dereferences it.
    assert t != null;
    typeT = t;
    this.componentClass = componentClass;
  }

  @Override
  public Class<?> getActualClass() {
    return typeT;
  }

  @Override
  public String getClassName() {
    return typeT.getName();
  }

  @Override
  public Class<?> getComponentClass() {
    return componentClass;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Unlike the boolean flag setters, renaming skips the read-only check.
   */
  @Override
  public AttributeTypeBuilder<T> name(final String value) {
    name = value;
    return this;
  }

  @Override
  public String getSerializedName() {
    return serializedName;
  }

  public void setSerializedName(final String value) {
    serializedName = value;
  }

  @Override
  public AttributeTypeBuilder<T> serializedName(final String value) {
    serializedName = value;
    return this;
  }

  @Override
  public String getComponentName() {
    return componentName;
  }

  @Override
  public AttributeTypeBuilder<T> componentName(String value) {
    componentName = value;
    return this;
  }

  public void setComponentName(String value) {
    componentName = value;
  }

  @Override
  public String getDescription() {
  return description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  @Override
  public AttributeTypeBuilder<T> description(final String value) {
    description = value;
    return this;
  }

  @Override
  public int getRanking() {
    return ranking;
  }

  public void setRanking(int ranking) {
    this.ranking = ranking;
  }

  @Override
  public AttributeTypeBuilder<T> ranking(final int value) {
    ranking = value;
    return this;
  }

  @Override
  public boolean isRequired() {
    return required;
  }

  @Override
  public AttributeTypeBuilder<T> required(final boolean value) {
    // Throws IllegalStateException through assertNotReadOnly once the type is read-only; the other
    // flag setters below behave the same way.
    assertNotReadOnly();
    required = value;
    return this;
  }

  @Override
  public boolean isSecuritySensitive() {
    return secured;
  }

  @Override
  public AttributeTypeBuilder<T> secure(final boolean value) {
    assertNotReadOnly();
    secured = value;
    return this;
  }

  @Override
  public boolean isMultiValued() {
    return multiValued;
  }

  @Override
  public AttributeTypeBuilder<T> multiValued(final boolean value) {
    assertNotReadOnly();
    multiValued = value;
    return this;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public AttributeTypeBuilder<T> visible(final boolean value) {
    assertNotReadOnly();
    visible = value;
    return this;
  }

  @Override
  public boolean isIndexed() {
    return indexed;
  }

  @Override
  public AttributeTypeBuilder<T> indexed(final boolean value) {
    assertNotReadOnly();
    indexed = value;
    return this;
  }

  @Override
  public boolean isSearchable() {
    return searchable;
  }

  @Override
  public AttributeTypeBuilder<T> searchable(final boolean value) {
    assertNotReadOnly();
    searchable = value;
    return this;
  }

  /**
   * Has no read-only check and returns the concrete type, so subclass-specific calls can still be
   * chained after it.
   */
  @Override
  public AbstractCoreAttributeType<T> defaultValue(final T defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  @Override
  public T getDefaultValue() {
    return defaultValue;
  }

  @Override
  public String getDefaultValueAsString() {
    // A null default returns null here and is never passed to the converter.
    if (defaultValue != null) {
      return getValueConverter().toString(defaultValue);
    }
    return null;
  }

  @Override
  public AttributeTypeBuilder<T> defaultValueAsString(String defaultValue) {
    // Parses the text with the converter and stores the result through defaultValue, so both paths
    // end in the same field.
    return defaultValue(getValueConverter().valueOf(defaultValue));
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public void setReadOnly() {
    readOnly = true;
  }

  @Override
  public AttributeTypeBuilder<T> readOnly() {
    setReadOnly();
    return this;
  }

  @Override
  public AttributeTypeBuilder<T> addValidator(AttributeValidator validator) {
    constraintsBuilder.addAttributeValidator(validator);
    return this;
  }

  @Override
  public AttributeConstraints getConstraints() {
    return attributeConstraints;
  }

  /**
   * The exception carries no message; the caller's stack trace identifies which setter was
   * rejected.
   */
  protected void assertNotReadOnly() {
    if (isReadOnly()) {
      throw new IllegalStateException();
    }
  }

  @Override
  public AttributeType<T> build() {
    // On the first call with no constraints set, the validators become the constraints. If a
    // ConstraintBuilder already installed constraints, those are kept and the validators are
    // dropped. A second call finds a null builder and keeps whatever is already there.
    attributeConstraints = constraintsBuilder != null && attributeConstraints == null ? constraintsBuilder.build() : attributeConstraints;
    constraintsBuilder = null;
    return this;
  }

  @Override
  public AttributeValueConverter<?> getComponentValueConverter() {
    // Only types built with a component class reach the exception.
    if (componentClass == null) {
      return null;
    } else {
      throw new UnsupportedOperationException("getComponentValueConverter must be explicitly implemented for type with component");
    }
  }

  @Override
  public T copy(Object toCopy) {
    throw new UnsupportedOperationException("copy must be explicitly implemented for sub type");
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public int hashCode() {
    // Uses only the name, which equals also compares, so equal objects always hash alike.
    return getName().hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    // isInstance is false for null, so equals(null) returns false.
    if (!AttributeType.class.isInstance(obj)) {
      return false;
    }
    final AttributeType<?> another = (AttributeType<?>) AttributeType.class.cast(obj);
    // Class objects are compared by identity, so List and ArrayList types are unequal even with
    // identical settings.
    if (getActualClass() != another.getActualClass()) {
      return false;
    }
    if (!PicoUtils.eq(getName(), another.getName())) {
      return false;
    }
    if (!PicoUtils.eq(getSerializedName(), another.getSerializedName())) {
      return false;
    }
    if (!PicoUtils.eq(getDescription(), another.getDescription())) {
      return false;
    }
    if (isRequired() != another.isRequired()) {
      return false;
    }
    if (isSecuritySensitive() != another.isSecuritySensitive()) {
      return false;
    }
    if (isMultiValued() != another.isMultiValued()) {
      return false;
    }
    if (isSearchable() != another.isSearchable()) {
      return false;
    }
    if (isVisible() != another.isVisible()) {
      return false;
    }
    if (isIndexed() != another.isIndexed()) {
      return false;
    }
    if (!PicoUtils.eq(getDefaultValue(), another.getDefaultValue())) {
      return false;
    }
    return true;
  }

  @Override
  public AttributeType.Type getActualType() {
    return getType(typeT);
  }

  @Override
  public AttributeType.Type getComponentType() {
    return componentClass != null ? getType(componentClass) : null;
  }

  /**
   * Alternative to the validator path: builds constraints that carry only a maximum size and
   * installs them directly on the parent.
   */
  public static class ConstraintBuilder<T> implements AttributeConstraintsBuilder<T> {

    final AbstractCoreAttributeType<T> parentBuilder;
    Integer maxSize;

    ConstraintBuilder(AbstractCoreAttributeType<T> parent) {
      this.parentBuilder = parent;
    }

    @Override
    public void setMaxSize(Integer maxSize) {
      this.maxSize = maxSize;
    }

    @Override
    public AttributeTypeBuilder<T> build() {
      // Copied into a final local so the anonymous class keeps this snapshot; a later setMaxSize
      // does not change constraints that were already built.
      final Integer finalMaxSize = maxSize;
      AttributeConstraints constraints = new AttributeConstraints() {
        @Override
        public Integer getMaxSize() {
          return finalMaxSize;
        }
      };
      // Replaces any existing constraints, including ones from the parent's build(); if this runs
      // first, the parent's build() keeps them and ignores the validators.
      parentBuilder.attributeConstraints = constraints;
      return parentBuilder;
    }
  }

  @Override
  public AttributeConstraintsBuilder addConstraints() {
    return new ConstraintBuilder<T>(this);
  }

  @Override
  public int compareTo(final AttributeType o) {
    // Orders by case-sensitive String comparison of names only, whereas equals checks many more
    // fields.
    return name.compareTo(o.getName());
  }

  /**
   * Matches exact classes only: ArrayList.class is not List.class and java.sql.Timestamp is not
   * Date, so both fall through. Primitive classes such as int.class also fall through. Each of
   * these reaches the IllegalArgumentException at the end.
   */
  protected AttributeType.Type getType(final Class<?> clazz) {
    if (String.class.equals(clazz)) {
      return AttributeType.Type.STRING;
    } else if (Boolean.class.equals(clazz)) {
      return AttributeType.Type.BOOLEAN;
    } else if (Byte.class.equals(clazz)) {
      return AttributeType.Type.BYTE;
    } else if (Character.class.equals(clazz)) {
      return AttributeType.Type.CHAR;
    } else if (Short.class.equals(clazz)) {
      return AttributeType.Type.SHORT;
    } else if (Integer.class.equals(clazz)) {
      return AttributeType.Type.INTEGER;
    } else if (Long.class.equals(clazz)) {
      return AttributeType.Type.LONG;
    } else if (Float.class.equals(clazz)) {
      return AttributeType.Type.FLOAT;
    } else if (Double.class.equals(clazz)) {
      return AttributeType.Type.DOUBLE;
    } else if (BigDecimal.class.equals(clazz)) {
      return AttributeType.Type.BIG_DECIMAL;
    } else if (BigInteger.class.equals(clazz)) {
      return AttributeType.Type.BIG_INTEGER;
    } else if (Date.class.equals(clazz)) {
      return AttributeType.Type.DATE;
    } else if (URI.class.equals(clazz)) {
      return AttributeType.Type.URI;
    } else if (MagnetUri.class.equals(clazz)) {
      return AttributeType.Type.MAGNET_URI;
    } else if (List.class.equals(clazz)) {
      return AttributeType.Type.LIST;
    } else if (Map.class.equals(clazz)) {
      return AttributeType.Type.MAP;
    } else if (Reference.class.equals(clazz)) {
      return AttributeType.Type.REFERENCE;
    } else if (Data.class.equals(clazz)) {
      return AttributeType.Type.DATA;
    } else if (byte[].class.equals(clazz)) {
      return AttributeType.Type.BYTES;
    } else if (Object.class.equals(clazz)) {
      return AttributeType.Type.OBJECT;
    } else if (Enum.class.isAssignableFrom(clazz)) {
      return AttributeType.Type.ENUM;
    } else {
      // The message is the class's toString, such as "class java.util.ArrayList", which names the
      // unsupported type.
      throw new IllegalArgumentException(clazz.toString());
    }
  }
}
