package com.priraro.reqresp;

import com.priraro.common.PlatformRuntimeIOException;

/**
 * Diverts a failed authentication into being a redirect to another page
 */
public class RedirectBasedSecurityException extends PlatformRuntimeIOException {

  /**
   * Null after the no-argument constructor until setPageUri is called.
   */
  private String page;

  public RedirectBasedSecurityException() {
    super(true);
  }

  public RedirectBasedSecurityException(String page) {
    super(true);
    this.page = page;
  }

  public String getPageUri() {
    return page;
  }

  public void setPageUri(String page) {
    this.page = page;
  }
}
