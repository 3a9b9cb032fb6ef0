/*
 * Finds the required configuration attributes of a bean type that end up with no value. It also
 * builds the class visitors that collect those attribute names and their values. missingAttributes
 * first gathers the attribute names of every method not marked @Optional. It then fills a map with
 * values taken from the bean's getters, declared defaults and system property overrides. Any
 * required entry with none of its names in that map has its getter called directly, and a null
 * result marks it missing. The visitors read the namespace from the TAG_INSTANCE_ID entry of the
 * map they fill.
 */
package com.priraro.config.common;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.Utils;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.inject.Optional;
import com.priraro.reflection.visitor.ClassMethodVisitor;
import com.priraro.reflection.visitor.ClassMethodVisitorFilter;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for finding missing value attributes.
 */
public class ConfigAttributeHandler
{
  /** unique identifier of the provider instance. */
  public static final String TAG_INSTANCE_ID = "_instanceId";

  /**
   * Returns the method names of required attributes whose value is still null, or an empty list
   * when nothing is missing. The default value visitor is given the original beanOfType, not the
   * unwrapped bean, so a ProviderConfiguration is searched for getters on its own class.
   */
  public static List<String> missingAttributes( Object beanOfType, Class<?> beanType )
  {

    Object bean = beanOf(beanOfType,beanType);
    MVMap<String,String> reqKeysMap = new MVMap<String,String>();
    requiredNameCollectorVisitor().visit( reqKeysMap, beanType );
    HashMap<String,Object> result = new HashMap<String,Object>();
    // The key set is a live view of the HashMap, so it already holds the names that the next line
    // puts in.
    Set<String> keys = result.keySet();
    defaultValueCollectorVisitor( beanOfType ).visit( result, beanType );
    List<String> missingAttrs = new ArrayList<String>();
    for( Map.Entry<String,List<String>> e : reqKeysMap.entrySet() )
    {
      // An entry is settled when any one of its gathered names got a value. For example, a getter
      // gathered as both "port" and "listenPort" counts as set when either name is in the map.
      if( Utils.intersects( e.getValue(), keys ) ) continue;
      String mName = e.getKey();
      try
      {
        // The entry key is looked up as a public no-argument method on the unwrapped bean. When no
        // such method exists the attribute is silently not reported.
        Method m = bean.getClass().getMethod( mName, (Class[])null );
        m.setAccessible( true );
        Object val = m.invoke( bean, (Object[])null );
        if( null == val ) missingAttrs.add( mName );
      } catch( NoSuchMethodException error ) {
        // ignored
      }
      catch( Exception error )
      {
        // Any other reflective failure, such as an exception thrown by the getter, is wrapped with
        // the attribute name.
        throw new PlatformRuntimeException( "unable to check attribute: "+mName, error );
      }
    }
    return missingAttrs;
  }

  /**
   * Unwraps beanOfType to an instance of beanType. A null or an instance that already matches is
   * returned unchanged.
   */
  public static Object beanOf( Object beanOfType, Class<?> beanType )
  {
    if( null == beanOfType || beanType.isInstance( beanOfType ) ) return beanOfType;
    if( ProviderConfiguration.class.isInstance( beanOfType ) )
    {
      // Class.cast throws ClassCastException when the wrapped config bean is not a beanType.
      return beanType.cast(
        ProviderConfiguration.class.cast( beanOfType ).getConfigBean()
        );
    }
    throw new IllegalStateException( "config bean type not valid: " + beanOfType +"; type = " + beanType );
  }

  /**
   * Collects names into a multi-valued map, visiting only the methods that pass the
   * required-attribute filter.
   */
  public static ClassVisitor<MVMap<String,String>> requiredNameCollectorVisitor( )
  {
    return new ClassVisitorBuilder<MVMap<String,String>>()
      .filter( requiredConfigAttributeFilter() )
      .visitor( NamedHandler.nameGatheringVisitor() )
      .build();
  }

  public static ClassMethodVisitorFilter requiredConfigAttributeFilter()
  {
    return new ClassMethodVisitorFilter()
    {
      @Override
      public boolean visit( Method m )
      {
        // A method counts as required exactly when ProviderHelper finds no @Optional annotation on
        // it.
        Optional opt = ProviderHelper.getInstance().getMethodAnnotation( Optional.class, m );
        return null == opt;

      }
    };
  }

  /**
   * The same object acts as filter and visitor and holds the bean whose getters supply current
   * values.
   */
  public static ClassVisitor<Map<String,Object>> defaultValueCollectorVisitor( Object beanOfType )
  {
    DefaultValueConfigAttribute dvca = new DefaultValueConfigAttribute( beanOfType );
    return new ClassVisitorBuilder<Map<String,Object>>()
      .filter( dvca )
      .visitor( dvca )
      .build();
  }

  /**
   * This visitor adds only system property overrides and never reads getters or defaults.
   */
  public static ClassVisitor<Map<String,Object>> systemPropertyValueCollectorVisitor( Object beanOfType )
  {
    SystemPropertyValueConfigAttribute spvca = new SystemPropertyValueConfigAttribute();
    return new ClassVisitorBuilder<Map<String,Object>>()
      .filter( spvca )
      .visitor( spvca )
      .build();
  }



  /////////////////////////////////////////////////////////////////////////////

  private static class DefaultValueConfigAttribute implements ClassMethodVisitorFilter, ClassMethodVisitor<Map<String,Object>>
  {

    public DefaultValueConfigAttribute( Object beanOfType )
    {
      this.helper = ProviderHelper.getInstance();
      this.beanOfType = beanOfType;
    }

    /**
     * Resolves a value in this order. First comes the bean's own getter, then, when the getter
     * gave a value, a system property override replaces it. If the getter gave null, failed or is
     * missing, the declared default is used. For example, a getter value of 8080 plus a property
     * of 9090 stores "9090". A null getter with a default of 80 stores "80", and with neither,
     * nothing is stored.
     */
    @Override
    public void visit( Map<String,Object> ctx, Method m )
    {
      String name = NamedHandler.extractBestPossibleName( m );
      assert null != name;
      String val = null;
      if( null != beanOfType )
      {
        try
        {
          // The getter is looked up by name on the bean's runtime class. Passing null arguments
          // works because the filter admits only methods without parameters.
          Method realMethod = beanOfType.getClass().getMethod( m.getName(), m.getParameterTypes() );
          Object result = realMethod.invoke( beanOfType, (Object[])null );
          if( null != result )
          {
            val = String.valueOf( result );
          }
        } catch(Exception e) {}
      }
      // The namespace is null unless the caller put TAG_INSTANCE_ID into the map before visiting.
      String namespace = (String)ctx.get( TAG_INSTANCE_ID );
      if( null == val )
      {
        // attempt to pull default from attribute
        val = helper.defaultValueOf( m, namespace );
      }
      else {
        String overrideVal = helper.systemPropertyValueOf( m, namespace );
        if( null != overrideVal ) val = overrideVal;
      }
      if( null == val ) return;
      ctx.put( name, val );
    }

    /**
     * Only methods with no parameters are visited, since their values are read by invoking them
     * without arguments.
     */
    @Override public boolean visit( Method m )
    {
      return 0 == m.getParameterTypes().length && Void.class != m.getReturnType();
    }

    private final Object beanOfType;
    private final ProviderHelper helper;
  }

  private static class SystemPropertyValueConfigAttribute implements ClassMethodVisitorFilter, ClassMethodVisitor<Map<String,Object>>
  {

    public SystemPropertyValueConfigAttribute()
    {
      this.helper = ProviderHelper.getInstance();
    }

    @Override
    public void visit( Map<String,Object> ctx, Method m )
    {
      String name = NamedHandler.extractBestPossibleName( m );
      assert null != name;
      String namespace = (String)ctx.get( TAG_INSTANCE_ID );
      // The name is added only when an override exists, so a missing property leaves any earlier
      // entry for that name untouched.
      String overrideVal = helper.systemPropertyValueOf( m, namespace );
      if( null != overrideVal ) ctx.put( name, overrideVal );
    }

    @Override public boolean visit( Method m )
    {
      return 0 == m.getParameterTypes().length && Void.class != m.getReturnType();
    }

    private final ProviderHelper helper;
  }

}
