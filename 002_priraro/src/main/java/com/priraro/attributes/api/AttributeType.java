package com.priraro.attributes.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Variant of an AttributeSchema where we consider the attributes scheme as
 * definitions rather than a specific entity representation.
 *
 * An attribute type defines types that are supported for attributes of an
 * entity.
 *
 * It also provides a blended support for META data and the attribute itself
 * (default value).
 *
 * These types are used both for marsalling and unmarshalling to/from Magnet and
 * Magnet containers.
 *
 * The goal of these are also to be able to map advanced container and parsing
 * into inbound and outbound representations to the Magnet Server.
 */
public interface AttributeType<T> {

    /**
     * Ranking used by default implementations. Schemas order attributes by ranking when building
     * the ranked schema map.
     */
    public static final int DEFAULT_RANKING = 5;

    /**
     *
     * An enum defining the type of attribute using the container abstraction.
     * This aligns to Java types and Magnet containers.
     *
     *
     */
    public enum Type {

        /**
         * The marshalled names are matched exactly and case-sensitively by getTypeForName, so they
         * must stay unique: a duplicate would make the later constant replace the earlier one in
         * the lookup map. MAGNET_URI's name has no leading underscore, unlike the others.
         */
        STRING("_string"), ENUM("_enum"), BOOLEAN("_boolean"), BYTE("_byte"), CHAR("_char"), SHORT("_short"),  INTEGER("_integer"),  LONG("_long"), FLOAT("_float"),  DOUBLE("_double"), BIG_DECIMAL("_big_decimal"), BIG_INTEGER("_big_integer"), DATE("_date"), URI("_uri"), MAGNET_URI("magnet-uri"), LIST("_list"), MAP("_map"), DATA("_data"), BYTES("_bytes"), REFERENCE("_reference"), MAGNET_NODE("_node"), MAGNET_BEAN("_bean"), MAGNET_PROJECTION("_projection"),OBJECT("_object"),URL("_url"),UUID("_uuid");

        private final String marshalledName;

        private Type(final String marshalledName) { this.marshalledName = marshalledName; }

        public String getMarshalledName() { return marshalledName; }

        /**
         * Holder class: the map is built when getTypeForName is first called, after every constant
         * exists. The JVM's class initialization makes that single build visible to all threads.
         */
        private static final class LAZY {
            static final Map<String, Type> mapping;
            static {
                mapping = new HashMap<>();
                // Iterates in declaration order, so for any duplicated name the last constant
                // would win.
                for (Type t : Type.values()) { mapping.put(t.getMarshalledName(), t); }
           }

        }

        /**
         * Returns null for an unknown or null name. For example, "_integer" gives INTEGER, while
         * "_Integer" gives null.
         */
        public static final Type getTypeForName(String name) { return LAZY.mapping.get(name); }
    }

    /**
     *
     * Gets the Java classname (FQN) of this attribute.
     *
     *
     *
     * @return The fully qualified classname representation on this platform or
     *         null if not declared or unresolvable
     *
     *
     */
    public abstract String getClassName();

    /**
     *
     * Gets the actual class associated with this attribute. If the attribute
     * can associated with multiple types, then the first one is picked or a
     * random one is selected that utilizes the class loader.
     *
     * @return The actual class associated with this attribute.
     *
     *
     */
    public abstract Class<?> getActualClass();

    /**
     *
     * Gets the actual type associated with this attribute. If the attribute can
     * associated with multiple types, then the first one is picked or a random
     * one is selected that utilizes the class loader.
     *
     * @return The actual type associated with this attribute.
     *
     *
     */
    public abstract Type getActualType();

    /**
     *
     * If the type is an array or some sort of collection, gets the classname of
     * the first component type.
     * <p>
     * If the type is of multi-value type, then override this accessor in your
     * implementation to get the correct setting.
     * </p>
     *
     * @return The component type's FQN
     *
     *
     */
    public abstract Class<?> getComponentClass();


    /**
     *
     * If the type is an array or some sort of collection, gets the classname of
     * the first component type.
     * <p>
     * If the type is of multi-value type, then override this accessor in your
     * implementation to get the correct setting.
     * </p>
     *
     * @return The component type's FQN or null if not a multi-value attribute
     *
     *
     */
    public abstract Type getComponentType();

    /**
     *
     * If the container is of type pointer then this type name describes the
     * type of the list of values
     * <p>
     * If the type is of multi-value type, then override this accessor in your
     * implementation to get the correct setting.
     * </p>
     *
     * @return The name of the collection component for pointer types or null if
     *         not a collection type that points to another set of entities.
     *
     *
     */
    public abstract String getComponentName();

    /**
     *
     * Gets the unique name of the attribute in the attribute schema. This is a
     * friendlier name to use on the entity, but can be sub-ranked after the
     * fact.
     *
     * @return The name of the attribute.
     *
     *
     */
    public abstract String getName();

    /**
     *
     * Gets the name of the serialized attribute in the attribute schema. This
     * is a compact name for the attribute used for serialization and query.
     * Typically this isn't used, but is used internally
     *
     * @return The name of the attribute.
     *
     *
     */
    public abstract String getSerializedName();

    /**
     *
     * Gets the description of the attribute that if present is available along
     * with the other meta data. In certain instances this can be turned into
     * HTML to do further documentation.
     *
     * @return The description of the attribute or null if none
     *
     *
     */
    public abstract String getDescription();

    /**
     *
     * This is used by attribute schemas to order attributes with a ranking for
     * selective seeing. Default implementations use a value of 5.
     *
     * @return The ranking of the attribute
     *
     *
     */
    public abstract int getRanking();

    /**
     *
     * Indicates if the attribute is required for all instances of data.
     *
     * @return true if it is otherwise false if optional
     *
     *
     */
    public abstract boolean isRequired();

    /**
     *
     * This indicates if the contents of the attribute is security sensitive and
     * should not be logged or serialized elsewhere.
     *
     * @return true if it is security sensitive.
     *
     *
     */
    public abstract boolean isSecuritySensitive();

    /**
     *
     * Indicates if the attribute has a single or multi-valued value.
     *
     * @return true if it is multi-valued otherwise false if single.
     *
     *
     */
    public abstract boolean isMultiValued();

    /**
     *
     * Indicates if the attribute is visible and should be shown in the UI as
     * something to be edited.
     *
     * @return true if it is visible otherwise false.
     *
     *
     */
    public abstract boolean isVisible();

    /**
     *
     * This indicates if the contents of the attribute should be indexed for
     * faster searches.
     *
     * @return true if it shold be indexed.
     *
     *
     */
    public abstract boolean isIndexed();

    /**
     *
     * This indicates if the contents of the attribute should be made available
     * for searching or filtering.
     *
     * @return true if it should be searchable.
     *
     *
     */
    public abstract boolean isSearchable();

    /**
     *
     * Gets a default for the given attribute value. This is stored as a string
     * so it can be exported out into various representations that can be
     * loaded.
     *
     * @return The default value or null for no default
     *
     *
     */
    public abstract String getDefaultValueAsString();

    /**
     *
     * Gets the default value for the attribute.
     *
     * @return The default value or null if not provided
     *
     *
     */
    public abstract T getDefaultValue();

    /**
     *
     * Gets the value converter associated with this type so clients can convert
     * to and from string representations
     *
     * @return The value converter or null if none
     *
     *
     */
    public abstract AttributeValueConverter<T> getValueConverter();


    /**
     *
     * Gets the value converter for components
     *
     * @return The value converter or null if none
     *
     *
     */
    public abstract AttributeValueConverter<?> getComponentValueConverter();

    /**
     *
     * Creates a copy of the particular value, but only if of the correct type.
     * If the value is an immutable value, then it just returns said value.
     *
     * @param value
     *            The value to copy
     * @return The copy of the value or a cast of it.
     * @throws ClassCastException
     *             if of the incorrect type (as defined by getActualClass)
     *
     *
     */
    public abstract T copy(Object value);

    /**
     *
     * Gets the constraints (in total) for the attributes schema.
     *
     * @return The constraints on the schema or null if not specified
     *
     *
     */
    public abstract AttributeConstraints getConstraints();

}
