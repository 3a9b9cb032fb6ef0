package com.priraro.io.impl;

import com.priraro.common.NanoUtils;
import com.priraro.io.Url;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of URL handler for handling jar protocol special issues.
 */
class JarURLHandler implements URLHandler {

  /**
   * If set to true, a file system jar file will be expanded to see its
   * contents even if cannot be seen on file system.
   */
  private boolean expandJars;

  /**
   * Constructor for creating handler.
   *
   * @param expandJars
   *          Whether we should expand jar files to check if they are
   *          directories inside it.
   */
  public JarURLHandler(boolean expandJars) {
    this.expandJars = expandJars;
  }

  public boolean canHandle(Url url) {
    return null != url &&
        null != url.getProtocol() &&
        url.getProtocol().equals("jar");
  }

  private Url getParentURL(Url url) throws MalformedURLException {
    String target = url.toString();
    // Example: "jar:file:/a.jar!/data.dir/x/f.txt" gives jarFile "jar:file:/a.jar" and entryName
    // "/data.dir/x/f.txt".
    int index = target.lastIndexOf("!/");
    String jarFile = target.substring(0, index);
    String entryName = target.substring(index + 1);
    // The search starts at 1 to skip the leading slash. No further slash means a top-level entry
    // such as "/f.txt", which has no parent listing.
    int tagStart = entryName.indexOf("/", 1);
    if (tagStart == -1) {
      return null;
    }
    int parentEnd = entryName.lastIndexOf("/");
    // Keeps the trailing slash, e.g. "/data.dir/x/".
    String parent = entryName.substring(0, parentEnd + 1);

    return Url.toUrl(new URL(NanoUtils.combinePaths(jarFile + "!", parent)));
  }

  public boolean checkType(Url url, boolean directory) {
    // A trailing slash alone marks a directory; no listing is consulted.
    if (url.getPath().endsWith("/")) {
      return directory;
    } else {
      //
      // Now try to find whether we can see the parent file. If not, then
      // ask the item through directory listing.
      //
      try {
        Url parent = getParentURL(url);
        if (parent == null) {
          // For top-level entries the answer simply agrees with whatever type was asked for.
          return directory;
        }
        DirectoryReference dir = openDirectory(parent);
        if (dir != null) {
          //
          // We got the directory contents. Check if this is directory or
          // not.
          //
          String name = url.getPath().substring(parent.getPath().length());
          return dir.checkType(name, directory);
        }
      } catch (MalformedURLException ignore) {
      }
    }

    // With no listing or a malformed URL, the item is treated as a file.
    return !directory;
  }

  public DirectoryReference openDirectory(Url url) {
    //
    // Try DirLst first.
    //
    DirectoryReference reference = DirLstDirectoryReference.tryOpenDirectory(url.getRawUrl());
    // A DirLst listing is preferred. The jar itself is scanned only when expandJars is set.
    if (reference == null && expandJars) {
      //
      // Try opening jar.
      //
      reference = JarDirectoryReference.tryOpenDirectory(url.getRawUrl());
    }

    return reference;
  }
}
