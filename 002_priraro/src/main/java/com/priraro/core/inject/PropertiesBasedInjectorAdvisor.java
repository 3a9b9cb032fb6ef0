/*
 * Decides per class whether injection is allowed, using an optional InjectorAdvisor.properties
 * file in the platform configuration directory. Keys are fully qualified class names with true or
 * false values. An enabled tag can switch the whole file off, and an injection tag gives the
 * answer for unlisted classes. With no properties in effect, every class is accepted except names
 * under java. and javax.
 */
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

@Singleton
@Version( "1.0.0-SNAPSHOT" )
public class PropertiesBasedInjectorAdvisor
    implements InjectorAdvisor
{
    public static final String TAG_ENABLED = "enabled";
    public static final String FILENAME = "InjectorAdvisor.properties";

    /**
       Use this tag to specify the default injection behavior.
       This is only active when tag ENABLED is set.
    */
    public static final String TAG_INJECTION = "injection";

    /**
       Default for the ENABLED tag when it is not specified.
    */
    public static final boolean DEFAULT_ENABLED = true;

    /**
     * null when no file was loaded or the file's enabled tag switched it off; isActive reports
     * exactly this.
     */
    protected final Properties props;
    protected final boolean injectionOnByDefault;

    public PropertiesBasedInjectorAdvisor()
    {
        this( loadProps() );

    }

    /**
     * enabled defaults to true, so a file without that tag stays in effect. injection also
     * defaults to true, so unlisted classes are accepted unless the file sets injection=false.
     */
    public PropertiesBasedInjectorAdvisor( Properties props )
    {
        if ( !SysProp.isSet( props, TAG_ENABLED, Boolean.valueOf( DEFAULT_ENABLED ) ) )
        {
            props = null;
        }
        this.props = props;

        injectionOnByDefault = SysProp.isSet( props, TAG_INJECTION, Boolean.valueOf( true ) );
    }

    /**
     * Returns null when there is no FileSystem provider or the config directory has no such file.
     * Read errors become PlatformRuntimeException, and the stream is closed in every case, with
     * close errors ignored.
     */
    private static Properties loadProps()
    {
        FileSystem fileSys = fromEnv( FileSystem.class );
        if ( null != fileSys )
        {
            FileInfo file = fileSys.getConfigDirectory().getFile( FILENAME );
            if ( file.exists() )
            {
                InputStream fis = null;
                try
                {
                    fis = file.openStream();

                    Properties props = new Properties();
                    props.load( fis );

                    return props;
                } catch ( Exception e )
                {
                    throw new PlatformRuntimeException( e );
                } finally
                {
                    if ( null != fis )
                    {
                        try
                        {
                            fis.close();
                        } catch ( IOException e )
                        {
                        }
                    }
                }
            }

        }
        return null;
    }

    private static <T extends SystemProvider> T fromEnv( Class<T> sysProviderClazz )
    {
        return Environment.getInstance().getSystemProvider( sysProviderClazz, true );
    }

    @Override
    public boolean isActive()
    {
        return null != props;
    }

    @Override
    public boolean accept( Class<?> clazz )
    {
        String name = clazz.getName();
        // With props {injection=false, com.example.Foo=true}, Foo is accepted and com.example.Bar
        // falls back to false; without props every class gets "true". Boolean.valueOf gives true
        // only for "true" in any case, so a value such as "yes" means false.
        String enabled =
            ( null != props && !props.isEmpty() ) ? props.getProperty( name, Boolean.toString( injectionOnByDefault ) )
                : "true";

        boolean accept = Boolean.valueOf( enabled );
        if ( accept )
        {
            // java/javax packages are never injected
            if ( name.startsWith( "java." ) || name.startsWith( "javax." ) )
            {
                accept = false;
            }
        }
        return accept;
    }
}
