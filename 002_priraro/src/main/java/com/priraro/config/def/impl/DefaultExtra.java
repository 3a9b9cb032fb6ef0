/*
 * Mutable holder for the options a DataAcquisition call takes. Each interface setter stores its
 * argument and returns this so calls chain, and the plain getters let DefaultDataAcquisition read
 * them back. Unset fields keep Java defaults: both flags start false, texts and errors null, and
 * progress 0.
 */
package com.priraro.config.def.impl;

import com.priraro.common.MVMap;
import com.priraro.config.spi.DataAcquisition;

public class DefaultExtra implements DataAcquisition.Extra {

    ////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////

    private boolean treatAsPasswords;

    /**
     * When true, DefaultDataAcquisition also prompts for unset optional attributes, not only
     * required ones.
     */
    private boolean collectOptionals;

    private String title;
    /**
     * Printed only when the schema has no description and this value is non-empty.
     */
    private String header;

    private MVMap<String, String> errors;

    private String progressTxt;
    /**
     * Stored as given, with no range check.
     */
    private float progress;

    ////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////

    public String getTitle() {
        return title;
    }

    @Override
    public DataAcquisition.Extra titleDescription(String title) {
        this.title = title;
        return this;
    }

    public String getHeader() {
        return header;
    }

    @Override
    public DataAcquisition.Extra headerDescription(String header) {
        this.header = header;
        return this;
    }

    public MVMap<String, String> getErrors() {
        return errors;
    }

    @Override
    public DataAcquisition.Extra errors(MVMap<String, String> errors) {
        this.errors = errors;
        return this;
    }

    public String getProgressText() {
        return progressTxt;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public DataAcquisition.Extra progress(String progressTxt, float percentComplete) {
        this.progressTxt = progressTxt;
        this.progress = percentComplete;
        return this;
    }

    public boolean isTreatingSecuritySensitiveDataAsPasswords() {
        return treatAsPasswords;
    }

    @Override
    public DataAcquisition.Extra treatSecuritySensitiveDataAsPasswords(boolean val) {
        this.treatAsPasswords = val;
        return this;
    }

    public boolean isCollectingOptionals() {
        return collectOptionals;
    }

    @Override
    public DataAcquisition.Extra collectOptionals(boolean val) {
        this.collectOptionals = val;
        return this;
    }
}
