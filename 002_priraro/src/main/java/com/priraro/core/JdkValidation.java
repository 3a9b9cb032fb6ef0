/*
 * Parses the running VM's version string into major, minor and revision, and logs a severe message
 * when the version is below the supported level. The string comes from the constructor argument
 * or, at startup and on each services event, from ClientMetaService. Once a version has been
 * parsed, later postConstruct calls do nothing. isValid reports false until a version has been
 * parsed.
 */
package com.priraro.core;

import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.ServerRuntimeEnvValidation;
import com.priraro.common.api.Reference;
import com.priraro.core.api.Event;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesListener;
import com.priraro.core.api.Startup;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ServiceRank;
import com.priraro.meta.ClientMetaService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * JDK validator
 * 
 */
@Singleton
@AvailabilityConstraint(ServerRuntimeEnvValidation.class)
@ServiceRank(100 + 5)
public class JdkValidation implements Startup, ServicesListener {
    
    public static final int MAJOR_VERSION_THRESHOLD = 1;
    
    public static final int MINOR_VERSION_THRESHOLD = 7;
    
    @Inject
    private Reference<ClientMetaService> os;
    
    private int major;
    
    private int minor;
    
    private String revision;
    
    private boolean validated;
    
    public JdkValidation() {
    }
    
    /**
     *
     * Constructor.
     *
     * @param vmVersion vm version string
     */
    public JdkValidation(final String vmVersion) {
        init(vmVersion);
    }
    
    /**
     * initialise object with java Version
     *
     * @param vmVersion VM Version
     * @throws PlatformRuntimeException
     */
    protected void init(final String vmVersion) {
        if (null != vmVersion) {
            try {
                // Splits on dots: "3.4.5" gives major 3, minor 4 and revision "5", while "12"
                // gives major 12, minor 0 and an empty revision. Any parse failure, such as a
                // non-numeric first part, becomes PlatformRuntimeException.
                final String[] split = PicoUtils.simpleSplit(vmVersion, ".");
                major = Integer.parseInt(split[0]);
                minor = split.length > 1 ? Integer.parseInt(split[1]) : 0;
                revision = split.length > 2 ? split[2] : "";
                // Set before the check so that isValid judges the numbers just parsed.
                validated = true;
                if (!isValid()) {
                    MicroLifecycle.LAZY.LOG.jdkValidation(vmVersion, JdkValidation.MAJOR_VERSION_THRESHOLD,
                                                          JdkValidation.MINOR_VERSION_THRESHOLD);
                }
            }
            catch (final Throwable t) {
                throw new PlatformRuntimeException(vmVersion + " is not parsable", t);
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.priraro.core.api.Startup#postConstruct()
     */
    @Override
    public synchronized void postConstruct() {
        // Synchronized and guarded by validated, so the lookup succeeds at most once. If
        // ClientMetaService is missing or returns a null VM version, the object stays unvalidated
        // and a later event retries.
        if (!validated && (null != os) && (null != os.get())) {
            final String vmVersion = os.get()
                .getVmVersion();
            init(vmVersion);
        }
    }
    
    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }
    
    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }
    
    /**
     * @return the revision
     */
    public String getRevision() {
        return revision;
    }
    
    /**
     * Checks if the Java VM version is valid
     *
     * @return true if valid
     */
    public boolean isValid() {
        if (!validated) {
            return false;
        }
        // Fails when major is 7 or less and minor is below MINOR_VERSION_THRESHOLD. For example
        // major 1 with minor 6 fails, major 1 with minor 7 passes, and major 8 with minor 0
        // passes.
        if ((getMajor() <= 7) && (getMinor() < MINOR_VERSION_THRESHOLD)) {
            return false;
        }
        return true;
    }
    
    /**
     * Every services event retries validation through postConstruct; after a successful parse it
     * does nothing.
     */
    @Override
    public void onEvent(final Event evt, final Reference<?> target, final Services services) {
        postConstruct();
    }
    
}
