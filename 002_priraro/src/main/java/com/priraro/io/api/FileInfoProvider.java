package com.priraro.io.api;

import com.priraro.io.FileInfo;
import com.priraro.io.PhysicalFileType;
import com.priraro.io.Url;

import java.io.File;
import java.util.Enumeration;

/**
 * Interface for underlying file providers, for use with {@link FileInfo}.
 * @see FileInfo#FileInfo(String, FileInfoProvider, String)
 */
public interface FileInfoProvider
{
  /**
   * Checks if a file or directory with the given name exists.
   * @param filename The name of the file whose existence is to be checked.
   * @return {@code true} if a file with the given name exists; {@code false} otherwise.
   */
  boolean exists(String filename);

  /**
   * Checks if the given file name is of the expected type.
   * @param filename The name of the file whose type is to be checked.
   * @param directory {@code true} if the given name is expected
   * to represent a directory; {@code false} if it is to represent a file.
   */
  boolean checkType(String filename, boolean directory);

  /**
   * Retrieves the physical file corresponding to the requested file.
   * @param filename The name of the file whose physical file is to be retrieved.
   * @return A file handle to the physical file if the file is found and is a physical file;
   * {@code null} otherwise.
   */
  File getPhysicalFile(String filename, PhysicalFileType fileType);

  /**
   * Retrieves the URL to the requested resource.
   * @param filename The name of the file whose URL is to be retrieved.
   * @return a {@link Url} object representing the URL of the
   * given file name, if the file is found; {@code null} otherwise.
   */
  Enumeration<Url> getUrls(String filename);

  /**
   * Enumerates the files that belong to the given path, creating
   * {@link FileInfo file information handles} for them.
   * @param pathPrefix The path of the files to enumerate.  This method
   * will only enumerate files that are inside this path.
   * @param factory An interface implementation can retrieve the set of files
   * to enumerate.  It is from this interface that the file information handles
   * of the enumerated files will be retrieved.
   * @return A set of file information handles corresponding to all the files
   * under the given directory if such a directory exists; {@code null} otherwise.
   */
  Enumeration<FileInfo> enumerateFiles(String pathPrefix, FileInfoFactory factory);
}
