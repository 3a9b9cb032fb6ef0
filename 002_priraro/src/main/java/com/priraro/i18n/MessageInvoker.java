package com.priraro.i18n;

import com.priraro.common.TimeCheck;
import com.priraro.sysprop.SysProp;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Logging message invocations.
 *
 */
public class MessageInvoker extends ResourceInvoker implements InvocationHandler, LoggerAccess {

  // These handlers are attached to every instance created after they were added.
  private static final CopyOnWriteArrayList<Handler> globalHandlers = new CopyOnWriteArrayList<Handler>();

  private Class<?> type;
  private java.util.logging.Logger logger;
  private Codes codes;
  /**
   * Created lazily in canInvoke and only touched under this instance's lock.
   */
  private Map<MethodInvocation, BoxedInteger> invocationCounts;

  // Set once any message invoker has been created.
  private static boolean inited = false;

  /**
   * Creates new message invoker instance
   * @param type message type interface
   */
  public MessageInvoker(Class<?> type) {
    super(type);
    long st = System.currentTimeMillis();
    this.type = type;
    String loggerName = toLoggerName(type.getAnnotation(Logger.class), type);
    try {
        // Logger.getLogger() may throw an assertion error if java.util.logging.config.file
        // is set but invalid. So we catch it here to continue to use a default Logger.
        logger = java.util.logging.Logger.getLogger(loggerName);
    }
    catch (AssertionError e) {
        // Determine whether system property is not null (does not distinguish empty string).
        String sysPropSetting = SysProp.get("java.util.logging.config.file", null);
        if (null != sysPropSetting) {
            // Cause the logging manager to blow away this property so that the logging manager
            // will not fail on creating Logger(s) that depend on logging.properties.
            System.clearProperty("java.util.logging.config.file");

            logger = java.util.logging.Logger.getLogger(loggerName);
            logger.warning(sysPropSetting + ", identified by -D"
                    + LoggerAccess.TAG_JUL_LOGGING_PROPERTIES_FILENAME
                    + ", was not found. The default logging settings will be used instead");
        }
    }
    codes = type.getAnnotation(Codes.class);
    inited = true;
    // Once any global handler exists, parent handlers are turned off. Records then go only to the
    // global handlers and to any handler added to this logger directly.
    if (!globalHandlers.isEmpty()) {
      logger.setUseParentHandlers(false);
      for (Handler handler : globalHandlers) {
        logger.addHandler(handler);
      }
    }
    TimeCheck.recordElapsed("logger", System.currentTimeMillis() - st);
  }

  /**
   * Attach global handler to loggers of message invokers created afterwards. Message invokers
   * already created are not affected; in that case a warning is published to the handler.
   *
   * @param handler Global handler to be attached to future loggers.
   */
  public static void addGlobalHandler(Handler handler) {
    // Loggers created before this call never get the handler, so the handler itself is warned.
    if (inited) {
      LogRecord record = new LogRecord(java.util.logging.Level.WARNING, "addGlobalHandler");
      record.setLoggerName(MessageInvoker.class.getName());
      record.setSourceClassName(MessageInvoker.class.getName());
      record.setSourceMethodName("addGlobalHandler");
      record.setMessage("Some MessageInvoker(s) have already been initialized.");
      handler.publish(record);
    }
    globalHandlers.add(handler);
  }

  /**
   * Counts calls per method and message text pair. With maxInvocations 2, the first two identical
   * messages return true and the third returns false. Synchronized because one proxy may be
   * invoked from several threads.
   */
  private synchronized boolean canInvoke(MethodInvocation method, int maxInvocations) {
    BoxedInteger count = null;
    if (invocationCounts == null) {
      invocationCounts = new HashMap<MethodInvocation, BoxedInteger>();
    } else {
      count = invocationCounts.get(method);
    }

    if (count == null) {
      count = new BoxedInteger();
      invocationCounts.put(method, count);
    }

    if (count.Value < maxInvocations) {
      ++count.Value;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    long st = System.currentTimeMillis();
    try {
      Class<?> tClass = method.getDeclaringClass();
      // Methods such as toString or getJULogger run on this invoker instead of being treated as
      // messages.
      if (Object.class == tClass || MessageInvoker.class == tClass || LoggerAccess.class == tClass) {
        return method.invoke(this, args);
      }
      java.util.logging.Level level = getLevel(method);
      boolean isLoggable = logger.isLoggable(level);
      boolean messageReturned = String.class == method.getReturnType();
      String logMessage = null;
      // Formatting is skipped when the level is disabled and the method returns void.
      if (isLoggable || messageReturned) {
        logMessage = getResourceValue(method, args);
      }
      if (isLoggable) {
        LogRecord record = new LogRecord(level, method.getName());
        record.setLoggerName(logger.getName());
        record.setSourceClassName(type.getName());
        record.setSourceMethodName(getMethodName(method).toString());
        record.setMessage(logMessage);
        // A method-level Thrown attaches args[0]. A qualifying Thrown parameter in the loop below
        // replaces it, and the last one wins.
        if (method.getAnnotation(Thrown.class) != null && args != null && args[0] instanceof Throwable) {
          record.setThrown((Throwable)args[0]);
        }

        if (args != null) {
          record.setParameters(args);
          for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg instanceof Throwable) {
              Annotation[] paramsAnnotations = method.getParameterAnnotations()[i];
              for (Annotation paramAnnotation : paramsAnnotations) {
                // The parameter's own level is checked separately. For example, an INFO message
                // with a Thrown(FINE) parameter attaches it only when FINE is loggable.
                if (paramAnnotation instanceof Thrown && logger.isLoggable(toLevel(((Thrown)paramAnnotation).value()))) {
                  record.setThrown((Throwable)arg);
                  break;
                }
              }
            }
          }
        }

        // The key includes the formatted text, so the same method called with different arguments
        // gets separate counters.
        Integer maxInvocations = getMaxInvocations(method);
        if (maxInvocations != null) {
          MethodInvocation invocation = new MethodInvocation();
          invocation.Message = record.getMessage();
          invocation.Method = method;
          if (!canInvoke(invocation, maxInvocations.intValue())) {
            // Past the limit this returns null even for String methods and skips the system
            // property printing below.
            return null;
          }
        }

        logger.log(record);
      }

      // Also print the message to stdout or stderr if the system property named by the annotation is set.
      SysPropEnablement spe = method.getAnnotation(SysPropEnablement.class);
      if( null != spe ) {
        // The message may be unformatted here because the level was disabled.
        if (null==logMessage) {
          logMessage = getResourceValue(method, args);
        }
        if (SysProp.isSet(spe.value(), false)) {
          boolean overrideUseStdErr = SysProp.isSet(SysPropEnablement.TAG_SYSPROP_LOG_STDERR, false);
          // The stderr property overrides the annotation's stdout flag.
          boolean useStdOut = !overrideUseStdErr && spe.stdout();
          PrintStream out = useStdOut ? System.out : System.err;
          // The default prefix looks like "prop:MyMessages.started", followed by ": " and the
          // message.
          if( spe.tag().isEmpty() ) {
            out.print(spe.value());
            out.print(":");
            out.print(tClass.getSimpleName());
            out.print(".");
            out.print(method.getName());
          }
          else {
            out.print(spe.tag());
          }
          out.print(": ");
          out.println(logMessage);  // Include a newline
          out.flush();
        }
      }
      if (!messageReturned) {
        return null;
      } else {
        return logMessage;
      }
    }
    finally {
      TimeCheck.recordElapsed("logger", System.currentTimeMillis() - st);
    }
  }

  @Override
  protected String getEmbeddedResourceFormat(Method method) {
    Message messageMeta = method.getAnnotation(Message.class);
    return messageMeta == null ? null : messageMeta.value();
  }

  /**
   * With the Codes pattern "X-{0}" and code 7, the result is "name[X-7]", and without Codes it is
   * "name[7]". MessageFormat groups digits by locale, so 1234 may show as "1,234".
   */
  private CharSequence getMethodName(Method method) {
    Code code = method.getAnnotation(Code.class);
    if (code != null) {
      if (codes != null) {
        StringBuilder sb = new StringBuilder(128);
        sb.append(method.getName()).append("[")
        .append(MessageFormat.format(codes.value(), code.value()))
        .append("]");
        return sb;
      }
      return method.getName() + "[" + code.value() + "]";
    }
    return method.getName();
  }

  private static java.util.logging.Level getLevel(Method method) {
    Severity severity = method.getAnnotation(Severity.class);
    return severity != null ? toLevel(severity.value()) : java.util.logging.Level.INFO;
  }

  private static Integer getMaxInvocations(Method method) {
    LimitInvocations limit = method.getAnnotation(LimitInvocations.class);
    // A limit of zero or less yields null, which means unlimited.
    return limit == null || limit.value() <= 0 ? null : Integer.valueOf(limit.value());
  }

  private static java.util.logging.Level toLevel(Level level) {
    switch (level) {
      case SEVERE:
        return java.util.logging.Level.SEVERE;
      case WARNING:
        return java.util.logging.Level.WARNING;
      case INFO:
        return java.util.logging.Level.INFO;
      case CONFIG:
        return java.util.logging.Level.CONFIG;
      case FINE:
        return java.util.logging.Level.FINE;
      case FINER:
        return java.util.logging.Level.FINER;
      case FINEST:
      default:
        return java.util.logging.Level.FINEST;
    }
  }

  /**
   * Get the fully-qualified name to use for this logger.
   * @param logger value of the annotation, possibly null
   * @param type for this message, a non-null required value, used as fallback value for logger name
   * @return final logger name
   */
  private static String toLoggerName(Logger logger, Class<?> type) {
    // A Logger annotation with its empty default yields "", which JUL uses as the root logger's
    // name.
    return logger!=null ? logger.value() : type.getCanonicalName(); // Return the name if possible, but fall back to the canonical name of this message's type.
  }

  /**
   * Get the JUL Logger used by this message.
   *
   * @return JUL Logger associated with this message
   */
  @Override
  public java.util.logging.Logger getJULogger() {
    return logger;
  }

  /**
   * Key for canInvoke. Two keys are equal when method and message match, and a null message equals
   * only a null message.
   */
  private static class MethodInvocation {
    public Method Method;
    public String Message;

    @Override
    public int hashCode() {
      int hash = 5;
      hash = 61 * hash + this.Method.hashCode();
      hash = 61 * hash + (this.Message != null ? this.Message.hashCode() : 0);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (this.getClass() != obj.getClass()) {
        return false;
      }
      final MethodInvocation other = (MethodInvocation) obj;
      if (this.Method != other.Method && (this.Method == null || !this.Method.equals(other.Method))) {
        return false;
      }
      if ((this.Message == null) ? (other.Message != null) : !this.Message.equals(other.Message)) {
        return false;
      }
      return true;
    }
  }

  /**
   * Mutable so the count in the map is updated in place without re-putting.
   */
  private static class BoxedInteger {
    public int Value;
  }
}
