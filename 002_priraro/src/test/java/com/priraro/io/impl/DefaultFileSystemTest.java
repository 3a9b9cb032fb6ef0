/*
 * Points the config, data and tmp directory properties at temporary folders and puts an extra
 * folder on the context class loader. It then checks that the Environment's FileSystem provider
 * serves config files from both the directory and the classpath, reports the data directory and
 * creates temporary files under tmp.dir. The finally block restores the properties and loader and
 * resets the Environment, so later tests start from the defaults again.
 */
package com.priraro.io.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.config.common.Environment;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileSystemTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(FileInfo file) throws Exception {
    try (InputStream in = file.openStream()) {
      return IOUtils.toString(in, "UTF-8");
    }
  }

  @Test
  public void findsFilesOfTheConfiguredDirectoriesAndTheClasspath() throws Exception {
    File cfg = tmp.newFolder("cfg");
    File temp = tmp.newFolder("tmp");
    Files.write(new File(cfg, "app.properties").toPath(), "k=v".getBytes("UTF-8"));
    // The variable points at classes/config.dir, and its parent is put on the classpath below, so
    // bundled.txt is reached as a classpath resource under a config.dir folder and not through
    // cfg.
    File classes = tmp.newFolder("classes", "config.dir");
    Files.write(new File(classes, "bundled.txt").toPath(), "bundled".getBytes("UTF-8"));

    // A copy is kept so the finally block can put back exactly the properties that were set
    // before, dropping the three added here.
    Properties saved = (Properties) System.getProperties().clone();
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    System.setProperty("config.dir", cfg.getPath());
    System.setProperty("data.dir", tmp.newFolder("data").getPath());
    System.setProperty("tmp.dir", temp.getPath());
    thread.setContextClassLoader(new URLClassLoader(new URL[] {classes.getParentFile().toURI().toURL()}, loader));
    // The Environment is reset after the properties and loader change, so its provider lookup
    // happens under the new settings.
    Environment.getInstance().reset();
    try {
      FileSystem fs = Environment.getInstance().getSystemProvider(FileSystem.class, true);
      assertTrue(fs instanceof DefaultFileSystem);
      assertEquals(new File(System.getProperty("data.dir")), fs.getDataDirectory().getPhysicalFile());

      FileInfo root = fs.getConfigDirectory();
      FileInfo file = root.getFile("app.properties");
      assertTrue(file.exists());
      // "k=v" is three bytes.
      assertEquals(3, file.getSize());
      assertEquals(new File(cfg, "app.properties"), file.getPhysicalFile());
      assertEquals("k=v", read(file));
      FileInfo bundled = root.getFile("bundled.txt");
      // The expected order is the file in the config directory first, then the one found on the
      // classpath.
      assertEquals(Arrays.asList(file, bundled), root.listFiles());
      // "bundled" is seven bytes.
      assertEquals(7, bundled.getSize());
      assertEquals("bundled", read(bundled));

      // Both temporary files and temporary directories must be created directly inside tmp.dir.
      assertEquals(temp, fs.createTempFile("fs-", ".txt").getParentFile());
      File dir = fs.createTempDirectory();
      assertTrue(dir.isDirectory());
      assertEquals(temp, dir.getParentFile());
    } finally {
      thread.setContextClassLoader(loader);
      System.setProperties(saved);
      Environment.getInstance().reset();
    }
  }
}
