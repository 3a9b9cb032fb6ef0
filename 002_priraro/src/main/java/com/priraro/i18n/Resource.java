package com.priraro.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Resources identified by name.
 * The underlying platform dependent configuration defines the location of the
 * resources on the backend.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Resource {

  /**
   * Name of the resource.
   *
   * @return resource name.
   */
  String value();

}
