package com.priraro.io.impl;

import com.priraro.io.Url;

/**
 * Base interface for building system specific directory handlers.
 */
public interface URLHandler {

  /**
   * This method indicates whether given url can handle the object of given
   * type or not.
   *
   * @param url
   *          URL to check for.
   *
   * @return true, if this handler can handle URL, false otherwise.
   */
  boolean canHandle(Url url);

  /**
   * This URL checks whether given url refers to a directory or not. If a
   * handler returns true, then this handler must be able to handle
   * url as a directory. A directory of type myfile will be tried as
   * "myfile/" (i.e. with a "/" at the end).
   *
   * @param url
   *          The URL to check for.
   * @param isDirectory
   *          Check if url is a directory or not.
   *
   * @return True, if we handle (and identify) this object correctly for us.
   */
  boolean checkType(Url url, boolean isDirectory);

  /**
   * Open a directory for given url. If this does not correspond to a
   * directory, a null should be returned.
   *
   * @param url
   *          URL to check for.
   *
   * @return Directory reference for accessing contents of the directory.
   */
  DirectoryReference openDirectory(Url url);
}
