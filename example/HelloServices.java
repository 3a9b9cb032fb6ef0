/*
 * Welcome's greeter field is filled by the container with PlainGreeter, which implements the
 * @Contract interface Greeter. So the looked-up Welcome chains both services, printing "hello
 * world, welcome" when no argument is given.
 */
import com.priraro.core.NanoServices;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.inject.Contract;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts the container, registers two services (one injected into the other),
 * looks one up, calls it and stops.
 */
public class HelloServices {

  @Contract
  public interface Greeter {
    String greet(String who);
  }

  @Singleton
  public static class PlainGreeter implements Greeter {
    public String greet(String who) {
      return "hello " + who;
    }
  }

  @Singleton
  public static class Welcome {
    @Inject
    Greeter greeter;

    public String welcome(String who) {
      return greeter.greet(who) + ", welcome";
    }
  }

  public static void main(String[] args) {
    // The key returned here has to be handed back to stopGlobalInstance, and the finally block
    // stops the container even if registration or lookup throws.
    Object key = NanoServices.startGlobalInstance();
    try {
      ServicesWriteable services = NanoServices.getGlobalInstance().getServices();
      services.register(PlainGreeter.class);
      services.register(Welcome.class);
      System.out.println(services.lookupFirst(Welcome.class).welcome(args.length > 0 ? args[0] : "world"));
    } finally {
      NanoServices.stopGlobalInstance(key);
    }
  }
}
