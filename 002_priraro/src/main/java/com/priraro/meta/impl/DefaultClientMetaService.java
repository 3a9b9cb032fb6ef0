/*
 * Reports the Java VM and operating system the process runs on, read from system properties. Every
 * public method delegates to one shared nested holder, which fills its fields in its constructor
 * by calling reset. Reset clears the fields and reads the properties again, so the values stay
 * fixed between resets. The processor count is not stored and is read from the Runtime on each
 * call.
 */
package com.priraro.meta.impl;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Resetable;
import com.priraro.inject.ServiceRank;
import com.priraro.meta.ClientMetaService;

import java.io.IOException;

import javax.inject.Singleton;

/**
 * This class uses system properties to implement client metadata.
 */
@Singleton
@ServiceRank(4)
public class DefaultClientMetaService implements ClientMetaService, Resetable {

  /**
   * Singleton holder (thread-safe, lazy initialization for metadata).
   */
  private static class SingletonHolder implements ClientMetaService, Resetable {
    /**
     * The JVM builds INSTANCE when SingletonHolder is first used, so every
     * DefaultClientMetaService object shares the same values.
     */
    private static final SingletonHolder INSTANCE = new SingletonHolder();

    /**
     * The client VM name.
     */
    private String vmName;

    /**
     * The client VM version.
     */
    private String vmVersion;

    /**
     * The client VM info.
     */
    private String vmInfo;

    /**
     * The client OS name.
     */
    private String osName;

    /**
     * The client OS version.
     */
    private String osVersion;

    /**
     * The client OS info.
     */
    private String osInfo;

    @Override
    public String toString() {
      return "SingletonHolder{" +
          "vmName='" + vmName + '\'' +
          ", vmVersion='" + vmVersion + '\'' +
          ", vmInfo='" + vmInfo + '\'' +
          ", osName='" + osName + '\'' +
          ", osVersion='" + osVersion + '\'' +
          ", osInfo='" + osInfo + '\'' +
          '}';
    }

    /**
     * Constructor for collecting the client metadata.
     */
    private SingletonHolder() {
      reset();
    }

    private synchronized void init() throws IOException {
      // vmName is the fixed string "java". vmInfo holds the vendor, and osInfo holds the CPU
      // architecture.
      vmName = "java";
      vmVersion = System.getProperty("java.version");
      vmInfo = System.getProperty("java.vendor");

      // Spaces in the OS name become underscores, so "Mac OS X" is stored as "Mac_OS_X". This
      // assumes os.name is set, since replace is called on the returned value directly.
      osName = System.getProperty("os.name").replace(' ', '_');
      osVersion = System.getProperty("os.version");
      osInfo = System.getProperty("os.arch");
    }

    @Override
    public synchronized void reset() {
      vmName = null;
      vmVersion = null;
      vmInfo = null;

      osName = null;
      osVersion = null;
      osInfo = null;

      // The checked IOException from init is turned into a PlatformRuntimeException, so the
      // constructor and callers of reset need not declare it.
      try {
        init();
      } catch (IOException e) {
        throw new PlatformRuntimeException();
      }
    }

    @Override
    public String getVmName() {
      return this.vmName;
    }

    @Override
    public String getVmVersion() {
      return this.vmVersion;
    }

    @Override
    public String getVmInfo() {
      return this.vmInfo;
    }

    @Override
    public String getOsName() {
      return this.osName;
    }

    @Override
    public String getOsVersion() {
      return this.osVersion;
    }

    @Override
    public String getOsInfo() {
      return this.osInfo;
    }

    @Override
    public int getAvailableProcessors() {
      return Runtime.getRuntime().availableProcessors();
    }

  }

  @Override
  public String getVmName() {
    return SingletonHolder.INSTANCE.getVmName();
  }

  @Override
  public String getVmVersion() {
    return SingletonHolder.INSTANCE.getVmVersion();
  }

  @Override
  public String getVmInfo() {
    return SingletonHolder.INSTANCE.getVmInfo();
  }

  @Override
  public String getOsName() {
    return SingletonHolder.INSTANCE.getOsName();
  }

  @Override
  public String getOsVersion() {
    return SingletonHolder.INSTANCE.getOsVersion();
  }

  @Override
  public String getOsInfo() {
    return SingletonHolder.INSTANCE.getOsInfo();
  }

  @Override
  public int getAvailableProcessors() {
    // The count is read live rather than cached, so it follows any change in the processors
    // available to the JVM.
    return Runtime.getRuntime().availableProcessors();
  }

  @Override
  public void reset() {
    SingletonHolder.INSTANCE.reset();
  }

  @Override
  public String toString() {
    return SingletonHolder.INSTANCE.toString();
  }


  /**
   * Prints the holder's values in the form SingletonHolder{vmName='java', vmVersion='...', ...}.
   */
  public static void main(String[] args) {
    System.out.println(new DefaultClientMetaService().toString());
  }
}
