package com.priraro.io.impl;

import com.priraro.common.NanoUtils;
import com.priraro.i18n.PlatformLogMessages;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Enumerate the files in a directory using the list of files contained in a
 * "dir.lst" file. This will be used as the fall back for URL resources which
 * are not file and jar urls. In case we need to enumerate file entries this
 * fall back URL handler supports the dir.lst mechanism of a text file contains
 * list of all the files in a directory is named dir.lst. This will be only used
 * for cases where directory enumeration is requested for sources which are not
 * file, jar URLs.
 */
class DirLstDirectoryReference implements DirectoryReference
{
  /**
   * Holds the listed names as written. Directories are expected to end in '/', as checkType relies
   * on.
   */
  private Set<String> names = new HashSet<String>();
  private DirLstDirectoryReference(URL target) throws IOException
  {
    BufferedInputStream is = new BufferedInputStream(target.openStream());
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    try
    {
      String line;
      while (null != (line = reader.readLine()))
      {
        line = line.trim();
        // Lines are trimmed, and lines starting with "#" are ignored.
        if (!line.startsWith("#"))
          names.add(line);
      }
    }
    finally
    {
      // Closing the buffered stream closes the opened URL stream that the reader also wraps.
      is.close();
    }
  }
  public static DirectoryReference tryOpenDirectory(URL url)
  {
    if (null == url)
      return null;
    try
    {
      // The listing is looked up under the URL's path. A FileNotFoundException means there is no
      // listing and gives null silently; other I/O errors are logged.
      URL target = new URL(NanoUtils.combinePaths(url.toString(), "dir.lst"));
      return new DirLstDirectoryReference(target);
    }
    catch (FileNotFoundException ex)
    {
      // Expected
    }
    catch (IOException ex)
    {
      PlatformLogMessages.get(LogMessages.class).errorReadingDirLst(url, ex);
    }
    return null;
  }
  @Override
  public Enumeration<String> enumerateDirectory()
  {
    final Set<String> returned = new HashSet<String>();
    final Iterator<String> iterator = names.iterator();
    return new Enumerator<String>()
    {
      private String current;
      @Override
      protected boolean moveNext()
      {
        while (iterator.hasNext())
        {
          String target = iterator.next();
          // The trailing slash is dropped, and the returned set ensures that "sub/" and "sub" are
          // yielded once.
          if (target.endsWith("/"))
            target = target.substring(0, target.length()-1);
          if (returned.add(target))
          {
            current = target;
            return true;
          }
        }
        return false;
      }
      @Override
      protected String getCurrent()
      {
        return current;
      }
    };
  }
  @Override
  public boolean checkType(String name, boolean directory)
  {
    // A directory must be listed with a trailing slash: "sub/" matches checkType("sub", true),
    // while a bare "sub" matches only as a file.
    if (directory)
      name = name + '/';
    return names.contains(name);
  }
}
