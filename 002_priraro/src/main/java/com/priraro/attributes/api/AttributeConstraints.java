package com.priraro.attributes.api;

/**
 * An object that, if present, qualifies what values and representations an
 * AttributeType may have.
 */
public interface AttributeConstraints {

    /**
     * Returns the maximal size for this attribute. This can be used to set
     * restrictions on string attribute length
     *
     * @return The maximum length for this attribute. Will return null if this
     * attribute has no maximum length.
     */
    public abstract Integer getMaxSize();
}
