package com.priraro.config.common;

import com.priraro.common.api.Reference;
import com.priraro.converters.api.StringConverter;
import com.priraro.converters.api.StringConverterManager;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.DefaultValue;
import com.priraro.sysprop.SysProp;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public class DefaultValueHandler {
  private DefaultValueHandler() {}

  /**
   * Simply reports any default value(s) that are configured for the object in question. This will report the
   * annotation literal value instead of attempting to extract the default value. Note that while this facade allows
   * the caller to pass an {@link Annotation Annotation[]}, as the prime criteria, this would only apply to injection
   * use cases. So in general this is equivalent to calling ProviderHelper.getInstance.getAnnotation(DefaultValue.class,
   * annotationArray).getValue() - except this will apply the processing necessary to make sure the client code gets the
   * final resolved value when calling upon this method.
   *
   * @param objOrAnno a given object to extract the type information from, it may also be passed as an annotation
   *                  array (applicable only for injection use cases).
   *
   * @return the potentially resolved value, if a literal is not configured, can be null
   */
  public static String defaultValueOf(Object objOrAnno, String namespace) {
    String val = null;

    // Only an array whose runtime type is exactly Annotation[] takes this path, and a null
    // argument throws NullPointerException here. An array created with a more specific element
    // type falls through to the class lookup below.
    if (Annotation[].class == objOrAnno.getClass()) {
      DefaultValue anno = ProviderHelper.getInstance().getAnnotation(DefaultValue.class, (Annotation[]) objOrAnno);

      if (null != anno) {
        val = defaultValueOf(anno.value(), anno.systemProperty(), anno.valueIsLiteral(), namespace);
      }

      return val;
    }

    // A plain instance is looked up through its class, so it reports the @DefaultValue placed on
    // its type.
    if (!AnnotatedElement.class.isInstance(objOrAnno)) {
      objOrAnno = objOrAnno.getClass();
    }

    if (AnnotatedElement.class.isInstance(objOrAnno)) {
      AnnotatedElement type = AnnotatedElement.class.cast(objOrAnno);
      DefaultValue anno = type.getAnnotation(DefaultValue.class);

      if (null != anno) {
        val = defaultValueOf(anno.value(), anno.systemProperty(), anno.valueIsLiteral(), namespace);
      }
    }

    return val;
  }

  /**
   * Simply reports any default value(s) that are configured for the object in question. This will report the
   * annotation literal value instead of attempting to extract the default value. Note that while this facade allows
   * the caller to pass an {@link Annotation Annotation[]}, as the prime criteria, this would only apply to injection
   * use cases. So in general this is equivalent to calling ProviderHelper.getInstance.getAnnotation(DefaultValue.class,
   * annotationArray).getValue() - except this will apply the processing necessary to make sure the client code gets the
   * final resolved value when calling upon this method.
   *
   * This variant only resolves the system property, ignoring the annotation's default value.
   *
   * @param objOrAnno a given object to extract the type information from, it may also be passed as an annotation
   *                  array (applicable only for injection use cases).
   *
   * @return the potentially resolved sysProp value, if a literal is not configured, can be null
   */
  public static String systemPropertyValueOf(Object objOrAnno, String namespace) {
    String val = null;

    if (Annotation[].class == objOrAnno.getClass()) {
      DefaultValue anno = ProviderHelper.getInstance().getAnnotation(DefaultValue.class, (Annotation[]) objOrAnno);

      if (null != anno) {
        // Passing null as the value leaves only the system property lookups, so the annotation's
        // own value never takes part.
        val = defaultValueOf(null, anno.systemProperty(), anno.valueIsLiteral(), namespace);
      }

      return val;
    }

    if (!AnnotatedElement.class.isInstance(objOrAnno)) {
      objOrAnno = objOrAnno.getClass();
    }

    if (AnnotatedElement.class.isInstance(objOrAnno)) {
      AnnotatedElement type = AnnotatedElement.class.cast(objOrAnno);
      DefaultValue anno = type.getAnnotation(DefaultValue.class);

      if (null != anno) {
        val = defaultValueOf(null, anno.systemProperty(), anno.valueIsLiteral(), namespace);
      }
    }

    return val;
  }

  /**
   * Resolution order: the namespaced property first, then the plain property, then the annotation
   * value. For example, with sysProp "app.port" and namespace "test", "app.port.test" is read
   * before "app.port". Unless isLiteral is set, the winning value goes through sys/env
   * replacement.
   */
  static String defaultValueOf(String value, String sysProp, boolean isLiteral, String namespace) {
    if ((null != sysProp) && !sysProp.isEmpty()) {
      if (null != namespace) {
        String preferredSysProp = sysProp + "." + namespace;
        String sysValue = SysProp.get(preferredSysProp, null);

        if (null != sysValue) {
          return isLiteral ? sysValue :
                 ProviderHelper.getInstance().performSysEnvPropReplacements(sysValue);
        }
      }

      String sysValue = SysProp.get(sysProp, null);

      if (null != sysValue) {
        return isLiteral ? sysValue : ProviderHelper.getInstance().performSysEnvPropReplacements(sysValue);
      }
    }

    // An empty value counts as "no default" and yields null. A null value is not caught by this
    // check and is handed on as is.
    if (!"".equals(value)) {
      return isLiteral ? value : ProviderHelper.getInstance().performSysEnvPropReplacements(value);
    }

    return null;
  }

  /**
   * Same as {@link #defaultValueOf defaultValueOf(Object, String)} except this performs a string to value conversion if
   * required and permitted using the converters of the given manager. If the passed in String value can not be
   * converted to the target object type then this will result in a null value being reported.
   *
   * @param retType the target Java type of the object to report
   * @param objOrAnno a given object to extract the type information from
   * @return the potentially resolved value, if a literal is not configured, can be null if String does not convert
   */
  public static <T> T defaultValueOf(Class<T> retType, Reference<StringConverterManager> scmRef, Object objOrAnno,
                                     String namespace) {
    Object val = defaultValueOf(objOrAnno, namespace);

    // Conversion runs only when the String cannot simply be assigned to retType. For example,
    // "8080" requested as Integer goes through the converter, while String or Object targets
    // return the raw value.
    if ((null != val) && !retType.isAssignableFrom(val.getClass()) &&
        ((String.class == retType) || (String.class == val.getClass()))) {
      StringConverter sc =
        ((null != scmRef) && (null != scmRef.get())) ? scmRef.get().getStringConverter(retType) : null;

      // A missing manager or converter is logged and turned into null rather than thrown.
      if (null == sc) {
        PlatformLogMessages.get(LogMessages.class).noConvertersFor(retType);
        val = null;
      } else {
        if (String.class == retType) {
          val = sc.toString(val);
        } else {
          val = sc.valueOf(val.toString());
        }
      }
    }

    // Unchecked cast; callers get a ClassCastException at their use site if a converter returns an
    // unexpected type.
    return (T) val;
  }
}
