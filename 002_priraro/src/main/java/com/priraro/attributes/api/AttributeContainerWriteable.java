package com.priraro.attributes.api;

import com.priraro.common.api.Modifiable;
import com.priraro.common.api.ReadOnlyTarget;
import com.priraro.common.api.Validatable;

import java.util.Map;

/**
 * Augmentation of the AttributeContainer for writing of attributes
 */
public interface AttributeContainerWriteable extends AttributeContainer, ReadOnlyTarget, Validatable, Modifiable {

    /**
     * Sparse means the container does not hold every attribute known to its schema, as reported by
     * isSparse. Setting this wrongly makes readers treat a missing key as an absent value, or
     * treat a partial container as complete.
     */
    public abstract void setSparse(boolean sparse);

    /**
     * Make this container aware whether or not it contains all attributes
     *
     * @param forUpdate
     *            true if this is an update operation or false if a full object
     *            intent
     * @return the prior forUpdate setting
     *
     *
     */

    public abstract boolean setForUpdate(boolean forUpdate);

    /**
     *
     * Sets a given attribute, only if not read only.
     *
     * @param name
     *            The name of the attribute to set
     * @param value
     *            The value to set
     *
     *
     */
    public abstract void setAttribute(String name, Object value);

    /**
     *
     * Clears a given attribute, only if not read only.
     *
     * @param attName
     *            The name of the attribute to clear
     *
     *
     */
    public abstract void clearAttribute(String attName);

    /**
     *
     * Quick shortcut to set all attributes within a map
     *
     * @param attributes
     *            The map of attributes to set
     *
     *
     */
    public abstract void applyAttributes(Map<String, Object> attributes);

    /**
     *
     * Sets the schema on this container
     *
     * @param schema
     *            The schema to set
     *
     *
     */
    public abstract void setSchema(AttributeSchema schema);
}
