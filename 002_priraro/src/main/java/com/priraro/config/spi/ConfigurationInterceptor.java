package com.priraro.config.spi;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

/**
 * Arguments are writable references. An interceptor may swap a configuration or flip changed
 * before proceeding, and every later interceptor and the final processing see the swapped value.
 */
@Contract
/**
 * Similar to a GoF Chain of Responsibility.
 * 
 * Can be used to intercept configuration values during the add, update, or
 * remove operations in {@link ConfiguredProviders}.
 * 
 * For each of these operations, the series of parameters associated with them
 * may or may not be set depending on the type of operation and the current
 * method in the chain:
 * <ol>
 *  <li><b>currConfig:</b> The previous configuration. Can be null (e.g. in the add)</li>
 *  <li><b>newConfig:</b> The new configuration (this can be empty in the case of remove)</li>
 *  <li><b>changed:</b> this indicates if the configuration (currently 'proposed' in the newConfig
 *      parameter) is different than the currConfig parameter.</li>
 * </ol>
 * 
 * There is also support for a Chain of Responsibility pattern and as such, the last
 * implementation in the chain should be sure to call proceed, as will any intermediate
 * interceptors if they wish to continue their processing afterward.
 * 
 * Interception should only apply to the CONFIGURATION and not to the implementation of the 
 * configuration.
 */
public interface ConfigurationInterceptor
{
    /**
     * Intercept a change to configuration. All changes will flow through
     * these interceptors for processing.
     */
    void intercept(SimpleReferenceWriteable<ProviderConfiguration<?>> currConfig,
                                            SimpleReferenceWriteable<ProviderConfiguration<?>> proposedConfig,
                                            SimpleReferenceWriteable<Boolean> changed, Chain chain);

    /**
     * Not calling proceed keeps later interceptors and the normal processing from seeing the
     * change.
     */
    public interface Chain
    {
        /**
         * Proceeds to the next interceptor in the chain or if this is the last interceptor
         * in the chain, then it continues normal processing of the configuration changes.
         */
        void proceed(SimpleReferenceWriteable<ProviderConfiguration<?>> currConfig,
                SimpleReferenceWriteable<ProviderConfiguration<?>> newConfig,
                SimpleReferenceWriteable<Boolean> changed,
                Chain proceed);
    }
    
}
