package com.priraro.attributes.api;

import java.util.Collection;

/**
 * Setters return this builder for chaining. addAttributeClass and addAttributeComponentClass
 * instead return a builder for the new attribute type, so a chain continues on that type.
 * addAttributeComponentClass applies only when collFqn is a collection type. Names passed to
 * addAttributeTypes must be retrievable from the fixed schema given. build turns the collected
 * attribute declarations into types, using the providers associated with the types in the schema.
 */
public interface AttributeSchemaBuilder {



    /**
     *
     * Set the canonical name of the Java type as the entity class for the
     * dynamic schema
     *
     * @param entityClass
     *            The associated Java type for manipulation using the given
     *            schema.
     *
     * @return A reference to self, for chaining.
     *
     *
     */
    public abstract AttributeSchemaBuilder entityClass(String entityClass);

    /**
     *
     * Sets the description of the schema
     *
     * @param description
     *            The description of the schema
     *
     * @return A reference to self, for chaining.
     *
     *
     */
    public abstract AttributeSchemaBuilder description(String description);

    /**
     *
     * Set the explicit collection name used for this schema.
     *
     * @param collection
     *            The collection name to use for Mongo collection
     *
     * @return A reference to self, for chaining.
     *
     *
     */
    public abstract AttributeSchemaBuilder collection(String collection);

    /**
     *
     * Sets the type for this container
     *
     * @param type
     *            The container type
     *
     * @return A reference to self, for chaining.
     *
     *
     */
    public abstract AttributeSchemaBuilder type(String type);

    /**
     *
     * Indicates there can be attributes that are not preset but can be added to
     * the schema during runtime processing (dynamically)
     *
     * @param dynamic
     *            true if the schema can have attributes changed
     *
     * @return A reference to self, for chaining.
     *
     *
     */
    public abstract AttributeSchemaBuilder dynamic(boolean dynamic);

    /**
     *
     * Indicates that the schema has attributes directly associated with it,
     * even if they come from subclasses or external attribute references
     * (typically for a dynamic schema)
     *
     * @param hasDataAttributes
     *            True if owned attributes exist, false if none are defined.
     *
     * @return a reference to itself for chaining
     *
     *
     */
    public abstract AttributeSchemaBuilder hasDataAttributes(boolean hasDataAttributes);


    /**
     *
     * Adds an already constructed attribute type to the schema
     *
     * @param name
     *            The name of the attribute type
     * @param attributeType
     *            The attribute type to add to the schema
     *
     * @return a reference to itself for chaining
     *
     *
     */
    public abstract AttributeSchemaBuilder addAttributeType(String name, AttributeType<?> attributeType);

    /**
     *
     * Adds an attribute type by class name. This typically starts with a string
     * class name and then translates into an attribute later
     *
     * @param name
     *            The name of the attribute
     * @param fqn
     *            The FQN class of the attribute to add
     *
     * @return a builder for the added attribute type
     *
     *
     */
    public abstract AttributeTypeBuilder<?> addAttributeClass(String name, Class<?> fqn);

    /**
     *
     * Only valid if the attribute is of a collection type which fqn in this
     * case.
     *
     * @param name
     *            The name of the attribute
     * @param collFqn
     *            The fully qualified classname of the collection type
     * @param componentFqn
     *            The componentFqn of the type to use
     *
     * @return a builder for the added attribute type
     *
     *
     */
    public abstract AttributeTypeBuilder<?> addAttributeComponentClass(String name, Class<?> collFqn, Class<?> componentFqn);

    /**
     *
     * For a predefined set of attribute names, add the attributes from the
     * fixed schema to the dynamic one.
     *
     * @param fixedSchema
     *            The schema that holds the attributes to base the new schema on
     * @param attributeNames
     *            The attribute names to base the new schema on. This must be
     *            fields that can be retrieved from the fixed schema.
     *
     * @return a reference to itself for chaining
     *
     */
    public abstract AttributeSchemaBuilder addAttributeTypes(final AttributeSchema fixedSchema, final Collection<String> attributeNames);



    /**
     *
     * Builds the attribute types using the providers associated with types
     * found within the schemas.
     *
     * @return the built schema
     *
     */
    public abstract AttributeSchema build();
}
