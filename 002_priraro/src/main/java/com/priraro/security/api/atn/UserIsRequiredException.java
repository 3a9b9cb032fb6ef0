package com.priraro.security.api.atn;

/**
 * Indicates that a user is required to perform this operation.
 */

public class UserIsRequiredException extends SecurityException {

  /**
   * Unchecked, as it extends SecurityException, so callers need not declare it.
   */
  public UserIsRequiredException() {}

  public UserIsRequiredException(String message) {
    super(message);
  }

  public UserIsRequiredException(String message, Exception e) {
    super(message, e);
  }

}
