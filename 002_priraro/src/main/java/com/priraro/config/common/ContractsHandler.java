/*
 * Lists the contracts of a class or object: classes annotated @Contract plus every class named in
 * an @ExternalContracts annotation. It walks the class together with its interfaces. Results go
 * into a LinkedHashSet, so duplicates collapse and the first-found order is kept.
 */
package com.priraro.config.common;

import com.priraro.common.api.Reference;
import com.priraro.inject.Contract;
import com.priraro.inject.ExternalContracts;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the contracts (including external contracts) of a class or object.
 */
public class ContractsHandler
{


  /**
   * Accepts a Reference, whose declared type is used, a Class, or any other object, whose runtime
   * class is used. Returns the contract class names.
   */
  public static Set<String> contractsOf( Object o )
  {
    if( o instanceof Reference )
    {
      o = ( (Reference)o ).getType();
      assert null != o;
    }
    else
    {
      // A Class argument is used as the class to inspect, not as an instance of java.lang.Class.
      o = o instanceof Class ? (Class)o : o.getClass();
    }
    final Set<String> contracts = new LinkedHashSet<String>();
    ClassVisitor<?> visitor = new ClassVisitorBuilder<Object>()
    .visitor( new ClassVisitor<Object>()
    {
      @Override public boolean visit( Object ctx, Class<?> clazz )
      {
        Contract contract  = clazz.getAnnotation( Contract.class );
        if( null != contract )
        {
          contracts.add( clazz.getName() );
        }
        ExternalContracts econtracts  = clazz.getAnnotation( ExternalContracts.class );
        if( null != econtracts )
        {
          for( Class<?> c: econtracts.value() )
          {
            contracts.add( c.getName() );
          }
        }
        return true;
      }
    } )
    .interfaces( true )
    .build();
    visitor.visit( null, Class.class.cast( o ) );
    return contracts;
  }

  /**
   * Same walk as contractsOf, but returns the classes themselves. A Reference gets no special
   * handling here, so its own runtime class is inspected.
   */
  public static Set<Class<?>> contractClassesOf( Object o )
  {
    o = Class.class.isInstance( o ) ? Class.class.cast( o ) : o.getClass();
    final Set<Class<?>> contracts = new LinkedHashSet<Class<?>>();
    ClassVisitor<?> visitor = new ClassVisitorBuilder<Object>()
    .visitor( new ClassVisitor<Object>()
    {
      @Override public boolean visit( Object ctx, Class<?> clazz )
      {
        Contract contract  = clazz.getAnnotation( Contract.class );
        if( null != contract )
        {
          contracts.add( clazz );
        }
        ExternalContracts econtracts  = clazz.getAnnotation( ExternalContracts.class );
        if( null != econtracts )
        {
          for( Class<?> c: econtracts.value() )
          {
            contracts.add( c );
          }
        }
        return true;
      }
    } )
    .interfaces( true )
    .build();
    visitor.visit( null, Class.class.cast( o ) );
    return contracts;
  }


}
