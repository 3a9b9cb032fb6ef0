/*
 * Tests message interfaces whose annotated methods PlatformLogMessages turns into logging calls. A
 * call formats the message and logs it, with its code, level and thrown exception, to the logger
 * named by the annotation or by the interface. It echoes to standard output when a system property
 * enables it, and returns the text when the method returns String. Further tests cover skipped
 * formatting below the logger's level, per-message invocation limits and the texts of several
 * platform messages. Every handler, property and level that a test changes is put back in a
 * finally block.
 */
package com.priraro.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.priraro.core.NanoLogMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class PlatformLogMessagesTest {

  /**
   * The logger name and code pattern apply to every method; code 7 fills the pattern as TST-7.
   */
  @Logger("priraro.test.i18n")
  @Codes("TST-{0}")
  public interface Named {
    @Code(7)
    @Severity(Level.WARNING)
    @Message("disk {0} is {1}% full")
    String diskFull(String disk, int pct, @Thrown(Level.WARNING) Exception cause);

    /**
     * Echoed to standard output with the ECHO tag while the named property is true; the test
     * expects no log record from this method through the named logger.
     */
    @SysPropEnablement(value = "priraro.test.echo", tag = "ECHO")
    @Severity(Level.FINEST)
    @Message("echo {0}")
    void echo(String text);
  }

  /**
   * Without a Logger annotation, the logger is named after the interface's canonical name.
   */
  public interface Unnamed {
    @Severity(Level.FINE)
    @Message("fine {0}")
    void fine(Object arg);

    @Severity(Level.FINE)
    @Message("fine text {0}")
    String fineText(Object arg);

    /**
     * The limit counts per formatted message: three calls with a log two records, b still logs
     * once, three in all.
     */
    @LimitInvocations(2)
    @Message("limited {0}")
    void limited(String text);
  }

  /**
   * Collects every record it is given, so tests can inspect levels, messages and thrown
   * exceptions.
   */
  static class Records extends Handler {
    final List<LogRecord> list = new ArrayList<LogRecord>();
    @Override public void publish(LogRecord record) { list.add(record); }
    @Override public void flush() { }
    @Override public void close() { }
  }

  @Test
  public void aCallLogsThroughTheNamedLoggerWithCodeThrownEchoAndReturnedText() throws Exception {
    Records records = new Records();
    // A global handler sees records from all message interfaces, so its list is filtered by logger
    // name below.
    MessageInvoker.addGlobalHandler(records);
    PrintStream out = System.out;
    ByteArrayOutputStream echoed = new ByteArrayOutputStream();
    Exception cause = new Exception("worn out");
    Named log;
    try {
      log = PlatformLogMessages.get(Named.class);
      System.setOut(new PrintStream(echoed, true, "UTF-8"));
      System.setProperty("priraro.test.echo", "true");
      assertEquals("disk sda is 93% full", log.diskFull("sda", 93, cause));
      log.echo("hi");
    } finally {
      System.clearProperty("priraro.test.echo");
      System.setOut(out);
      // The handler is removed from the static globalHandlers list by reflection, so later tests
      // no longer feed it.
      Field handlers = MessageInvoker.class.getDeclaredField("globalHandlers");
      handlers.setAccessible(true);
      ((List<?>) handlers.get(null)).remove(records);
    }
    assertEquals("priraro.test.i18n", ((LoggerAccess) log).getJULogger().getName());
    List<LogRecord> ours = new ArrayList<LogRecord>();
    for (LogRecord r : records.list) {
      if ("priraro.test.i18n".equals(r.getLoggerName())) {
        ours.add(r);
      }
    }
    assertEquals(1, ours.size());
    assertEquals(java.util.logging.Level.WARNING, ours.get(0).getLevel());
    assertEquals("disk sda is 93% full", ours.get(0).getMessage());
    // The source method name carries the method name followed by the code in brackets.
    assertEquals("diskFull[TST-7]", ours.get(0).getSourceMethodName());
    assertSame(cause, ours.get(0).getThrown());
    // The echoed line is the tag, a colon and the message, ending with the platform line
    // separator.
    assertEquals("ECHO: echo hi" + System.lineSeparator(), echoed.toString("UTF-8"));
  }

  @Test
  public void belowTheLoggerLevelNothingIsFormattedUnlessTheTextIsReturned() {
    Unnamed log = PlatformLogMessages.get(Unnamed.class);
    java.util.logging.Logger jul = ((LoggerAccess) log).getJULogger();
    // Counts toString calls, which shows whether the argument was formatted.
    final int[] formatted = {0};
    Object arg = new Object() {
      @Override public String toString() { formatted[0]++; return "arg"; }
    };
    Records records = new Records();
    jul.addHandler(records);
    try {
      log.fine(arg);
      // FINE is below the logger's effective level here, so fine(arg) neither logs nor formats.
      assertEquals(0, formatted[0]);
      assertEquals("fine text arg", log.fineText(arg));
      // Returning String forces formatting even though nothing is logged, giving exactly one
      // toString call.
      assertEquals(1, formatted[0]);
      assertEquals(0, records.list.size());
    } finally {
      jul.removeHandler(records);
    }
  }

  @Test
  public void eachMessageIsLoggedAtMostItsLimitAtInfoOnTheInterfacesLogger() {
    Unnamed log = PlatformLogMessages.get(Unnamed.class);
    java.util.logging.Logger jul = ((LoggerAccess) log).getJULogger();
    assertEquals(Unnamed.class.getCanonicalName(), jul.getName());
    Records records = new Records();
    jul.addHandler(records);
    try {
      for (int i = 0; i < 3; i++) {
        log.limited("a");
      }
      log.limited("b");
    } finally {
      jul.removeHandler(records);
    }
    assertEquals(3, records.list.size());
    assertEquals("limited a", records.list.get(1).getMessage());
    assertEquals("limited b", records.list.get(2).getMessage());
    assertEquals(java.util.logging.Level.INFO, records.list.get(2).getLevel());
  }

  @Test
  public void theShutdownCloseAndRegistrationMessagesShowTheirArguments() {
    NanoLogMessages nano = PlatformLogMessages.get(NanoLogMessages.class);
    com.priraro.config.def.impl.LogMessages config = PlatformLogMessages.get(com.priraro.config.def.impl.LogMessages.class);
    java.util.logging.Logger[] loggers = {((LoggerAccess) nano).getJULogger(), ((LoggerAccess) config).getJULogger()};
    Records records = new Records();
    // The NanoLogMessages logger's level is saved, set to ALL so its lower-level messages are
    // recorded, then restored.
    java.util.logging.Level nanoLevel = loggers[0].getLevel();
    for (java.util.logging.Logger jul : loggers) {
      jul.addHandler(records);
    }
    loggers[0].setLevel(java.util.logging.Level.ALL);
    IOException error = new IOException("disk gone");
    try {
      nano.failedToCloseThrown(error);
      nano.shuttingDown("svc1");
      nano.ignoringShutdownException(error);
      config.unableToRegisterIntoServices("cfg1");
    } finally {
      loggers[0].setLevel(nanoLevel);
      for (java.util.logging.Logger jul : loggers) {
        jul.removeHandler(records);
      }
    }
    // Records arrive in call order across both loggers, since they share one handler.
    assertEquals("Failed to properly close - error " + error, records.list.get(0).getMessage());
    assertEquals("Shutting down: svc1", records.list.get(1).getMessage());
    assertEquals("Ignoring shutdown exception: " + error, records.list.get(2).getMessage());
    assertEquals("Unable to register cfg1 into services - no services instance is available", records.list.get(3).getMessage());
  }
}
