package com.priraro.io.impl;

import com.priraro.common.NanoUtils;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.io.Url;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * A handler for "file" protocol URLs (both Windows and Unix like).
 * @see #canHandle(com.priraro.io.Url) accepts only "file" URLs.
 * @see #checkType(com.priraro.io.Url, boolean)
 * @see #openDirectory(com.priraro.io.Url)
 * @see #openFile(java.net.URL)
 */
class FileURLHandler implements URLHandler
{
  /**
   * The holder defers the logger lookup until its first use, when a dir.lst is found.
   */
  private static class Lazy
  {
    public static final LogMessages Log = PlatformLogMessages.get(LogMessages.class);
  }
  /**
   * Checks to see if the given URL is a "file" URL.
   * @param url The URL to test.
   * @return {@code true} if the protocol of the given URL
   * equals "file"; {@code false} otherwise.
   */
  @Override
  public boolean canHandle(Url url)
  {
    // Null-safe. The protocol comparison is case-sensitive.
    return null != url && null != url.getProtocol() && url.getProtocol().equals("file");
  }
  /**
   * Converts a "file" URL to a file handle.
   * @param url The URL to convert.  This URL is assumed to be a "file" URL
   * ({@link URLHandler#canHandle(com.priraro.io.Url)} returns {@code true}
   * for this URL).
   * @return A file handle built from the URL's URI, or from the URL path
   * if the URL is not a valid URI.
   */
  public static File openFile(URL url)
  {
    try
    {
      // The URI form decodes escapes, e.g. "%20" becomes a space. The getPath fallback keeps them
      // encoded.
      return new File(url.toURI());
    }
    catch (URISyntaxException ex)
    {
      return new File(url.getPath());
    }
  }
  /**
   * Retrieves a directory reference for the given directory.
   * @param url The URL pointing to the directory whose reference is to be retrieved.
   * This URL is assumed to be a "file" URL ({@link URLHandler#canHandle(com.priraro.io.Url)}
   * returns {@code true} for this URL).
   * @return A {@link DirLstDirectoryReference} if the directory contains a "dir.lst" file;
   * otherwise a {@link FileDirectoryReference}, or {@code null} if the URL is not a directory.
   */
  @Override
  public DirectoryReference openDirectory(Url url)
  {
    // A dir.lst is checked first, so a listing overrides the real directory contents, and its use
    // is logged.
    DirectoryReference reference = DirLstDirectoryReference.tryOpenDirectory(url.getRawUrl());
    if (reference == null)
    {
      reference = FileDirectoryReference.tryOpenDirectory(openFile(url.getRawUrl()));
    }
    else
    {
      Lazy.Log.usingDirLstOnFileSystem(NanoUtils.normalizePath(url.getPath(), true));
    }
    return reference;
  }
  /**
   * Checks the file type of the given URL.
   * @param url The URL whose file type is to be
   * checked.  This URL is assumed to be a "file" URL
   * ({@link URLHandler#canHandle(com.priraro.io.Url)} returns {@code true} for
   * this URL).
   * @param directory {@code true} if the expected URL
   * is expected to be a directory; {@code false}
   * otherwise.
   */
  @Override
  public boolean checkType(Url url, boolean directory)
  {
    File file = openFile(url.getRawUrl());
    // A missing file is false for both types.
    return file.exists() && file.isDirectory() == directory;
  }
}
