package com.priraro.io.impl;

import com.priraro.i18n.PlatformLogMessages;
import com.priraro.utils.SoftHashMap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to read contents of a directory located inside a jar
 * file. Jar listings are cached per jar URL.
 *
 */
class JarDirectoryReference implements DirectoryReference {

  /**
   * Shared by all instances and keyed by the jar part of the URL (up to and including "!/"). Each
   * value maps a directory name, without its trailing slash, to the entries inside it.
   */
  private static final Map<URL, Map<String, Set<String>>> jarCache = new SoftHashMap<URL, Map<String, Set<String>>>();

  /**
   * Set of items inside this directory.
   */
  private final Set<String> items;

  /**
   * Constructor 
   *
   * @param items
   *          Set of entries inside the directory.
   */
  private JarDirectoryReference(Set<String> items) {
    this.items = items;
  }

  /**
   * This method tries to open directory if url contains jar entries
   *
   * @param url
   *          URL for the folder
   * @return Directory reference or null, if jar does not exists.
   */
  public static DirectoryReference tryOpenDirectory(URL url) {
    try {
      //
      // Now extract jar url
      //
      String path = url.toString();
      // Example: "jar:file:/a.jar!/data.dir/x/" gives jar "jar:file:/a.jar!/" and directoryName
      // "data.dir/x/". The trailing slash is then removed below.
      int index = path.indexOf("!");
      URL jar = new URL(path.substring(0, index + 2));
      String directoryName = path.substring(index + 2);
      if (directoryName.endsWith("/")) {
        // Cache keys are stored without a trailing slash, so it must be dropped before the lookup.
        directoryName = directoryName.substring(0, directoryName.length() - 1);
      }

      return tryOpenDirectory(jar, directoryName);
    } catch (FileNotFoundException ignore) {
      // This is not a jar protocol. Ignore.
    } catch (IOException e) {
      PlatformLogMessages.get(LogMessages.class).errorReadingJar(url, e);
    }

    return null;
  }

  /**
   * Synchronized because the get-then-put on the shared cache must not let two threads scan the
   * same jar at once.
   */
  private synchronized static DirectoryReference tryOpenDirectory(URL jar, String directoryName) throws IOException {
    Map<String, Set<String>> jarListing = jarCache.get(jar);
    if (jarListing == null) {
      PlatformResources resources = new PlatformResources();
      resources.addJar(jar);
      jarListing = resources.getItems();
      // The whole jar listing is cached, even when the requested directory is absent, so lookups
      // of other directories in the same jar don't rescan it.
      jarCache.put(jar, jarListing);
    }

    //
    // Now, we have cached the resources.
    //
    Set<String> items = jarListing.get(directoryName);
    if (items != null) {
      // The reference holds the cached set itself, not a copy.
      return new JarDirectoryReference(items);
    } else {
      return null;
    }
  }

  /**
   * Return enumerator over all items in this directory. Trailing slashes of
   * directory entries are stripped, so a directory named "abc" will be
   * returned as "abc". Objects returned could be files or directories.
   *
   * @return Enumeration of all distinct items inside a directory.
   */
  public Enumeration<String> enumerateDirectory() {
    // A name may occur both as "x" and "x/", and both become "x" once the slash is stripped. This
    // set keeps only the first. Iteration is lazy, over the cached set.
    final Set<String> returned = new HashSet<String>();
    final Iterator<String> iterator = items.iterator();
    return new Enumerator<String>() {
      private String current;
      protected boolean moveNext() {
        while (iterator.hasNext()) {
          String name = iterator.next();
          if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
          }
          if (returned.add(name)) {
            current = name;
            return true;
          }
        }
        return false;
      }

      protected String getCurrent() {
        return current;
      }
    };

  }

  /**
   * Check type of the object inside the directory.
   *
   * @param stringEntry
   *          Object to check
   * @param isDirectory
   *          Do we expect a directory here?
   *
   * @return True, if this directory contains expected type
   */
  public boolean checkType(String stringEntry, boolean isDirectory) {
    //
    // Directories are stored with a trailing slash.
    //
    if (isDirectory) {
      // Matches the "child/" form in which PlatformResources records subdirectories.
      stringEntry += "/";
    }

    return items.contains(stringEntry);
  }
}
