/*
 * Finds service implementations by reading listing resources named path plus contract name, with
 * "META-INF/services/" as the default path, from class loaders. Each line is trimmed, and blank
 * lines and lines starting with "#" are skipped. resolve turns the lines into classes that are
 * loaded but not initialized. resolveResources returns the lines as strings. Ordering is left to
 * the caller.
 */
package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Default service finder; uses {@link Thread#getContextClassLoader()} and
 * {@link ClassLoader#getResources(String)} to retrieve all the named
 * resources (where the name is the concat of the beginning string and
 * the service contract name)
 *
 */
public class DefaultServiceFinder implements ServiceFinder
{
  /**
   * Passed to Class.forName so that found classes are loaded without running their static
   * initializers.
   */
  private static final boolean INITIALIZE_CLASSES = false;

  @Override
  public boolean isOrderingHandled()
  {
    return false;
  }

  public String getDefaultQualifier()
  {
    return "META-INF/services/";
  }

  @Override
  public Set<Class<?>> resolve( String qualifier, String serviceContractName )
  {
    if( null == qualifier ) qualifier = getDefaultQualifier();
    return serviceClassLoader( qualifier, serviceContractName );
  }

  @SuppressWarnings( { "unchecked" } )
  @Override
  public Collection<String> resolveResources( String path, String type )
  {
    LinkedHashSet<String> result = new LinkedHashSet<String>();
    // Same default path as resolve. Lines are collected from every matching resource, using the
    // context class loader or, when that is null, this class's own loader.
    if( null == path ) path = getDefaultQualifier();
    String name = path + type;
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      loader = null == loader ? getClass().getClassLoader() : loader;
      Enumeration<URL> en = loader.getResources( name );
      while( en.hasMoreElements() )
      {
        collect( result, en.nextElement(), false );
      }
    }
    catch( Exception e )
    {
      throw new PlatformRuntimeException( e );
    }
    return result;
  }

  /**
   * Searches the context class loader first, then this class's own loader only if the first search
   * found no class. The set removes duplicate classes found in several resources, and any I/O
   * failure is rethrown wrapped.
   */
  @SuppressWarnings( { "unchecked" } )
  public  Set<Class<?>> serviceClassLoader( String path, String type )
  {
    LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();
    String name = path + type;
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if( null != loader )
      {
        Enumeration<URL> en = loader.getResources( name );
        while( en.hasMoreElements() )
        {
          collect( result, en.nextElement(), true );
        }
      }
      if( result.isEmpty() )
      {
        // fall back to this class's own class loader
        loader = getClass().getClassLoader();
        Enumeration<URL> en = loader.getResources( name );
        while( en.hasMoreElements() )
        {
          collect( result, en.nextElement(), true );
        }
      }
    }
    catch( Exception e )
    {
      throw new PlatformRuntimeException( e );
    }
    return result;
  }

  protected void collect( Collection result, URL url, boolean wantClasses )
    throws IOException
  {
    // The stream is closed in finally even when reading or loading a line fails.
    InputStream is = url.openStream();
    try
    {
      collect( result, is, wantClasses );
    }
    finally
    {
      is.close();
    }
  }

  protected void collect( Collection result, InputStream is, boolean wantClasses )
    throws IOException
  {
    // No charset is given, so the platform default encoding decodes the listing.
    InputStreamReader isr = new InputStreamReader( is );
    BufferedReader reader = new BufferedReader( isr );
    String line;
    while( null != ( line = reader.readLine() ) )
    {
      line = line.trim();
      if( line.isEmpty() ) continue;
      if( line.startsWith( "#" ) ) continue;
      if( wantClasses ) collect( result, line );
      else result.add( line );
    }
  }

  /**
   * Loads the class named by one line and adds it to the result; failures are logged and the line
   * is skipped rather than thrown. The tag t records the last attempt: "1" is the context loader,
   * "2" is this class's loader when there is no context loader, and "3" is the retry. A failed
   * retry of "com.a.B" is logged as "3:com.a.B".
   */
  protected void collect( Collection<Class<?>> result, String line )
  {
    ClassLoader loader = null;
    String t = null;
    try
    {
      t = "1";
      loader = Thread.currentThread().getContextClassLoader();
      if( null == loader )
      {
        loader = getClass().getClassLoader();
        t = "2";
      }
      Class<?> clazz = Class.forName( line, INITIALIZE_CLASSES, loader );
      result.add( clazz );
    }
    catch( ClassNotFoundException e )
    {
      Exception cause = e;
      // After a ClassNotFoundException the name is tried again with this class's own loader. If
      // that retry throws NoClassDefFoundError, the first exception is reported instead.
      if( null != loader )
      {
        // let's try again
        t = "3";
        loader = getClass().getClassLoader();
        try
        {
          Class<?> clazz = Class.forName( line, INITIALIZE_CLASSES, loader );
          result.add( clazz );
          return;
        }
        catch( ClassNotFoundException e2 )
        {
          cause=e2;
        }
        catch( NoClassDefFoundError e2 )
        {
          cause=e;
        } // end-try
      } // end-if
      Environment.LAZY.LOG.providerCouldNotBeLoaded( t + ":" + line, cause );
    } // end-catch
    catch( NoClassDefFoundError e )
    {
      // A class that is found but cannot be linked is logged without the tag and is not retried
      // with another loader.
      Environment.LAZY.LOG.providerCouldNotBeLoaded( line, e );
    }
  }


}
