package com.priraro.io.impl;

import com.priraro.io.Url;

/**
 * A fallback {@link URLHandler} that can handle all types of URLs.  This uses the
 * {@link DirLstDirectoryReference} class to enumerate directory contents (as opposed to the
 * file system).
 * @see #canHandle(com.priraro.io.Url)
 * @see #checkType(com.priraro.io.Url, boolean)
 * @see #openDirectory(com.priraro.io.Url)
 * @see DirLstDirectoryReference
 */
class FallbackURLHandler implements URLHandler
{
  @Override
  public boolean canHandle(Url url)
  {
    return true;
  }
  @Override
  public boolean checkType(Url url, boolean directory)
  {
    // A URL counts as a directory only if a dir.lst beside it can be read. Anything else,
    // including a missing resource, counts as a file.
    boolean isDirectory = openDirectory(url) != null;
    return isDirectory == directory;
  }
  @Override
  public DirectoryReference openDirectory(Url url)
  {
    return DirLstDirectoryReference.tryOpenDirectory(url.getRawUrl());
  }
}
