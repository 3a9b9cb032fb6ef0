package com.priraro.attributes.api;

/**
 * A builder that, if present, qualifies what values and representations an
 * AttributeType may have.
 */
public interface AttributeConstraintsBuilder<T> {

    /**
     * Sets the maximal size for this attribute. This can be used to set
     * restrictions on string attribute length
     *
     * @param maxSize
     *            The maximum length for this attribute, or null if this
     *            attribute has no maximum length.
     */
    public abstract void setMaxSize(Integer maxSize);

    /**
     * Returns an attribute type builder rather than this builder, so type configuration can
     * continue after the constraints are set.
     */
    public abstract AttributeTypeBuilder<T> build();
}
