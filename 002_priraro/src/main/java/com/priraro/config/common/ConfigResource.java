package com.priraro.config.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction of a resource.
 *
 */
public interface ConfigResource
{

  /**
   * Get the resource's name - must be base name of the resource (without path
   * information).
   *
   * @return the resource's name.
   */
  public String getName();

  /**
   * Open a stream to this source (to read any binary data from it).
   *
   * @return a stream.
   * @throws IOException if an IO error occurred (such as if the to-be-read
   * resource does not exist)
   */
  public InputStream openStream()
    throws IOException;

}
