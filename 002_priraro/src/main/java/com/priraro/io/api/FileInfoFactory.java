package com.priraro.io.api;

import com.priraro.io.FileInfo;

/**
 * Interface for the factory used to create file information handles for enumerated files.
 * @see FileInfoProvider#enumerateFiles(String, FileInfoFactory)
 */
public interface FileInfoFactory
{
  /**
   * Return the file information handle for the given file name.
   * @param filename The name of the file whose handle is to be created.  The provider
   * will have verified (using {@link FileInfoProvider#checkType(String, boolean)} that
   * the file needs to be enumerated; nevertheless, implementations of this interface
   * are expected to verify this check again and return {@code null} if such a check fails but
   * a file with the given name nevertheless exists.
   * @return A new file information handle for the given file name if such a file exists and
   * is not to be enumerated; {@code null} otherwise.
   */
  FileInfo create(String filename);
}
