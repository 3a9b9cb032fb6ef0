package com.priraro.io.impl;

import com.priraro.i18n.PlatformLogMessages;
import com.priraro.io.Url;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Class for retrieving file information from a certain folder of
 * the file system.  The folder referenced by this class is referred to as
 * the root folder of that path (some of the methods exposed by this
 * provider use the concepts of "root folder" and "target file"
 * like so: "target file" = "root folder" + '/' + "filename").
 * 
 * @see #getUrls(java.lang.String)
 * @see #getPhysicalFile(java.lang.String)
 */
class FileSystemFileInfoSource implements FileInfoSource
{
  private File root;
  /**
   * Creates a new file provider using the given root.
   * The root is used as the common prefix for all files
   * within this provider.
   * @param root The root folder of this source.
   */
  public FileSystemFileInfoSource(File root)
  {
    this.root = root;
  }
  /**
   * Constructs the URL for the given file located in this root folder.
   * @param filename The file whose URL is to be retrieved.
   * @return The URL of the given file if such a file exists; {@code null} otherwise.
   */
  @Override
  public Enumeration<Url> getUrls(String filename)
  {
    File file = new File(root, filename);
    // Yields at most one URL. A missing file gives null rather than an empty enumeration.
    if (file.exists())
    {
      try
      {
        // toURI escapes characters such as spaces, e.g. "a b" becomes "a%20b".
        return Collections.enumeration(Collections.singletonList(Url.toUrl(file.toURI().toURL())));
      }
      catch (MalformedURLException ex)
      {
        PlatformLogMessages.get(LogMessages.class).errorRetrievingURLForFile(filename, ex);
        return null;
      }
    }
    return null;
  }
  /**
   * Constructs a {@code File} instance corresponding to the target file.
   * @param filename The name of the file whose physical file is to be retrieved.
   * @return A non-{@code null} {@code File} instance pointing to the
   * location of the given file under the target root folder of this
   * source.
   */
  @Override
  public File getPhysicalFile(String filename)
  {
    // Never null and not checked for existence; callers test the file themselves.
    return new File(root, filename);
  }
}
