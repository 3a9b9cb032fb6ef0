package com.priraro.config.spi;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.MVMap;
import com.priraro.common.PlatformException;
import com.priraro.inject.Contract;

/**
 * acquireData either fills an existing container or builds a new one from a schema. Both throw
 * PlatformException when data cannot be acquired.
 */
@Contract
/**
 * A capability to collect data, associated with an attribute and present
 * it to user, or other facilities, for it to be entered. Also presents it back
 * value to the user or other data providing facility. Interactivity and form of
 * presentation would be a part of the implementation.
 */
public interface DataAcquisition extends SystemProvider
{


    /**
     * Every setter returns this Extra, so calls chain, e.g.
     * createExtra().collectOptionals(true).titleDescription("Setup").
     */
    interface Extra {

        /**
         * Indicate if the attributes with security sensitive data should be treated as passwords for long term.
         *
         * @param secure true if the attributes should be treated as password.
         * @return this.
         */
        Extra treatSecuritySensitiveDataAsPasswords(boolean secure);

        /**
         * Indicate if the optional container should be traversed and its elements with values collected.
         * @param collect true if it should be collected.
         * @return this
         */
        Extra collectOptionals(boolean collect);

        /**
         * Texts shown with the data; their form depends on the implementation.
         */
        Extra titleDescription(String title);
        Extra headerDescription(String header);

        /**
         * Messages to present alongside the data, as a String to String MVMap.
         */
        Extra errors(MVMap<String, String> errors);

        /**
         * Update progress.
         * @param description for the progress.
         * @param percentage the progress for the task.
         * @return this object.
         */
        Extra progress(String description, float percentage);
    }

    /**
     * An Extra comes from the implementation and is handed back to acquireData.
     */
    Extra createExtra();
    /**
     * Determine if the data acquisition mode is interactive
     * @return true if interactive, false otherwise.
     */
    boolean isInteractiveMode();

    /**
     * Gather data from user through interactive means.
     * @param container container to be updated with data
     * @param extra extra parameters to customize the acquisition.
     * @return updated container
     * @throws PlatformException  if data can not be acquired.
     */
    AttributeContainer acquireData(AttributeContainer container, Extra extra) throws PlatformException;

    /**
     * Gather data from user through interactive means.
     * @param schema for attribute to be updated with data
     * @param extra extra parameters to customize the acquisition.
     * @return Attributer container with the new data
     * @throws PlatformException  if data can not be acquired.
     */
    AttributeContainer acquireData(AttributeSchema schema, Extra extra) throws PlatformException;

}
