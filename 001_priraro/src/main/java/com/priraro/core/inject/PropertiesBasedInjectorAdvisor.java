package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.spi.InjectorAdvisor;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.sysprop.SysProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

/**
 * A simple injector advisor that does not inject Java SE classes by default.
 */
@Singleton
@Version("2.2.0")
public class PropertiesBasedInjectorAdvisor implements InjectorAdvisor {

  /** The tag for top-level switch to enable injector controlled by this
   * class. **/
  public static final String TAG_ENABLED = "enabled";

  /** The name of the resource that holds advice for injection **/
  public static final String FILENAME = "InjectorAdvisor.properties";

  /** The tag that sets whether unlisted classes are injected **/
  public static final String TAG_INJECTION = "injection";

  /** Determines if this injector advisor's advice is used **/
  public static final boolean DEFAULT_ENABLED = true;

  // used to determine which injections are to be accepted by this advisor
  protected final Properties props;
  // determines how to interpret any class names not explicitly present within
  // the "props", where false implies "no injection" and true implies
  // "do injection".
  protected final boolean injectionOnByDefault;

  /**
   * Loads the advice from the config directory.
   */
  public PropertiesBasedInjectorAdvisor() {
    this(loadProps());
  }

  /**
   * Uses the given advice.
   */
  public PropertiesBasedInjectorAdvisor(Properties props) {
    // When the "enabled" tag is false, the advice is dropped, so isActive reports false and accept
    // treats every class as listed "true".
    if (!SysProp.isSet(props, TAG_ENABLED, DEFAULT_ENABLED)) {
      props = null;
    }

    this.props = props;
    // Classes with no entry of their own are injected unless the "injection" tag says otherwise.
    this.injectionOnByDefault = SysProp.isSet(props, TAG_INJECTION,
      true);
  }

  /**
   * Returns null when there is no FileSystem provider or no advice file; a read failure is
   * rethrown unchecked.
   */
  private static Properties loadProps() {
    final FileSystem fileSys = fromEnv(FileSystem.class);

    if (null != fileSys) {
      final FileInfo file = fileSys.getConfigDirectory().getFile(FILENAME);

      if (file.exists()) {
        InputStream fis = null;

        try {
          fis = file.openStream();
          Properties props = new Properties();
          props.load(fis);
          return props;
        } catch (Exception e) {
          throw new PlatformRuntimeException(e);
        } finally {
          if( null != fis ) {
            // A failed close is ignored so that it cannot replace the loaded props or the original
            // exception.
            try { fis.close(); } catch(IOException e) { }
          }
        }
      }
    }

    return null;
  }

  private static <T extends SystemProvider> T fromEnv(Class<T> sysProviderClazz) {
    return Environment.getInstance().getSystemProvider(sysProviderClazz, true);
  }

  @Override
  public boolean isActive() {
    return (null != props);
  }
  @Override
  public boolean accept(Class<?> clazz) {
    final String name = clazz.getName();
    // With no advice or empty advice, every class counts as "true". Otherwise a class's own entry
    // wins over injectionOnByDefault; e.g. "com.foo.Bar=false" rejects Bar.
    final String enabled = (null != props && !props.isEmpty()) ?
      props.getProperty(name, Boolean.toString(injectionOnByDefault)) : "true";
    // Only "true", in any case, accepts; a value such as "yes" rejects.
    boolean accept = Boolean.valueOf(enabled);

    // never inject Java SE objects
    if( accept && (name.startsWith("java.") || name.startsWith("javax.")) ) {
      accept = false;
    }

    return accept;
  }
}
