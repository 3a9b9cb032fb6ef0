/*
 * Checks that a proxy from PlatformResources fills each method's text from the named
 * ListResourceBundle when the bundle has its key, and falls back to the @Message pattern
 * otherwise. The key is the method name unless @Resource gives one, and arguments go into the {0}
 * placeholders.
 */
package com.priraro.i18n;

import static org.junit.Assert.assertEquals;

import java.util.ListResourceBundle;

import org.junit.Test;

public class PlatformResourcesTest {

  public static class Bundle extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
      // There is no "welcome" key here, so welcome() must use its embedded pattern; "greeting" is
      // here, so its text wins over "Hi {0}".
      return new Object[][] {{"greeting", "Hello {0}!"}, {"bye.key", "Bye {0}"}};
    }
  }

  @LogBundle("com.priraro.i18n.PlatformResourcesTest$Bundle")
  public interface Texts {
    @Message("Hi {0}")
    String greeting(String who);

    @Resource("bye.key")
    String bye(String who);

    @Message("Welcome {0}")
    String welcome(String who);
  }

  @Test
  public void aCallReturnsTheBundlesTextElseTheEmbeddedPattern() {
    Texts texts = PlatformResources.get(Texts.class);
    assertEquals("Hello Ann!", texts.greeting("Ann"));
    assertEquals("Bye Bob", texts.bye("Bob"));
    assertEquals("Welcome Cy", texts.welcome("Cy"));
  }
}
