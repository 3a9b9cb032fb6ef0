package com.priraro.io.impl;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This is a helper class for automatically building resources enumerated
 * from a jar file or a directory structure.
 *
 */
public class PlatformResources {

  /**
   * Array of names of directories.
   */
  private static final String[] magnetDirectories = new String[] {
      "bin.dir",
      "config.dir",
      "data.dir",
      "meta.dir",
      "public.dir"
  };

  /**
   * Map of all identified resources. Keys are directory names, entries
   * are the names of items within each directory.
   */
  private Map<String, Set<String>> items = new HashMap<String, Set<String>>();

  /**
   * Return items
   *
   * @return Items
   */
  public Map<String, Set<String>> getItems() {
    return items;
  }


  /**
   * Check if this name corresponds to a platform resource.
   *
   * @param name
   *          Name to check
   *
   * @return true if it is a platform resource
   */
  private static boolean isResource(String name) {
    for (String dir : magnetDirectories) {
      // This is a plain prefix test, so "data.dirx/a" also matches. Names arrive without a leading
      // slash.
      if (name.startsWith(dir)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Add the entries of a jar to the existing index of resources.
   *
   * @param jar
   *          URL of the jar to expand. Must not be null.
   * @throws IOException
   *          In case, we cannot expand the jar file.
   */
  public void addJar(URL jar) throws IOException {
    // The cast requires a jar-protocol URL such as "jar:file:/a.jar!/".
    JarURLConnection connection = (JarURLConnection) jar.openConnection();
    JarFile file = connection.getJarFile();
    try {
      for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();

        //
        // Add all files to the object.
        //
        addFile(name);
      }
    } finally {
      file.close();
    }
  }

  public void addFile(String item) {

    // Strips the leading slash so the prefix test and parent paths line up with the cache keys.
    if (item.startsWith("/")) {
      item = item.substring(1);
    }

    //
    // Ignore directories in this loop.
    //
    if (!item.endsWith("/")) {
      if (isResource(item)) {
        addFileOrDirectory(item, false);
      }
    }
  }

  private void addFileOrDirectory(String item, boolean isDirectory) {
    int index = item.lastIndexOf("/");
    // Stops at a name with no slash, or one whose only slash is at index 0, so top-level names
    // like "data.dir" are never added as children.
    if (index <= 0) {
      return;
    }

    String parent = item.substring(0, index);
    String child = item.substring(index + 1);
    Set<String> dir = items.get(parent);
    if (dir == null) {
      dir = new HashSet<String>();
      items.put(parent, dir);
    }

    if (isDirectory) {
      // The trailing slash tells a subdirectory apart from a file of the same name.
      child += "/";
    }

    //
    // If addition of this item into the map succeed, then add the
    // parent as a new directory.
    //
    if (dir.add(child)) {
      addFileOrDirectory(parent, true);
    }
  }
}
