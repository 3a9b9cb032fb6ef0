/*
 * Declares the log messages for starting, wiring, stopping and resetting the service platform as
 * one annotated interface. Each method is one message: @Code gives its number, @Severity its
 * level, @Message its text, and @Thrown marks the throwable to attach. An implementation is
 * obtained the way NanoServices obtains the sibling PicoLogMessages bundle through
 * PlatformLogMessages.get. Placeholders such as {0} and {1} are numbered by parameter position,
 * not by where they appear in the text.
 */
package com.priraro.core;

import com.priraro.api.MagnetUri;
import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

import java.io.IOException;
import java.util.Collection;

import javax.security.auth.Subject;

@LogBundle
public interface NanoLogMessages
{
	/**
	 * Codes only have to differ within this interface. 8 and 26 are not used here, so a new
	 * message can take the next number after 36 without clashing.
	 */
	@Code(1)
	@Severity(Level.FINE)
	@Message("Starting NanoServices initialization... mode={0}")
	void starting(String mode);

	@Code(2)
	@Severity(Level.FINE)
	@Message("Finished NanoServices initialization...")
	void startingFinished();

	@Code(3)
	@Severity(Level.FINE)
	@Message("Stopping NanoServices...")
	void stopping();

	@Code(4)
	@Severity(Level.INFO)
	@Message("Aborting NanoServices initialization; error: {0}")
	@Thrown
	void aborting(@Thrown Throwable error);

	@Code(5)
	@Severity(Level.FINE)
	@Message("Finished stopping NanoServices...")
	void stoppingFinished();

	@Code(6)
	@Severity(Level.FINE)
	@Message("Loading non-configured, singleton providers")
	void loadingNonConfiguredSingletonProviders();

	@Code(7)
	@Severity(Level.FINE)
	@Message("Wiring ServiceProvider(s)...")
	void startingWiringServiceProviders();

	@Code(9)
	@Severity(Level.FINE)
	@Message("Total number of available  Platform subsystems enabled: {0}")
	void magnetApiSubSystemsWired(int count);

	@Code(10)
	@Severity(Level.FINE)
	@Message("Service mesh available: {0}")
	void magnetApiServiceMeshWired(Object mesh);

	@Code(11)
	@Severity(Level.FINE)
	@Message("Post Constructing ServiceProvider(s)...")
	void postConstructingInitialServices();

	@Code(12)
	@Severity(Level.FINER)
	@Message("Loading non-configured, singleton provider: {0} using contracts: {1}")
	void loadingNonConfiguredSingletonProvider(Object provider, Collection<?> contracts);

	@Code(13)
	@Thrown
	@Message("Failed to properly close - error {0}")
	void failedToCloseThrown(IOException error);

	@Code(14)
	@Severity(Level.WARNING)
	@Message("Failed to properly close: {0} - error {1}")
	void failedToClose(Object target, IOException error);

	@Code(15)
	@Severity(Level.WARNING)
	@Message("Non-fatal pipeline exception encountered in {0} - error {1}")
	void nonFatalServicePipelineException(Object source, Throwable error);

	@Code(16)
	@Severity(Level.FINE)
	@Message("Initializing Startup(s)...")
	void initializingStartups();

	@Code(17)
	@Severity(Level.FINE)
	@Message("Initializing Shutdowns(s)...")
	void initializingShutdowns();

	@Code(18)
	@Severity(Level.FINE)
	@Message("Initializing Startup: {0}")
	void initializingStartup(String name);

	@Code(19)
	@Severity(Level.WARNING)
	@Message("There appears to be no configured service appropriate for configuration {0}")
	void failedToFindConfiguredServiceFor(Object configuration);

	@Code(20)
	@Severity(Level.FINE)
	@Message("Entering PostStartup(s) phase...")
	void postStartups();

	@Code(21)
	@Severity(Level.FINE)
	@Message("Activating PostStartup: {0}")
	void activatingPostStartup(String name);

	@Code(22)
	@Severity(Level.SEVERE)
	@Message("Problem PreDestroying service {1} - error {0}")
	void problemPreDestroying(@Thrown Throwable error, Object service);

	@Code(23)
	@Severity(Level.SEVERE)
	@Message("Problem Closing service {1} - error {0}")
	void problemClosing(@Thrown Throwable error, Object service);

	@Code(24)
	@Severity(Level.SEVERE)
	@Message("Unable to replace non-dynamic service; original service {0} - proposed new service {1} was rejected")
	void unableToReplaceNonDynamicService(Object original, Object proposed);

	@Code(25)
	@Severity(Level.FINE)
	@Message("Unknown service provider type - {0} - will be ignored")
	void unknownServiceProviderType(Object type);

	@Code(27)
	@Severity(Level.FINE)
	@Message("Warning: Simple session management is in affect - this is not a good production quality choice")
	void simpleSessionManagement();

	@Code(28)
	@Severity(Level.FINE)
	@Message("Resetting Environment")
	void resettingEnv();

	@Code(29)
	@Severity(Level.FINE)
	@Message("swallowing {0}")
	void swallowing(Throwable error);

	/**
	 * Takes the old and new URI and Subject pairs. The text breaks onto a new line and separates
	 * the halves with a tab, so Old={0} & {1} prints the old identity and New={2} & {3} the new
	 * one.
	 */
	@Code(30)
	@Severity(Level.FINE)
	@Message("Replacing identity on context.\n\tOld={0} & {1};\tNew={2} & {3}")
	void replacingIdentity(MagnetUri oldUri, Subject oldSubject, MagnetUri newUri, Subject newSubject);

	@Code(31)
	@Severity(Level.FINE)
	@Message("Initializing PostStarted(s)...")
	void initializingPostStarted();

	@Code(32)
	@Severity(Level.SEVERE)
	@Message("Multiple fatal errors: {0}, then {1}")
	void multipleFatalExceptions(Throwable first, Throwable second);

	@Code(33)
	@Severity(Level.WARNING)
	@Message("Skipping shutdown for service {0} since this service appears to have not started successfully")
	void skippingShutdown(Object service);
	
	@Code(34)
	@Severity(Level.SEVERE)
	@Message("Attempt to put a non-serializable object context: key={0}, val={1}! Value being ignored/removed.")
	void notSerializable(Object key, Object value);

	@Code(35)
	@Severity(Level.FINE)
	@Message("Shutting down: {0}")
	void shuttingDown(Object shutdown);
	
	@Code(36)
	@Severity(Level.WARNING)
	@Thrown
	@Message("Ignoring shutdown exception: {0}")
	void ignoringShutdownException(Throwable error);


}
