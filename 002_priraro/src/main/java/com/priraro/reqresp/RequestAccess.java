/*
 * Read-only view of a request's URI, query string, headers and parameters; header values come back
 * as strings, parameter values as plain objects.
 */
package com.priraro.reqresp;

import java.util.Set;

/**
 * This class provides limited accessor to the {@link javax.servlet.http.HttpServletRequest}
 */
public interface RequestAccess {

  public String getUri();

  public String getQueryString();

  public String getFirstHeaderAttribute(String name);

  public String[] getHeaderAttributes(String name);

  public Set<String> getHeaderAttributeNames();

  public Object getFirstParameterAttribute(String name);

  public Object[] getParameterAttributes(String name);
}
