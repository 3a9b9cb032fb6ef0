package com.priraro.core.api;

import com.priraro.common.api.Resetable;
import com.priraro.inject.Contract;

/**
 * This interface is used to start and stop the platform.
 */
@Contract
public interface LifecycleServices extends Resetable {

    /**
     * Starts the underlying {@link ServicesWriteable} instance.
     * <p/>
     * When the underlying <tt>Services</tt> are activated then {@link #stop(Object)}
     * needs to be called on the returned <tt>Object</tt>.
     *
     * @param readyAction The action to be run whenever the {@link Services} is ready, or {@code null}
     *                    if no action is required.
     * @return The "handle" which is needed for {@link #stop(Object)}.
     *
     *
     * @see #start(Runnable, Runnable, String[])
     */
    public Object start(Runnable readyAction);

    /**
     * Starts the services with the given ready action and default names.
     *
     * @param readyAction The action <tt>Runnable</tt> to execute when the components are activated
     * @param defaultTypeNames The default names to use
     *
     * @return The "handle" which is needed for {@link #stop(Object)}.
     *
     * @see #start(Runnable, Runnable, String[])
     */
    Object start(Runnable readyAction, String[] defaultTypeNames);

    /**
     * Start the services.
     *
     * @param readyAction The action to be run whenever the {@link Services} is ready
     *                    or {@code null} if no action is required.
     * @param abortAction The action to be run on abort, or {@code null} if no action is required.
     * @param defaultServiceNames The default list of service names that will be used whenever more
     *                            than 1 service of a particular type is registered and an
     *                            injection spec doesn't specify an appropriate registration
     *                            name.
     * @return The "handle" which is needed for {@link #stop(Object)}.
     */
    Object start(Runnable readyAction, Runnable abortAction, String[] defaultServiceNames);

    /**
     * This is used to "undo" the work done in
     * {@link #start(java.lang.Runnable) start()}.
     *
     * @param lockObj The handle returned from a {@code start} call.
     */
    void stop(Object lockObj);

    /**
     * Checks if all the services are ready.
     *
     * @return True if the underlying {@link ServicesWriteable} is fully active
     * and ready, otherwise false.
     */
    boolean isReady();

    /**
     * This returns the {@link Injector} instance to use to manually inject
     * dependencies into an instance.
     * @return The injector.
     */
    Injector getInjector();

    /**
     * Wait for the underlying lock to be released.
     *
     * @param lock The lock to checked
     */
    void waitForStop(Object lock);

}
