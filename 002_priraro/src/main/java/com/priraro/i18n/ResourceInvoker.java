package com.priraro.i18n;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource invocations: a proxy invocation handler for an interface whose method name
 * (or {@link Resource} key) is looked up in the interface's resource bundle, falling back
 * to the embedded format, and whose arguments are substituted into the pattern found.
 */
public class ResourceInvoker implements InvocationHandler {

  private final ResourceBundle bundle;

  /**
   * Creates new resource invoker instance
   * @param type resource type interface
   */
  public ResourceInvoker(Class<?> type) {
    LogBundle logBundle = type.getAnnotation(LogBundle.class);
    // An empty LogBundle value falls back to the interface's own name as the bundle name.
    String bundleName = logBundle != null && !logBundle.value().isEmpty() ? logBundle.value() : type.getName();
    ResourceBundle found = null;
    try {
      // Loaded with the interface's class loader for the default locale; a missing bundle leaves
      // bundle null.
      found = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), type.getClassLoader());
    } catch (MissingResourceException e) {
      // no bundle: the embedded formats are used
    }
    bundle = found;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (Object.class == method.getDeclaringClass()) {
      // equals, hashCode and toString are answered by this handler itself.
      return method.invoke(this, args);
    }
    return getResourceValue(method, args);
  }

  /**
   * The format embedded in the method itself, used where no resource bundle holds the key.
   * @param method the invoked method
   * @return the embedded format, or null
   */
  protected String getEmbeddedResourceFormat(Method method) {
    Message messageMeta = method.getAnnotation(Message.class);
    return messageMeta == null ? null : messageMeta.value();
  }

  /**
   * The method's pattern, formatted with the arguments.
   * @param method the invoked method
   * @param args the arguments, maybe null
   * @return the formatted text, or null where the method has no pattern
   */
  protected String getResourceValue(Method method, Object[] args) {
    Resource resource = method.getAnnotation(Resource.class);
    String key = resource != null ? resource.value() : method.getName();
    // A bundle entry wins over the @Message format; "merged {0} service files" with 3 gives
    // "merged 3 service files".
    String pattern = bundle != null && bundle.containsKey(key) ? bundle.getString(key) : getEmbeddedResourceFormat(method);
    if (pattern == null) {
      return null;
    }
    // A method without arguments passes null args, so an empty array is used.
    return MessageFormat.format(pattern, args == null ? new Object[0] : args);
  }
}
