package com.priraro.meta.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Resetable;
import com.priraro.inject.ServiceRank;
import com.priraro.meta.AppMetaService;
import com.priraro.sysprop.SysProp;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Singleton;

/**
 * <p>This class implements application meta data via jar manifest metadata,
 * falling back to system properties and defaults.</p>
 */
@Singleton
@ServiceRank(4)
public class DefaultAppMetaService implements AppMetaService, Resetable {

  public static final String TAG_APP_ID = "X-App-Id";

  /**
   * Singleton holder (thread-safe, lazy initialization for metadata).
   */
  private static class SingletonHolder implements AppMetaService, Resetable {
    // META-INF/MANIFEST.MF is the mandatory metadata file for jars and wars.
    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Created when the holder class is first used. The JVM's class initialization makes this lazy
     * and thread-safe, and the constructor's reset() scans the manifests.
     */
    private static final SingletonHolder INSTANCE = new SingletonHolder();

    /**
     * The ID for the application, that ultimately distinguishes it from other
     * applications on the same device.
     */
    private String appId;

    /**
     * The title associated with the package that defines the main access into
     * the application.  Any class in the package can be analyzed.
     */
    private String implementationTitle;

    /**
     * The version for the package that defines the main access into
     * the application.  Any class in the package can be analyzed.
     */
    private String implementationVersion;

    /**
     * Constructor for collecting the application metadata.
     */
    private SingletonHolder() {
      reset();
    }

    private synchronized void init() throws IOException {

      // Package attributes come from the manifest of the jar that defines this class, so they take
      // precedence over any other manifest.
      initFromMyPackage();

      boolean done = false;
      // Every manifest visible to the class loader is scanned in its order. Each field keeps the
      // first non-null value found, and the scan stops once all three are set.
      Enumeration<URL> manifests = getClass().getClassLoader().getResources(MANIFEST);
      while (done == false && manifests.hasMoreElements()) {
        URL url = manifests.nextElement();
        Manifest mf = new Manifest(url.openStream());
        initFromManifest(mf);
        done = isDone();
      }

      // System properties, then defaults, only fill fields the manifests left null.
      if (done == false) {
        initFromSysProp();
        if (isDone() == false) {
          // Only appId has a default, so title and version may stay null.
          initFromDefaults();
        }
      }
    }

    private void initFromMyPackage() {
      if (implementationTitle == null) {
        // from any api classes
        implementationTitle = getClass().getPackage().getImplementationTitle();
      }
      if (implementationVersion == null) {
        // from any api classes
        implementationVersion = getClass().getPackage().getImplementationVersion();
      }
    }

    private void initFromManifest(Manifest mf) {
      if (appId == null) {
        // from any tool or SDK
        appId = mf.getMainAttributes().getValue(TAG_APP_ID);
      }
      if (implementationTitle == null) {
        // from any tool or SDK
        implementationTitle = mf.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
      }
      if (implementationVersion == null) {
        // from any tool or SDK
        implementationVersion = mf.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      }
    }

    private void initFromSysProp() {
      if (appId == null) {
        // The property names are the manifest attribute names, e.g. "X-App-Id" and
        // "Implementation-Title".
        appId = SysProp.get(TAG_APP_ID, null);
      }
      if (implementationTitle == null) {
        implementationTitle = SysProp.get(Attributes.Name.IMPLEMENTATION_TITLE.toString(), null);
      }
      if (implementationVersion == null) {
        implementationVersion = SysProp.get(Attributes.Name.IMPLEMENTATION_VERSION.toString(), null);
      }
    }

    private void initFromDefaults() {
      if (appId == null) {
        appId = DEFAULT_APP_ID;
      }
    }

    private boolean isDone() {
      return appId != null &&
          implementationTitle != null &&
          implementationVersion != null;
    }

    @Override
    public synchronized String getAppId() {
      return appId;
    }

    @Override
    public synchronized String getImplementationTitle() {
      return implementationTitle;
    }

    @Override
    public synchronized String getImplementationVersion() {
      return implementationVersion;
    }

    @Override
    public synchronized void reset() {
      // Fields are cleared first because every init step only fills null fields. Without this, old
      // values would survive a reset.
      appId = null;
      implementationTitle = null;
      implementationVersion = null;
      try {
        init();
      } catch (IOException e) {
        // The constructor also runs this, so a manifest read failure on first use aborts
        // initialization of the holder class.
        throw new PlatformRuntimeException();
      }
    }

  }

  @Override
  public String getAppId() {
    // All instances of the outer class share the single holder state.
    return SingletonHolder.INSTANCE.getAppId();
  }

  @Override
  public String getImplementationTitle() {
    return SingletonHolder.INSTANCE.getImplementationTitle();
  }

  @Override
  public String getImplementationVersion() {
    return SingletonHolder.INSTANCE.getImplementationVersion();
  }

  @Override
  public void reset() {
    SingletonHolder.INSTANCE.reset();
  }

  @Override
  public String toString() {
    return "{"
        + " appId=" + getAppId()
        + " implementationTitle=" + getImplementationTitle()
        + " implementationVersion=" + getImplementationVersion()
        + "}";
  }

  public static void main(String[] args) {
    System.out.println(new DefaultAppMetaService().toString());
  }

}
