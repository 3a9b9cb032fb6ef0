/*
 * Declares the messages this package logs, each with a numeric code, a severity and a text
 * pattern. Callers get an implementation through PlatformLogMessages.get(LogMessages.class) and
 * call a method, passing the values and the exception to report.
 */
package com.priraro.io.impl;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.LimitInvocations;
import com.priraro.i18n.LogBundle;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;
import com.priraro.i18n.Thrown;

import java.net.URL;

@LogBundle
public interface LogMessages {
  @Code(0)
  @Severity(Level.WARNING)
  @Thrown
  @Message("Error when retrieving thread class loader...")
  void unableToRetrieveThreadClassLoader(Exception e);

  @Code(1)
  @Severity(Level.WARNING)
  @Message("Error reading from dir.lst file from url {0}")
  void errorReadingDirLst(URL url, @Thrown Exception e);

  @Code(2)
  @Severity(Level.WARNING)
  @Message("Unable to get URL for file {0}")
  void errorRetrievingURLForFile(String file, @Thrown Exception e);

  /**
   * JarDirectoryReference.tryOpenDirectory logs this with the URL it was given when reading the
   * jar throws an IOException other than FileNotFoundException; it then returns null instead of
   * rethrowing.
   */
  @Code(3)
  @Severity(Level.WARNING)
  @Message("Error reading jar from url {0}")
  void errorReadingJar(URL url, @Thrown Exception e);

  @Code(4)
  @Severity(Level.WARNING)
  @Message("Error getting classpath resources")
  void errorRetrievingClasspathResources(@Thrown Exception e);

  @Code(5)
  @Severity(Level.WARNING)
  @Message("Unable to read directory contents at {0}")
  void unableToReadDirectory(String url);

  @Code(6)
  @Severity(Level.INFO)
  @Message("Using dir.lst override on file system path: {0}")
  @LimitInvocations(1)
  void usingDirLstOnFileSystem(String path);
}
