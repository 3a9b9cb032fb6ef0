package com.priraro.attributes.api;

/**
 * An attribute representing a difference between two attribute sets.
 */
public interface AttributeDifference {

    /**
     * Returns the attribute key where the difference is expressed
     *
     * @return An attribute key
     *
     */
    public abstract String getKey();

    /**
     * Returns the current value for this difference
     *
     * @return The current value (the value from the original set)
     *
     */
    public abstract Object getCurrentValue();

    /**
     * Returns the value this difference would have if the prior container was
     * merged into the current container.
     *
     * @return The value to replace the current value with.
     */
    public abstract Object getOtherValue();

}
