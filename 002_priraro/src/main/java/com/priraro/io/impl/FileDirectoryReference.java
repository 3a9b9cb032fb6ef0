package com.priraro.io.impl;

import com.priraro.i18n.PlatformLogMessages;

import java.io.File;
import java.util.Enumeration;

/**
 * An implementation of the {@link DirectoryReference} interface that can be
 * used to enumerate a file folder.
 */
class FileDirectoryReference implements DirectoryReference
{
  private File dir;
  private FileDirectoryReference(File dir)
  {
    this.dir = dir;
  }
  /**
   * Creates a new directory reference for the given folder.
   * @param dir The folder whose directory reference is to be retrieved.
   * @return If the given folder appears within the file system and is
   * a folder, this method returns a non-null reference to the given
   * folder; if the given folder was not found or is not a folder,
   * this method returns {@code null}.
   */
  public static DirectoryReference tryOpenDirectory(File dir)
  {
    // isDirectory is false for a missing path too, so null covers both cases.
    if (dir.isDirectory())
      return new FileDirectoryReference(dir);
    return null;
  }
  @Override
  public Enumeration<String> enumerateDirectory()
  {
    File[] files = dir.listFiles();
    // listFiles gives null on an I/O error. That is logged and reported as null.
    if (files == null)
    {
      PlatformLogMessages.get(LogMessages.class).unableToReadDirectory(dir.getAbsolutePath());
      return null;
    }
    return new Enumerator<String>()
    {
      // Starts at -1, so the first moveNext points at index 0 of the array captured when
      // enumeration began.
      private int current = -1;
      @Override
      protected boolean moveNext()
      {
        return ++current < files.length;
      }
      @Override
      protected String getCurrent()
      {
        return files[current].getName();
      }
    };
  }
  @Override
  public boolean checkType(String name, boolean directory)
  {
    File file = new File(dir, name);
    // Names are resolved relative to this directory. A missing entry is false for both types.
    return file.exists() && file.isDirectory() == directory;
  }
}
