/*
 * Verifies that the default data acquisition service reads each attribute of a config bean schema
 * from standard input and converts the text to that attribute's type. It also verifies that the
 * service refuses with IllegalStateException once the interactive property is false. The test
 * points config.dir at a temporary folder, resets the environment and then starts the global
 * services. The finally block restores standard input, stops the services and puts back both
 * system properties.
 */
package com.priraro.config.def.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.common.ConfigSystem;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.DataAcquisition;
import com.priraro.core.NanoServices;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.inject.Named;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultDataAcquisitionTest {
  /**
   * Config bean whose two getters become the host and port attributes of the generated schema.
   */
  @ConfigBean
  @Named("Srv")
  public interface SrvBean {
    String getHost();

    int getPort();
  }

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void collectsEachAttributeFromStandardInputAsItsTypeAndRefusesWhenNotInteractive() throws Exception {
    // setProperty returns the previous value, which is kept so the finally block can restore it.
    String oldConfigDir = System.setProperty("config.dir", tmp.newFolder("config").getPath());
    InputStream oldIn = System.in;
    String oldInteractive = System.getProperty(DefaultDataAcquisition.TAG_INTERACTIVE);
    Environment.getInstance().reset();
    Object key = NanoServices.startGlobalInstance();
    try {
      NanoServices s = NanoServices.getGlobalInstance();
      AttributeSchema schema = s.lookupFirst(ConfigSystem.class).getConfiguredProviders().createSchemaForType(SrvBean.class);
      DataAcquisition da = s.lookupFirst(DataAcquisition.class);
      // no console under test: both lines come from standard input (the same text suits either prompt order)
      System.setIn(new ByteArrayInputStream("8080\n8080\n".getBytes("UTF-8")));
      AttributeContainer data = da.acquireData(schema, null);
      assertEquals("8080", data.getValue("host"));
      // The same text 8080 yields a String for host and an Integer for port, so conversion follows
      // each getter's return type.
      assertEquals(Integer.valueOf(8080), data.getValue("port"));

      System.setProperty(DefaultDataAcquisition.TAG_INTERACTIVE, "false");
      try {
        // Same schema and input source as before, but with interactive set to false the call must
        // throw before it returns any data.
        da.acquireData(schema, null);
        fail("acquired data while not interactive");
      } catch (IllegalStateException expected) {
        // refused
      }
    } finally {
      System.setIn(oldIn);
      NanoServices.stopGlobalInstance(key);
      restore(DefaultDataAcquisition.TAG_INTERACTIVE, oldInteractive);
      restore("config.dir", oldConfigDir);
    }
  }

  /**
   * Clears the property when it had no earlier value, since System.setProperty rejects a null
   * value.
   */
  private static void restore(String name, String value) {
    if (null == value) {
      System.clearProperty(name);
    } else {
      System.setProperty(name, value);
    }
  }
}
