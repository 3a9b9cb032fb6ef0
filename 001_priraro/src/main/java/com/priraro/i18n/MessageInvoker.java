/*
 * Backs proxies of message interfaces: each call formats a message, logs it to a JUL logger, can
 * echo it to stdout or stderr, and returns the text when the method returns String. The logger is
 * named by the type's @Logger annotation or else its canonical name. Handlers registered through
 * addGlobalHandler are attached only to loggers whose invokers are constructed afterwards, and the
 * static inited flag lets late registration be warned about. Repeats of the same method and
 * message can be capped per invoker with @LimitInvocations, counted in a synchronized map.
 */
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
 *
 * A proxy invocation handler that uses a dynamic proxy of an interface
 * to create a logger where the method name
 * is used as an index into the resource properties, and substitutes
 * the arguments for placeholders defined in the log message.
 */
public class MessageInvoker extends ResourceInvoker implements InvocationHandler,
  LoggerAccess {

  /**
   * A copy-on-write list lets handlers be added while constructors iterate over it.
   */
  private final static CopyOnWriteArrayList<Handler> globalHandlers =
    new CopyOnWriteArrayList<Handler>();

  private Class<?> type;
  private java.util.logging.Logger logger;
  private Codes codes;
  /**
   * Created lazily in canInvoke and guarded by its lock. Keys combine the method with the
   * formatted message, so different messages from one method are counted separately.
   */
  private Map<MethodInvocation, BoxedInteger> invocationCounts;
  /**
   * Set by every constructor, and read only by addGlobalHandler to decide whether to publish its
   * warning.
   */
  private static boolean inited;

  /**
   * Creates a new invoker
   * @param type type of the interface defining message log proxy.
   */
  public MessageInvoker(final Class<?> type) {
    super(type);
    final long st = System.currentTimeMillis();
    this.type = type;
    logger = java.util.logging.Logger.getLogger(toLoggerName(
      type.getAnnotation(Logger.class), type));
    codes = type.getAnnotation(Codes.class);

    inited = true;
    // Once global handlers exist, forwarding to parent handlers is turned off, so records reach
    // these handlers and any already on this logger. With none registered, the logger keeps its
    // default parent forwarding.
    if (!globalHandlers.isEmpty()) {
      logger.setUseParentHandlers(false);
      for (Handler handler : globalHandlers) {
        logger.addHandler(handler);
      }
    }
    TimeCheck.recordElapsed("logger", System.currentTimeMillis() - st);
  }

  /**
   * Adds a global Java logging handler to loggers created afterwards.
   * If any MessageInvoker has already been created, a warning is published
   * to the handler; the handler is added either way.
   * @param handler the handler to add
   */
  public static void addGlobalHandler(Handler handler) {
    if (inited) {
      final LogRecord record = new LogRecord(java.util.logging.Level.WARNING, "addGlobalHandler");
      record.setLoggerName(MessageInvoker.class.getName());
      record.setSourceClassName(MessageInvoker.class.getName());
      record.setSourceMethodName("addGlobalHandler");
      record.setMessage("Some MessageInvoker(s) have already been initialized.");
      handler.publish(record);
    }

    globalHandlers.add(handler);
  }

  /**
   * Increments and returns true while this key's count is below maxCount. With maxCount 3, the
   * first three identical calls pass and every later one returns false, because counts are never
   * reset for the life of the invoker.
   */
  private synchronized boolean canInvoke(final MethodInvocation method,
    final int maxCount) {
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

    if (count.Value < maxCount) {
      ++count.Value;
      return true;
    }

    return false;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws
    Throwable {
    final long st = System.currentTimeMillis();

    try {
      // Calls declared by Object, MessageInvoker or LoggerAccess, such as toString, equals or
      // getJULogger, run on the invoker itself instead of being treated as messages.
      final Class<?> tClass = method.getDeclaringClass();

      //Handle any calls on the object itself.
      if (Object.class == tClass || MessageInvoker.class == tClass ||
        LoggerAccess.class == tClass) {
        //toString, hashCode and equals are in Object.
        return method.invoke(this, args);
      }

      final java.util.logging.Level level = getLevel(method);
      final boolean isLoggable = logger.isLoggable(level);
      final boolean messageReturned = String.class == method.getReturnType();
      String logMessage = null;

      // The message is formatted only when it will be logged or returned. The SysPropEnablement
      // branch formats it later if it is still needed.
      if (isLoggable || messageReturned) {
        //only allocate if necessary
        logMessage = getResourceValue(method, args);
      }

      if (isLoggable) {
        LogRecord record = new LogRecord(level, method.getName());
        record.setLoggerName(logger.getName());
        record.setSourceClassName(type.getName());
        record.setSourceMethodName(getMethodName(method).toString());
        record.setMessage(logMessage);

        if (method.getAnnotation(Thrown.class) != null && args != null &&
          args[0] instanceof Throwable) {
          record.setThrown((Throwable) args[0]);
        }

        if (args != null) {
          record.setParameters(args);

          // A parameter-level @Thrown attaches its throwable only if the logger accepts that
          // annotation's level. A later matching parameter overrides earlier ones and the
          // method-level one.
          for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            if (arg instanceof Throwable) {
              final Annotation[] paramsAnnotations =
                method.getParameterAnnotations()[i];
              for (Annotation paramAnnotation : paramsAnnotations) {
                if (paramAnnotation instanceof Thrown &&
                  logger.isLoggable(toLevel(((Thrown) paramAnnotation).value()))) {
                  record.setThrown((Throwable) arg);
                  break;
                }
              }
            }
          }
        }

        // The limit is checked after the record is built because its key uses the formatted
        // message. Once the limit is exceeded, the method returns null at once, so the echo below
        // is skipped and even String-returning methods yield null.
        final Integer maxInvocations = getMaxInvocations(method);
        if (maxInvocations != null) {
          final MethodInvocation invocation = new MethodInvocation();
          invocation.Message = record.getMessage();
          invocation.Method = method;
          if (!canInvoke(invocation, maxInvocations)) {
            return null;
          }
        }

        logger.log(record);
      }

      // Echoing does not depend on whether the message was logged.
      final SysPropEnablement spe = method.getAnnotation(SysPropEnablement.class);

      if( null != spe ) {
        if( null == logMessage ) {
          logMessage = getResourceValue(method, args);
        }

        // spe.value() names a system property. logToStdErr forces stderr even when the annotation
        // asks for stdout.
        if( SysProp.isSet(spe.value(), false) ) {
          final boolean overrideUseStdErr =
            SysProp.isSet("logToStdErr", false);
          final boolean useStdOut = (!overrideUseStdErr && spe.stdout());
          final PrintStream out = useStdOut ? System.out : System.err;

          // An empty tag gives the prefix "property:Interface.method". Otherwise the tag alone is
          // printed, followed by ": " and the message.
          if( spe.tag().isEmpty() ) {
            out.print(spe.value());
            out.print(":");
            out.print(tClass.getSimpleName());
            out.print(".");
            out.print(method.getName());
          } else {
            out.print(spe.tag());
          }
          out.print(": ");
          out.println(logMessage);
          out.flush();
        }
      }

      if (!messageReturned) {
        return null;
      }

      return logMessage;
    } finally {
      // Elapsed time is recorded even when an exception escapes.
      TimeCheck.recordElapsed("logger", System.currentTimeMillis() - st);
    }
  }

  @Override
  protected String getEmbeddedResourceFormat(Method method) {
    final Message messageMeta = method.getAnnotation(Message.class);
    return messageMeta == null ? null : messageMeta.value();
  }

  private CharSequence getMethodName(Method method) {
    final Code code = method.getAnnotation(Code.class);
    if (code != null) {
      if (codes != null) {
        final StringBuilder sb = new StringBuilder(128);
        sb.append(method.getName()).append("[").
          append(MessageFormat.format(codes.value(), code.value())).append("]");
        return sb;
      } else {
        return method.getName() + "[" + code.value() + "]";
      }
    }
    return method.getName();
  }

  private static java.util.logging.Level getLevel(Method method) {
    final Severity severity = method.getAnnotation(Severity.class);

    // Methods without @Severity log at INFO.
    return severity != null ? toLevel(severity.value()) :
      java.util.logging.Level.INFO;
  }

  private static Integer getMaxInvocations(Method method) {
    final LimitInvocations limit = method.getAnnotation(LimitInvocations.class);

    // A limit of zero or less means unlimited.
    return limit != null && limit.value() > 0 ? limit.value() : null;
  }

  private static java.util.logging.Level toLevel(final Level level) {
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
      default:
        // Any value not listed above maps to FINEST.
        return java.util.logging.Level.FINEST;
    }
  }

  private static String toLoggerName(final Logger logger, final Class<?> type) {
    return logger != null ? logger.value() : type.getCanonicalName();
  }

  @Override
  public java.util.logging.Logger getJULogger() {
    return logger;
  }

  //an identifier for unique calls.
  private static class MethodInvocation {
    public Method Method;
    public String Message;

    /**
     * Hashing and equality use both the method and the message, so identical text from the same
     * method shares one counter in invocationCounts.
     */
    @Override
    public int hashCode() {
      int hash = 5;
      hash = 61 * hash + Method.hashCode();
      hash = 61 * hash + (Message != null ? Message.hashCode() : 0);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }

      final MethodInvocation other = (MethodInvocation) obj;
      if (Method != other.Method &&
        (Method == null || !Method.equals(other.Method))) {
        return false;
      }

      if (Message == null ? other.Message != null :
          !Message.equals(other.Message)) {
        return false;
      }

      return true;
    }
  }

  //A boxed integer that can be mutated.
  private static class BoxedInteger {
    /**
     * Mutated in place, so the map entry need not be replaced on each increment.
     */
    public int Value;
  }
}
