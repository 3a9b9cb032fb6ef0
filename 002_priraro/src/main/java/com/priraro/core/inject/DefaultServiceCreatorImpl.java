/*
 * Forwards injector requests for a service to a companion ServiceCreator class whose name is the
 * service class name plus the $PlatformServiceCreator suffix, creating a new instance of it on
 * each call. A tri-state flag switches the lookup. The flag is unset until first use and then read
 * from the PlatformServiceCreator system property, which defaults to false, unless setActive fixed
 * it first. When the lookup is off, or the companion cannot be loaded or instantiated, both
 * getInjector overloads return null.
 */
package com.priraro.core.inject;

import com.priraro.common.api.Activatable;
import com.priraro.common.api.Version;
import com.priraro.core.api.Services;
import com.priraro.inject.spi.ContextualInjector;
import com.priraro.inject.spi.ServiceCreator;
import com.priraro.sysprop.SysProp;

import javax.inject.Singleton;

@Singleton
@Version( "1.0.0-SNAPSHOT" )
public class DefaultServiceCreatorImpl
    implements ServiceCreator, Activatable
{
    public static final String TAG_MAGNET_SERVICE_CREATOR = "$PlatformServiceCreator";

    /**
     * null means undecided. getDelegate resolves it once, while isActive reports false without
     * resolving it.
     */
    private Boolean enabled;

    public DefaultServiceCreatorImpl()
    {
    }

    public DefaultServiceCreatorImpl( boolean enabled )
    {
        this.enabled = enabled;

    }

    @Override
    public <T> ContextualInjector getInjector( Services services, T service )
    {
        ServiceCreator svcCreator = getDelegate( service.getClass() );
        return null == svcCreator ? null : svcCreator.getInjector( services, service );
    }

    @Override
    public <T> ContextualInjector getInjector( Services services, Class<T> serviceClazz )
    {
        ServiceCreator svcCreator = getDelegate( serviceClazz );
        return null == svcCreator ? null : svcCreator.getInjector( services, serviceClazz );
    }

    /**
     * For com.example.Foo with the flag on, this tries
     * Class.forName("com.example.Foo$PlatformServiceCreator") and returns a new instance each
     * time; nothing is cached.
     */
    protected <T> ServiceCreator getDelegate( Class<T> serviceClazz )
    {
        if ( null == enabled )
        {
            enabled = SysProp.isSet( "PlatformServiceCreator", Boolean.valueOf( false ) );
        }
        if ( !enabled )
        {
            return null;
        }

        String name = serviceClazz.getName() + TAG_MAGNET_SERVICE_CREATOR;

        try
        {
            Class<ServiceCreator> serviceCreatorClazz = (Class<ServiceCreator>)Class.forName( name );
            ServiceCreator svcCreator = serviceCreatorClazz.newInstance();
            return svcCreator;
        } catch ( Exception e )
        {
            // no generated creator for this class
        }
        return null;
    }

    @Override
    public boolean isActive()
    {
        return null == enabled ? false : enabled;
    }

    @Override
    public void setActive( boolean active )
    {
        enabled = active;
    }

    @Override
    public void setActive()
    {
        enabled = true;
    }
}
