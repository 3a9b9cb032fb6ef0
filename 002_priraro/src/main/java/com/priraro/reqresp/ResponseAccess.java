package com.priraro.reqresp;

/**
 * This class provides limited accessor to the {@link javax.servlet.http.HttpServletResponse}
 */
public interface ResponseAccess {

  /**
   * Chosen per redirect in setRedirect and read back through getRedirectType.
   */
  public enum RedirectType {
    SERVER_SIDE, CLIENT_SIDE
  }

  /**
   * <p>
   * Adds a response header with the given name and value. This method allows response headers to have multiple
   * values.
   *
   * @param name the name of the header
   * @param value the additional header value
   */
  public void addHeaderAttribute(String name, String value);

  /**
   * <p>
   * Sets the status code for this response.
   */
  public void setSuccess(Integer statusCode);

  public void setError(Integer errorStatusCode, String exceptionType, String message);

  /**
   * Page and type are read back through getRedirectPage and getRedirectType.
   */
  public void setRedirect(String page, RedirectType type);

  public Integer getStatusCode();

  public String getRedirectPage();

  public RedirectType getRedirectType();

  public boolean isNormalResponse();
}
