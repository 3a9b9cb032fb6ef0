package com.priraro.io.impl;

import java.util.Enumeration;

/**
 * A base interface through which the contents of a
 * directory may be enumerated.  These directory references
 * can be retrieved through {@link URLHandler#openDirectory(com.priraro.io.Url)}.
 * @see #enumerateDirectory() enumerates all the entries in a directory.
 * @see #checkType(java.lang.String, boolean) checks if the given entry is of the given type.
 * @see DirLstDirectoryReference
 * @see FileDirectoryReference
 */
public interface DirectoryReference
{
  /**
   * Enumerates all the entries in a directory.
   * @return An enumerator containing all the entries in a folder;
   * {@code null} if no entries were found.
   */
  Enumeration<String> enumerateDirectory();
  /**
   * Checks the type of the given entry.
   * Some sources may choose not to handle the case
   * where the type of the entries differs from the directory they
   * represent (i.e. a JAR contains file entries that do not require a
   * trailing slash, but all directories DO have a trailing slash; in such
   * cases, passing in a file name that ends with a trailing slash and specifying
   * that name as a non-directory is not required to be handled).
   *
   * @param name The name of the entry whose type is to be checked.
   * @param directory {@code true} if the given entry represents a directory;
   * {@code false} otherwise.
   * @return {@code true} if the given entry was found and is of the given type;
   * {@code false} otherwise.
   */
  boolean checkType(String name, boolean directory);
}
