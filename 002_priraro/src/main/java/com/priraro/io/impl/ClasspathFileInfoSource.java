package com.priraro.io.impl;

import com.priraro.common.NanoUtils;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.io.Url;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * A file information source that uses the classpath to retrive resources.
 * @see #getUrls(String) uses the classpath to retrieve urls.
 * @see #getPhysicalFile(String) retrieves the root folder and looks up the resource
 * with name {@code root} + '/' + the filename.
 */
class ClasspathFileInfoSource implements FileInfoSource
{
  private String root;
  /**
   * Creates a new file source that uses the given root as the resource name
   * prefix.
   * @param root The root to use when looking for class path resources.  Classpath
   * resources are "found" using the name {@code root} + '/' + the filename.
   */
  public ClasspathFileInfoSource(String root)
  {
    // Root must be non-null. This is checked only when assertions are enabled.
    assert null != root;
    this.root = root;
  }
  private ClassLoader getClassLoader()
  {
    ClassLoader loader = null;
    try
    {
      // The context loader is preferred, but a security manager may deny it. That denial is
      // logged, and this class's own loader is used instead.
      loader = Thread.currentThread().getContextClassLoader();
    }
    catch (SecurityException ex)
    {
      PlatformLogMessages.get(LogMessages.class).unableToRetrieveThreadClassLoader(ex);
    }
    if (loader == null)
      loader = this.getClass().getClassLoader();
    return loader;
  }
  /**
   * Retrieves the URL of a resource using the classpath.
   * @param filename The name of the resource whose URL is to be retrieved.
   * Note that this filename will be prepended with the root name to
   * retrieve the resource.
   * @return A URL for the given filename, retrieved using the classpath.
   */
  @Override
  public Enumeration<Url> getUrls(String filename)
  {
    ClassLoader loader = getClassLoader();
    try
    {
      String target = NanoUtils.combinePaths(root, filename);
      // A trailing slash is trimmed before lookup, e.g. "conf/" becomes "conf".
      if (target.endsWith("/"))
        target = target.substring(0, target.length() - 1);
      return Url.toUrls(loader.getResources(target));
    }
    catch (IOException ex)
    {
      // An I/O failure is logged and reported as null, the same as finding no resource.
      PlatformLogMessages.get(LogMessages.class).errorRetrievingClasspathResources(ex);
      return null;
    }
  }
  /**
   * Retrieves a physical file corresponding to the given filename created
   * by prepending the filename with the root folder of this source.
   * @param filename The name of the file to return.
   * @return A file corresponding to {@code root/filename} if the first classpath
   * resource for the root is a "file" URL; {@code null} otherwise.
   */
  @Override
  public File getPhysicalFile(String filename)
  {
    // An empty name looks up the root itself. Only the first match is used, and only when it is a
    // "file" URL, so a root found in a jar yields null. The filename is appended without checking
    // that it exists.
    Enumeration<Url> urls = getUrls("");
    if (urls != null && urls.hasMoreElements())
    {
      Url url = urls.nextElement();
      if (url.getProtocol().equals("file"))
      {
        File rootDir = FileURLHandler.openFile(url.getRawUrl());
        return new File(rootDir, filename);
      }
    }
    return null;
  }
}
