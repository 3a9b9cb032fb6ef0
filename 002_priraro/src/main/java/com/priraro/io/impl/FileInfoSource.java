package com.priraro.io.impl;

import com.priraro.io.Url;

import java.io.File;
import java.util.Enumeration;

/**
 * Base interface from which the URLs of file resources can be retrieved.
 * Helper functions are provided for retrieving URLs and for retrieving
 * the {@link File} implementations of those URLs.
 * @see #getUrls(String)
 * @see #getPhysicalFile(String)
 * @see AggregateFileInfoSource
 * @see ClasspathFileInfoSource
 * @see FileSystemFileInfoSource
 */
public interface FileInfoSource
{
  /**
   * Gets the URLs for the given filename.
   * @param filename The name of the resource whose URLs are to be retrieved.
   */
  Enumeration<Url> getUrls(String filename);
  /**
   * Retrieves the physical file handle for the given file name, if such a physical file exists.
   * @param filename The file whose physical handle is to be retrieved.
   * @return A non-{@code null} file handle to the given file if a physical file with the
   * given file name exists; {@code null} otherwise.
   */
  File getPhysicalFile(String filename);
}
