package com.priraro.attributes.api;

import com.priraro.common.api.ReadOnlyTarget;

/**
 * A builder interface to construct an attribute type for the type system. Most
 * attribute types are represented using one of the builder
 *
 * The goal of these are also to be able to map advanced container and parsing
 * into inbound and outbound representations to the Magnet Server, when the
 * attribute is created using a single container instance, it is created by
 * default (via the factory BUT not yet modifiable as we're in an initialization
 * mode). Once the attribute is bound to another attribute schema, it is
 * subsequently made read only. So we can derive many instances with different
 * configurations.
 *
 * The reverse case is where we PARSE a type. In this case, we use parsing
 * operations to create a mutable type that we can subsequently bind information
 * to.
 *
 * The methods are not duplicated for the attribute builder (since an attribute
 * type is an unchangeable software bean). This is intentional so we don't
 * duplicate methods (and allow for other single purpose methods which may be
 * immutable only).
 *
 * Types should be thread-safe between schemas and their attributes (the
 * opposite is not applicable).
 *
 */
public interface AttributeTypeBuilder<T> extends ReadOnlyTarget {
    public AttributeTypeBuilder<T> name(String name);

    public AttributeTypeBuilder<T> serializedName(String serializedName);

    public AttributeTypeBuilder<T> componentName(String componentName);

    public AttributeTypeBuilder<T> description(String description);

    public AttributeTypeBuilder<T> ranking(int ranking);

    public AttributeTypeBuilder<T> required(boolean required);

    public AttributeTypeBuilder<T> secure(boolean secure);

    public AttributeTypeBuilder<T> multiValued(boolean multiValued);

    public AttributeTypeBuilder<T> visible(boolean visible);

    public AttributeTypeBuilder<T> indexed(boolean indexed);

    public AttributeTypeBuilder<T> searchable(boolean searchable);

    /**
     * Takes a typed default value. defaultValueAsString sets the same default in its exported
     * string form.
     */
    public AttributeTypeBuilder<T> defaultValue(T defaultValue);

    public AttributeTypeBuilder<T> defaultValueAsString(String defaultValue);

    /**
     * Per the class contract, a type is made read only once it is bound to a schema; after that it
     * no longer accepts configuration.
     */
    public AttributeTypeBuilder<T> readOnly();

    public AttributeTypeBuilder<T> addValidator(final AttributeValidator validator);

    /**
     * Raw builder type; its build returns to an attribute type builder, so chaining continues
     * there.
     */
    public AttributeConstraintsBuilder addConstraints();

    /**
     * Produces the immutable attribute type from the settings made so far.
     */
    public AttributeType<T> build();

}
