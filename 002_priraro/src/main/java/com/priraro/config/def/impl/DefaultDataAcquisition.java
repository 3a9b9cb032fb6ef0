package com.priraro.config.def.impl;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.common.CoreAttributeContainer;
import com.priraro.common.PlatformException;
import com.priraro.common.Utils;
import com.priraro.common.api.Version;
import com.priraro.config.spi.DataAcquisition;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.inject.Singleton;

/**
 * The default implementation for data acquisition. This uses the {@link Console} class
 * if {@link System#console()} is non-null (thereby providing more secure inputs, e.g.
 * by masking passwords when typing them), and simply uses plain 'oldschool'
 * stdin/stdout printing out prompts an scanning STDIN, if there is no {@link Console}
 * (e.g. maybe the process is running under an IDE IO can be redirected).
 *
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class DefaultDataAcquisition implements DataAcquisition {
    //===========================================================================================
    //   Fields
    //===========================================================================================

    public static final String DEFAULT_INTERACTIVE = "true";
    public static final String TAG_INTERACTIVE = "interactive";

    /**
     * Captured once at construction. It is null without an interactive console, for example when
     * streams are redirected, and then every prompt reads stdin.
     */
    private final Console console = System.console();
    /**
     * Created on the first stdin read and reused afterwards.
     */
    private BufferedReader stdIn;

    //===========================================================================================
    //   Constructors
    //===========================================================================================

    public DefaultDataAcquisition() {
    }

    //===========================================================================================
    //   Methods from DataAcquisition interface
    //===========================================================================================

    @Override
    public boolean isInteractiveMode() {
        // Reads the system property "interactive", which defaults to "true". Only "true" (any
        // case) enables interactive mode; "yes" or "1" disable it.
        return Boolean.valueOf(System.getProperty(TAG_INTERACTIVE, DEFAULT_INTERACTIVE));
    }

    public void assertIsInteractive() {
        if (!isInteractiveMode()) {
            throw new IllegalStateException();
        }
    }

    @Override
    public AttributeContainer acquireData(AttributeContainer existingData, Extra extraOpts) throws PlatformException {
        if (null == existingData || null == existingData.getAttributeSchema()) {
            throw new IllegalArgumentException("expecting to be passed existing data along with an attribute schema");
        }

        // Runs after the argument checks, so a null argument fails with IllegalArgumentException
        // even when not interactive.
        assertIsInteractive();

        DefaultExtra extra = getDefaultExtra(extraOpts);

        CoreAttributeContainer newAttributes = null;

        newAttributes = new CoreAttributeContainer(existingData);
        acquireData(existingData.getAttributeSchema(), extra, newAttributes);

        return newAttributes;
    }

    @Override
    public AttributeContainer acquireData(AttributeSchema schema, Extra extraOpts) throws PlatformException {
        if (null == schema) {
            throw new IllegalArgumentException("expecting to be passed an attribute schema");
        }

        assertIsInteractive();

        DefaultExtra extra = getDefaultExtra(extraOpts);

        CoreAttributeContainer newAttributes = null;

        newAttributes = new CoreAttributeContainer(schema);
        acquireData(schema, extra, newAttributes);

        return newAttributes;
    }

    private DefaultExtra getDefaultExtra(Extra extraOpts) {
        if (null == extraOpts) {
            extraOpts = createExtra();
        }

        // A non-null Extra that is not a DefaultExtra fails here with ClassCastException.
        return DefaultExtra.class.cast(extraOpts);
    }

    private void acquireData(AttributeSchema schema, DefaultExtra extra, AttributeContainerWriteable newAttributes) {
        // The header is printed at most once, and only if some attribute is actually prompted for.
        boolean didHeader = false;

        //
        // go through the attributes
        //

        for (AttributeType<?> at : schema.getAttributes()) {
            String name = at.getName();
            String val = newAttributes.getValueAsString(name);

            // Prompts only for unset attributes: required ones always, optional ones only when
            // collectOptionals is on.
            if (null == val && (at.isRequired() || extra.isCollectingOptionals())) { // this wasn't set
                if (!didHeader) {
                    display(schema.getDescription(), extra.getHeader());
                    didHeader = true;
                }

                val = collect(at, extra);
                if (null != val) {
                    // if val is null the user must have pressed CTL-D; thus treat what we have
                    // been holding in our parameters as an abort, but all the work we did beforehand
                    // should be kept
                    //
                    newAttributes.setAttribute(name, val);
                }
            }
        }
    }

    /**
     * A non-null headerOption1 wins, even if it is empty. headerOption2 is used only when
     * headerOption1 is null and headerOption2 is non-empty; otherwise nothing is printed.
     */
    protected void display(String headerOption1, String headerOption2) {
        String header = null;

        if (null != headerOption1) {
            header = headerOption1;
        }

        if (null == headerOption1 && null != headerOption2 && !headerOption2.isEmpty()) {
            header = headerOption2;
        }

        if (null != header) {
            System.out.println(header);
        }
    }

    @Override
    public Extra createExtra() {
        return new DefaultExtra();
    }

    ////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////

    // collect a piece of information, from the console if there is one, otherwise from stdin
    // return null to indicate the entity wishes to be aborted
    //
    protected String collect(AttributeType<?> at, DefaultExtra extra) {
        String name = at.getName();
        String desc = at.getDescription();

        if (null != desc) {
            System.out.println(desc);
        }

        // 3 levels here - security sensitive attributes against passwords, then line collection, then pure console

        if (at.isSecuritySensitive() && extra.isTreatingSecuritySensitiveDataAsPasswords()) {
            // Without a console the value is typed twice and echoed. The prompt repeats until both
            // entries are equal.
            if (null == console) {
                String input = null;
                String input2 = "";

                do {
                    System.out.print(name + ": ");
                    input = readLineFromStdIn();

                    System.out.print("verify " + name + ": ");
                    input2 = readLineFromStdIn();

                    if (!Utils.eq(input, input2)) {
                        System.err.println("values did not match!");
                    }
                } while (!Utils.eq(input, input2));

                return input;
            } else if (null == console) {
                System.out.print(name + ": ");
                String input = readLineFromStdIn();

                return input;
            } else {
                // Input is not echoed. The prompt reads like "[password: ]". A null at end of
                // input is returned as an abort.
                char[] input = console.readPassword("[%s]", name + ": ");

                // This statement instantiates a new string containing the cleartext
                // password.
                //
                return null == input ? null : new String(input);
            }
        } else {
            if (console == null) {
                System.out.print(name + ": ");
                return readLineFromStdIn();
            } else {
                // Returns null at end of input, which acquireData treats as an abort for this
                // attribute.
                return console.readLine("[%s]", name + ": ");
            }
        }
    }

    // read a line from stdin
    String readLineFromStdIn() {
        if (null == stdIn) { // one reader for all lines: a new one per line would lose what the previous one buffered
            stdIn = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            String val = stdIn.readLine();
            return val;
        } catch (IOException e) {
            // Wrapped unchecked because collect and its callers do not declare IOException.
            throw new RuntimeException(e);
        }
    }
}
