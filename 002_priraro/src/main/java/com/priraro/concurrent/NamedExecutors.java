package com.priraro.concurrent;

/**
 * Names of the executors that can be looked up or injected.
 */
public interface NamedExecutors {
    /**
     * The default executor.
     */
    String DEFAULT = "";
    /**
     * The default scheduled executor.
     */
    String DEFAULT_SCHEDULED = "scheduled";

    /**
     * Further executor names; each constant is only a lookup key and carries no configuration
     * itself.
     */
    String MULTI = "multi";

    /**
     * The executor of the main thread.
     */
     String MAIN = "main";

    /**
     * The executor of the UI thread.
     */
    String UI = "ui";


    String NETWORK = "network";

}
