/*
 * Runs the configuration system: it connects the sets of available and configured providers and
 * turns each added provider configuration into service instances. Both sets can be injected or
 * fetched lazily from Environment, and each can be set only once until reset clears them. start
 * checks the available providers and registers a change listener. It then lets the configured
 * providers load their stored and default configurations, which reach the listener. For each
 * added, enabled configuration the listener asks every provider matching one of its config types
 * to create a service, and records the result. In tool mode those services are wrapped in
 * registrations that create them on first access.
 */
package com.priraro.config.common;

import com.priraro.common.Utils;
import com.priraro.common.api.Resetable;
import com.priraro.common.api.Version;
import com.priraro.config.spi.AvailableProviders;
import com.priraro.config.spi.ConfigurationListener;
import com.priraro.config.spi.ConfiguredByDef;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.Provider;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;
import com.priraro.core.Registration;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.Services;
import com.priraro.core.api.ServicesWriteable;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.inject.Optional;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Default handler for dealing with configurations of providers.
 *
 */
@Singleton
@Version( "1.0.0-SNAPSHOT" )
public class ConfiguredProviderServices implements ConfigSystem
{

  /**
   * Construct a configured provider with a given set of available providers
   * and configured providers.
   *
   * @param availableProviders available providers.
   * @param configuredProviders pre-loaded configuration.
   */
  @Inject
  public ConfiguredProviderServices( @Optional AvailableProviders availableProviders, @Optional ConfiguredProviders configuredProviders )
  {
    // Either argument may be null because both are @Optional, and the getters then fetch them from
    // Environment.
    super();
    this.availableProviders = availableProviders;
    this.configuredProviders = configuredProviders;
  }

  /**
   * Default constructor; which uses the default environment and provider system.
   */
  public ConfiguredProviderServices()
  {
    // no-op
  }

  @Override
  public void reset()
  {
    // The held sets are reset before the references are dropped, so the next getter call fetches
    // fresh ones and the setters accept new values.
    if( configuredProviders instanceof Resetable )
    {
      ( (Resetable)configuredProviders ).reset();
    }
    if( availableProviders instanceof Resetable )
    {
      ( (Resetable)availableProviders ).reset();
    }
    configuredProviders = null;
    availableProviders = null;

  }

  @Inject
  public synchronized void setAvailableProviders( AvailableProviders val )
  {
    // Only one value may ever be assigned. Setting the same instance again is allowed, and any
    // different value after that throws until reset() runs.
    if( null != availableProviders && val != availableProviders ) throw new IllegalStateException();
    availableProviders = val;
  }

  public AvailableProviders getAvailableProviders()
  {
    if( null == availableProviders )
    {
      Environment env = Environment.getInstance();
      // The set is fetched from Environment and stored through the setter, so it is resolved at
      // most once per reset.
      setAvailableProviders( env.getSystemProvider( AvailableProviders.class, true ) );
    }
    assert null != availableProviders : "your META-INF/services were clobbered (probably by your IDE)!";
    return availableProviders;
  }

  @Inject
  public synchronized void setConfiguredProviders( ConfiguredProviders val )
  {
    if( null != configuredProviders && val != configuredProviders ) throw new IllegalStateException();
    configuredProviders = val;
  }

  @Override
  public ConfiguredProviders getConfiguredProviders()
  {
    if( null == configuredProviders )
    {
      Environment env = Environment.getInstance();
      // Same lazy resolution as for the available providers, without the assertion.
      setConfiguredProviders( env.getSystemProvider( ConfiguredProviders.class, true ) );
    }
    return configuredProviders;
  }

  @Override
  public synchronized void start( ServicesWriteable services )
  {
    // A second start without a stop fails here because listener is still set, even when the
    // earlier call passed null services.
    assert !starting;
    if( null != listener ) throw new IllegalStateException();
    if( null != this.services ) throw new IllegalStateException();
    // This fails before any state changes when Environment offers no provider set.
    checkAvailableProviders();
    starting = true;
    listener = new Listener();
    this.services = services;
    ConfiguredProviders configProviders = getConfiguredProviders();
    // add listener *before* loading to handle changes
    configProviders.addListener( listener );
    if( null != services )
    {
      Injector injector = services.getInjector();
      injector.inject( configProviders );
      {
        try
        {
          // getDeclaredMethod finds setServices only when the runtime class itself declares it,
          // not when it inherits it. Any failure, including its absence, is ignored.
          Method m = configuredProviders.getClass().getDeclaredMethod( "setServices", ServicesWriteable.class );
          m.setAccessible( true );
          m.invoke( configuredProviders, services );
        }
        catch( Exception e )
        {
          // ignored
        }
      }
      if( configProviders instanceof PostConstruct )
      {
        PostConstruct pc = (PostConstruct)configProviders;
        pc.postConstruct();
      }
    }
    // Stored configurations are loaded before defaults.
    configProviders.load();
    configProviders.loadDefaults();
  }

  @Override
  public synchronized void stop()
  {
    // Does nothing unless start ran; pending configuration state is flushed after the listener is
    // removed.
    if( isRunning() )
    {
      if( null == listener ) throw new IllegalStateException();
      ConfiguredProviders configProviders = getConfiguredProviders();
      configProviders.removeListener( listener );
      configProviders.flush();
      listener = null;
      services = null;
      starting = false;
    }
  }

  /**
   * Logs that a configuration is being ignored while services are running, though the caller still
   * goes on processing it.
   */
  protected void checkStarting( String forConfigName )
  {
    if( isServicesRunning() )
    {
      BasicProvider.LAZY.log.configIgnoredSystemIsRunning( forConfigName );
    }
  }

  protected void checkAvailableProviders()
  {
    AvailableProviders ap = getAvailableProviders();
    // Only a null set counts as missing here; an empty set passes.
    Set<Provider<?>> providers = ap.getProviders();
    if( null == providers ) throw new IllegalStateException( "no available providers found" );
  }

  /**
   * Creates one service per provider that matches each config type of pc under the resolved name,
   * and registers each service as configured by pc. Returns null rather than an empty list when no
   * service was created.
   */
  protected List<Object> configureServicesFor( ProviderConfiguration<?> pc )
  {
    List<Object> services = null;
    Set<Class> configTypes = pc.getConfigTypes();
    // a single config type named like the configuration uses the default (empty) name
    String configName = pc.getConfiguration().getName();  // note: get the name the configuration is managed under (which may not match the underlying implementation of the configuration)
    // For example, a configuration named "a.b.Cfg" whose only config type is the class a.b.Cfg is
    // looked up under the name "".
    if( configTypes.size() == 1 && Utils.eq( configName, configTypes.iterator().next().getName() ) )
    {
      configName = "";
    }
    boolean isToolMode = Environment.getInstance().isToolMode();
    AvailableProviders ap = getAvailableProviders();
    for( Class<?> configType : configTypes )
    {
      BasicConfiguredByDef configDef = new BasicConfiguredByDef( configType, configName );
      // A null result means no provider matches this type and name, so that type is skipped.
      Set<Provider<?>> affectedProviders = ap.getProviders( configDef, false );
      if( null != affectedProviders )
      {
        for( Provider<?> provider : affectedProviders )
        {
          Object service = createConfiguredService( isToolMode, provider, configDef, pc );
          if( null != service )
          {
            if( null == services ) services = new ArrayList<Object>();
            services.add( service );
            // The binding is recorded only for non-null services, so a provider that returned null
            // leaves no entry.
            getConfiguredProviders().addConfiguredBy( pc, provider, service );
          }
        }
      }
    }
    return services;
  }

  /**
   * In tool mode, a provider whose contracts do not include ServiceProvider gets a Registration
   * back instead of a service, and creation waits until get() is first called. Otherwise the
   * provider creates the service right away, and a null result is logged and returned.
   */
  protected Object createConfiguredService( boolean isToolMode, final Provider<?> provider, final ConfiguredByDef configByDef, final ProviderConfiguration<?> pc )
  {
    Object service;
    if( isToolMode && ! isSericeProvider( provider ) )
    {
      // in tool mode the service is only created on first access
      final Registration<?> deferredCfgService = new Registration<Object>()
      {
        // Holds the created service; it is volatile so that a value set by one thread is seen by
        // get and softGet in others.
        volatile Object service;
        final Class<?> clazz = provider.getImplementationClass( null );

        @Override public String toString()
        {
          // Shows the implementation type until the service exists, then the service itself.
          return "deferred: " + ( ( null == softGet() ? getType() : service ) );
        }

        @Override
        public Object get()
        {
          if( null == service )
          {
            synchronized( this )
            {
              // Creation happens under the registration's own lock. A null result is not cached,
              // so a later get() calls create and logs again.
              service = provider.create( pc, configByDef, null );
            }
            if( null == service )
            {
              BasicProvider.LAZY.log.configServiceWasNull( configByDef.toString() );
            }
            else
            {
              BasicProvider.LAZY.log.configService( configByDef.toString(), service );
            }
          }
          return service;
        }

        @Override
        public Class<?> getType()
        {
          return clazz;
        }

        @Override
        public int getServiceRanking()
        {
          // Ranking, run level and the dynamic flag all come from the implementation class, so
          // they are available without creating the service.
          return ProviderHelper.getInstance().serviceRankingOf( getType() );
        }

        @Override
        public int getRunLevel()
        {
          return ProviderHelper.getInstance().runLevelOf( getType() );
        }

        @Override
        public boolean isManaged()
        {
          return true;
        }

        @Override
        public boolean isDynamic()
        {
          return ProviderHelper.getInstance().isDynamic( getType() );
        }

        @Override
        public Object softGet()
        {
          return service;
        }

        @Override
        public boolean isFailedState()
        {
          return false;
        }

        @Override
        public Throwable getFailedCause()
        {
          return null;
        }
      };
      return deferredCfgService;
    }
    else
    {
      service = provider.create( pc, configByDef, null );
      if( null == service )
      {
        BasicProvider.LAZY.log.configServiceWasNull( configByDef.toString() );
      }
      else
      {
        BasicProvider.LAZY.log.configService( configByDef.toString(), service );
      }
    }
    return service;
  }

  protected boolean isSericeProvider( Provider<?> provider )
  {
    // Returns true as soon as any contract of the provider is assignable to ServiceProvider.
    Set<Class<?>> classes = provider.getContractsOf();
    for( Class<?> c: classes )
    {
      if( ServiceProvider.class.isAssignableFrom( c ) )
        return true;
    }
    return false;
  }
  @Override
  public boolean isRunning()
  {
    // The flag is set during start and cleared only by stop, so it stays true after start has
    // returned.
    return starting;
  }

  public boolean isServicesRunning()
  {
    // Also true when services is null or is not a ServicesWriteable, so it reports running before
    // start has stored a services object.
    return ! ServicesWriteable.class.isInstance( services ) ||
      ServicesWriteable.class.cast( services ).isReady();
  }

  private class Listener implements ConfigurationListener
  {

    @Override
    public void onConfigurationChange( ConfiguredProviders source, Map<Type, Set<ProviderConfiguration<?>>> deltas, List<?> affectedServices )
    {
      // Each event must carry at most one kind of change; an empty map is ignored.
      if( deltas.size() > 1 ) throw new UnsupportedOperationException();
      if( deltas.size() == 1 )
      {
        Map.Entry<Type,Set<ProviderConfiguration<?>>> entry = deltas.entrySet().iterator().next();
        Type key = entry.getKey();
        if( Type.REMOVING == key )
        {
          for( ProviderConfiguration pc: entry.getValue() )
          {
            List<ProviderServiceInstance<?>> list = getConfiguredProviders().getConfiguredBy( pc );
            // A removal is rejected once the configuration has produced a non-null service, since
            // created services cannot be taken down. A configuration with no services is removed
            // without any action here.
            if( ! list.isEmpty() && null != list.iterator().next() )
            {
              throw new UnsupportedOperationException( "system does not support dynamic dismantling of services: " + list );
            }
          }
        }
        else if( Type.ADDING == key )
        {
          for( ProviderConfiguration pc: entry.getValue() )
          {
            checkStarting( pc.getConfiguration().getName() );
            if( pc.isEnabled() )
            {
              // Newly created services are passed back through affectedServices when the event
              // supplies that list.
              List services = configureServicesFor( pc );
              if( null != services && null != affectedServices )
              {
                affectedServices.addAll( services );
              }
            }
            else
            {
              BasicProvider.LAZY.log.configDisabled( pc.getConfiguration() );
            }
          }
        }
        // other change types are ignored
      }
    }

  }

  /**
   * Null while stopped; set by start and cleared by stop.
   */
  private Services services;
  private AvailableProviders availableProviders;
  private ConfiguredProviders configuredProviders;
  /**
   * Volatile because isRunning reads it without holding the lock that start and stop use.
   */
  private volatile boolean starting;
  /**
   * Non-null exactly between start and stop, and used as the guard against starting twice.
   */
  private Listener listener;

}
