package com.priraro.core.api;

/**
 * The various events that indicate state changes in the Services object.
 */
public enum Event {
    /**
     * This is passed to an action (e.g. a first on-activated processor's
     * {@link ServicesListener#onEvent(Event, com.priraro.common.api.Reference, Services)}) just before
     * all the components in the <tt>Services</tt> object are about to be
     * activated
     *
     * @see #ACTIVATING
     * @see #ACTIVATED
     * @see #RELEASING
     * @see #RELEASED
     */
    STARTING,
    /**
     * This is passed to an action (e.g. a last on-activated processor's
     * {@link ServicesListener#onEvent(Event, com.priraro.common.api.Reference, Services)}) just after
     * all the components in the <tt>Services</tt> object have been activated.
     *
     * @see #ACTIVATING
     * @see #ACTIVATED
     * @see #RELEASING
     * @see #RELEASED
     */
    STARTED,
    /**
     * This is passed to an action (e.g. a first on-deactivate processor's
     * {@link ServicesListener#onEvent(Event, com.priraro.common.api.Reference, Services)}) just before
     * all the components in the <tt>Services</tt> object will be deactivated
     * (aka "released").
     *
     * @see #RELEASING
     */
    STOPPING,
    /**
     * This is passed to an action (e.g. a last on-deactivate processor's
     * {@link ServicesListener#onEvent(Event, com.priraro.common.api.Reference, Services)}) just after
     * all the components in the <tt>Services</tt> object will have been
     * deactivated (aka "released").
     *
     * @see #RELEASED
     */
    STOPPED,
    /**
     * This is passed to an observers monitoring the activation process to
     * indicate that the activation process is being stopped (aborted), and no
     * further services will be activated.
     */
    ABORTED,
    /**
     * This is passed to an observer when there is a component or other item
     * being added to the <tt>ServicesWriteable</tt> object, before the component
     * is activated.
     *
     * @see #ACTIVATED
     */
    ADDING,
    /**
     * This is passed to an observer when there is a component or other item
     * added to the <tt>ServicesWriteable</tt> object, but before the component
     * is activated.
     *
     * @see #ACTIVATING
     */
    ADDED,
    /**
     * This is passed to an observer when there is a component or other item
     * being removed from the <tt>ServicesWriteable</tt> object.
     *
     * @see #RELEASING
     */
    REMOVING,
    /**
     * This is passed to an observer when there is a component or other item
     * removed from the <tt>ServicesWriteable</tt> object.
     *
     * @see #RELEASED
     */
    REMOVED,
    /**
     * This is passed to an observer when it is about to be activated (in the
     * order of their dependencies, etc.).
     *
     * @see #ADDING
     * @see #ADDED
     * @see #RELEASING
     * @see #RELEASED
     */
    ACTIVATING,
    /**
     * This is passed to an observer when it has been activated (in the order of
     * their dependencies, etc.).
     */
    ACTIVATED,
    /**
     * This is passed to an observer just before it is about to be released.
     */
    RELEASING,
    /**
     * This is passed to an observer after it has been released (and disposed
     * off).
     */
    RELEASED;
}
