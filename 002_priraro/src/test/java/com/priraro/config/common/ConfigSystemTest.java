/*
 * Exercises the configuration system end to end by starting the global container against a fresh
 * temporary config directory, seeding it with .cproperties or configuration.ini files, and
 * checking which services and files result. setUp points the config.dir system property at that
 * folder and resets Environment before any start. tearDown stops the container before restoring
 * the old property. start and stop are paired through the key field, so a second stop after a test
 * has already stopped does nothing.
 */
package com.priraro.config.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priraro.app.config.AppConfigBean;
import com.priraro.app.config.AppConfigService;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.PropertyOverrides;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.core.NanoServices;
import com.priraro.io.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The configuration system as the container starts it, on a config directory of its own. */
public class ConfigSystemTest {
  /**
   * TemporaryFolder deletes its folders after each test, so every test begins with an empty config
   * directory.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;
  /**
   * Value config.dir had before the test, or null when it was unset; tearDown uses that null to
   * clear the property instead of setting it.
   */
  private String oldConfigDir;
  /**
   * Key returned by startGlobalInstance and needed to stop that same instance; null while no
   * container is running.
   */
  private Object key;

  @Before
  public void setUp() throws IOException {
    dir = tmp.newFolder("config");
    // setProperty returns the previous value, which is how the old setting is captured for
    // tearDown.
    oldConfigDir = System.setProperty("config.dir", dir.getPath());
    Environment.getInstance().reset(); // the system providers read config.dir when made
  }

  @After
  public void tearDown() {
    try {
      // Stopping sits inside the try so config.dir is restored even when stopGlobalInstance
      // throws.
      stop();
    } finally {
      if (null == oldConfigDir) {
        System.clearProperty("config.dir");
      } else {
        System.setProperty("config.dir", oldConfigDir);
      }
    }
  }

  private NanoServices start() {
    key = NanoServices.startGlobalInstance();
    return NanoServices.getGlobalInstance();
  }

  private void stop() {
    if (null != key) {
      // The field is cleared before the call, so a later stop, such as the one in tearDown after a
      // test stopped itself, finds null and does nothing, even if this call throws.
      Object k = key;
      key = null;
      NanoServices.stopGlobalInstance(k);
    }
  }

  private static ConfiguredProviders configured(NanoServices s) {
    return s.lookupFirst(ConfigSystem.class).getConfiguredProviders();
  }

  private void write(String name, String content) throws IOException {
    // Written as ISO-8859-1, the encoding Properties.load(InputStream) uses, so read sees exactly
    // this text.
    Files.write(new File(dir, name).toPath(), content.getBytes("ISO-8859-1"));
  }

  private Properties read(String name) throws IOException {
    Properties props = new Properties();
    InputStream in = new FileInputStream(new File(dir, name));
    try {
      props.load(in);
    } finally {
      in.close();
    }
    return props;
  }

  /**
   * Takes alternating keys and values, for example props("a", "1") gives a=1; an odd count throws
   * ArrayIndexOutOfBoundsException on the last key.
   */
  private static Properties props(String... keyVals) {
    Properties props = new Properties();
    for (int i = 0; i < keyVals.length; i += 2) {
      props.setProperty(keyVals[i], keyVals[i + 1]);
    }
    return props;
  }

  @Test
  public void anEmptyConfigDirectoryGivesTheDefaultConfiguration() {
    AppConfigBean cfg = start().lookupFirst(AppConfigService.class).getConfig();
    assertEquals(AppConfigBean.DEFAULT_NAME, cfg.getApplicationName());
    assertEquals(AppConfigBean.DEFAULT_VERSION, cfg.getApplicationVersion());
    assertNull(cfg.getApplicationUrl());
  }

  @Test
  public void aStoredConfigurationGivesTheFilesValues() throws IOException {
    // The file name carries the type AppConfig and instance 1; its values replace the bean
    // defaults.
    write("AppConfig-1.cproperties", "applicationName=Stored App\napplicationVersion=2.0\n");
    AppConfigBean cfg = start().lookupFirst(AppConfigService.class).getConfig();
    assertEquals("Stored App", cfg.getApplicationName());
    assertEquals("2.0", cfg.getApplicationVersion());
  }

  @Test
  public void addingAndUpdatingAConfigurationWritesItsFileAndItsService() throws IOException {
    NanoServices s = start();
    ConfiguredProviders cp = configured(s);
    // Instance id "2" leads to the file AppConfig-2.cproperties and the service name AppConfig-2,
    // both asserted below.
    ProviderConfiguration<AppConfigBean> pc = cp.createProviderConfiguration("AppConfig", "2",
        props("applicationName", "Created"), AppConfigBean.class);
    cp.addConfiguration(pc, true);
    assertEquals("Created", read("AppConfig-2.cproperties").getProperty("applicationName"));
    assertEquals("Created", s.lookup(AppConfigService.class, "AppConfig-2").getConfig().getApplicationName());

    // A second configuration is built only to obtain a bean with new values; pc, the registered
    // one, is what gets updated.
    AppConfigBean updated = cp.createProviderConfiguration("AppConfig", "2",
        props("applicationName", "Updated"), AppConfigBean.class).getConfigBean();
    assertTrue(cp.updateConfiguration(pc, updated, true));
    assertEquals("Updated", read("AppConfig-2.cproperties").getProperty("applicationName"));
    // The updated bean is also found by looking up AppConfigBean under the same name, not only
    // through the service.
    assertEquals("Updated", s.lookup(AppConfigBean.class, "AppConfig-2").getApplicationName());
  }

  @Test
  public void aConfigurationIniIsLoadedAndStoredBackAsItWasRead() throws IOException {
    write("configuration.ini", "[AppConfig-1]\napplicationName=Ini App\napplicationUrl=http://x:8080/a\n");
    NanoServices s = start();
    assertEquals("http://x:8080/a", s.lookupFirst(AppConfigService.class).getConfig().getApplicationUrl());
    ConfiguredProviders cp = configured(s);
    // Stores the loaded configuration back unchanged; after the restart its values must read the
    // same, and the directory must still hold only the ini file.
    cp.getPersister().store(cp.getConfigurations("AppConfig").get(0));
    stop();

    AppConfigBean cfg = start().lookupFirst(AppConfigService.class).getConfig();
    assertEquals("Ini App", cfg.getApplicationName());
    assertEquals("http://x:8080/a", cfg.getApplicationUrl());
    assertEquals(1, dir.list().length); // only configuration.ini: no folders made for its path
  }

  @Test
  public void aConfigurationIniOfOnlyCommentsGivesTheDefaultConfiguration() throws IOException {
    write("configuration.ini", "# no sections yet\n");
    assertEquals(AppConfigBean.DEFAULT_NAME, start().lookupFirst(AppConfigService.class).getConfig().getApplicationName());
  }

  @Test
  public void addingAConfigurationWithoutAnInstanceIdTakesTheNextFreeNumber() throws IOException {
    write("AppConfig-1.cproperties", "applicationName=Stored App\n");
    ConfiguredProviders cp = configured(start());
    // With a null instance id and AppConfig-1 already present, the new configuration becomes
    // AppConfig-2 and the existing file keeps its value.
    cp.addConfiguration(cp.createProviderConfiguration("AppConfig", null, props("applicationName", "Added"), AppConfigBean.class), true);
    assertEquals("Stored App", read("AppConfig-1.cproperties").getProperty("applicationName"));
    assertEquals("Added", read("AppConfig-2.cproperties").getProperty("applicationName"));
  }

  @Test
  public void updatingAnIniConfigurationRewritesItsOwnSection() throws IOException {
    write("configuration.ini", "[AppConfig-1]\napplicationName=Ini App\n\n[Other-1]\nx=1\n");
    ConfiguredProviders cp = configured(start());
    ProviderConfiguration<?> pc = cp.getConfigurations("AppConfig").get(0);
    AppConfigBean updated = cp.createProviderConfiguration("AppConfig", "1",
        props("applicationName", "Updated"), AppConfigBean.class).getConfigBean();
    assertTrue(cp.updateConfiguration(pc, updated, true));
    // Read back as ISO-8859-1, matching how write stored it.
    String ini = new String(Files.readAllBytes(new File(dir, "configuration.ini").toPath()), "ISO-8859-1");
    // The update must leave the unrelated [Other-1] section and its key in place.
    assertTrue(ini, ini.contains("[Other-1]") && ini.contains("x=1"));
    assertEquals(1, dir.list().length); // no .cproperties written beside it
    stop();

    NanoServices s = start();
    assertEquals("Updated", s.lookupFirst(AppConfigService.class).getConfig().getApplicationName());
    cp = configured(s);
    // Removing an ini-backed configuration through the persister returns false and leaves
    // configuration.ini on disk.
    assertFalse(cp.getPersister().remove(cp.getConfigurations("AppConfig").get(0)));
    assertTrue(new File(dir, "configuration.ini").exists());
  }

  @Test
  public void aPersisterMadeWithoutArgumentsTakesItsPartsInAnyOrder() throws IOException {
    write("configuration.ini", "[AppConfig-1]\napplicationName=Ini App\n");
    start();
    Environment env = Environment.getInstance();
    // The directory and resolver are set through chained calls and the overrides through a setter
    // afterwards; loadAll must still read the ini section.
    PropertiesBasedConfigPersister persister = new PropertiesBasedConfigPersister()
        .directory(env.getSystemProvider(FileSystem.class, false).getConfigDirectory())
        .resolver(env.getClassResolver());
    persister.setPropertyOverrides(env.getSystemProvider(PropertyOverrides.class, false));
    AppConfigBean cfg = (AppConfigBean) persister.loadAll().get(0).getConfigBean();
    assertEquals("Ini App", cfg.getApplicationName());
  }

  @Test
  public void stoppingTheContainerStopsTheConfigurationSystem() {
    ConfigSystem cs = start().lookupFirst(ConfigSystem.class);
    assertTrue(cs.isRunning());
    stop();
    assertFalse(cs.isRunning());
    ConfigSystem again = start().lookupFirst(ConfigSystem.class);
    // A restart yields a new ConfigSystem instance rather than reviving the stopped one.
    assertNotSame(cs, again);
    assertTrue(again.isRunning());
  }

  @Test
  public void unknownAndDisabledConfigurationsCreateNoService() throws IOException {
    write("Nope-1.cproperties", "x=1\n");
    write("Gone-1.cproperties", "x=1\nenabled=false\n");
    write("AppConfig-1.cproperties", "applicationName=Off\nenabled=false\n");
    final List<String> warnings = new ArrayList<String>();
    // Collects every message reaching the root logger while the container starts; it is removed in
    // finally so nothing is collected after start.
    Handler handler = new Handler() {
      @Override public void publish(LogRecord r) { warnings.add(String.valueOf(r.getMessage())); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    Logger root = Logger.getLogger("");
    root.addHandler(handler);
    NanoServices s;
    try {
      s = start();
    } finally {
      root.removeHandler(handler);
    }
    // An unknown type that is enabled is reported by its file name, while the disabled unknown one
    // produces no warning.
    assertTrue(warnings.toString(), warnings.toString().contains("Nope-1.cproperties"));
    assertFalse(warnings.toString(), warnings.toString().contains("Gone-1.cproperties")); // disabled: ignored quietly
    assertNull(s.lookupFirst(AppConfigService.class, false)); // disabled, and no default in its place
    ConfiguredProviders cp = configured(s);
    // Only the disabled AppConfig entry is listed; neither file of unknown type counts as a
    // configuration.
    assertEquals(1, cp.getConfigurations().size());
    ProviderConfiguration<?> off = cp.getConfigurations("AppConfig").get(0);
    assertFalse(off.isEnabled());

    // Removing with true deletes the configuration's own file but leaves the unknown Nope-1 file
    // alone.
    assertTrue(cp.removeConfiguration(off, true));
    assertFalse(new File(dir, "AppConfig-1.cproperties").exists());
    assertTrue(new File(dir, "Nope-1.cproperties").exists());
  }
}
