package com.priraro.reflection.visitor;

import com.priraro.common.MVMap;
import com.priraro.common.PlatformRuntimeException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helps build simple visitors for a {@link Class}, this automatically handles following parent interfaces
 * and parent classes.  Most of the time the 2 {@link #visitor} methods and a {@link #filter(ClassVisitorFilter)}
 * methods are needed.  Each time {@link #build} is called a new {@link ClassVisitor} is created.
 * 
 * @param <T>
 */
public class ClassVisitorBuilder<T> {
  /**
   * Keys cf, cmf, cv, cmv and cmi collect values via add, while supers and ifaces hold one flag;
   * ClassVisitorImpl reads these same keys.
   */
  private final MVMap<String,Object> attributes  = new MVMap<>(false); 
  
  public ClassVisitor<T> build() {
    // Each call makes a new visitor; its constructor, not this builder, sets the map read-only.
    return new ClassVisitorImpl<>(attributes.clone());
  }
  public ClassVisitorBuilder<T> filter(ClassVisitorFilter f) {
    attributes.add("cf", f);
    return this;
  }
  public ClassVisitorBuilder<T> filter(ClassMethodVisitorFilter f) {
    attributes.add("cmf", f);
    return this;
  }
  public ClassVisitorBuilder<T> visitor(ClassVisitor<T> cv) {
    // Nesting a built visitor is rejected only when assertions are enabled.
    assert(!ClassVisitorImpl.class.isInstance(cv)); 
    attributes.add("cv", cv);
    return this;
  }
  public ClassVisitorBuilder<T> visitor(ClassMethodVisitor<T> cv) {
    attributes.add("cmv", cv);
    return this;
  }
  public ClassVisitorBuilder<T> methodIterable(ClassMethodIterable cmi) {
    attributes.add("cmi", cmi);
    return this;
  }  
  public ClassVisitorBuilder<T> methodIterable(Method m) {
    // Each visited class is searched for a public method with this name and these parameter types.
    attributes.add("cmi", new SingleMethodSignatureIterable(m));
    return this;
  }
  /**
   * pass false to disable superclass processing, enabled by default
   */
  public ClassVisitorBuilder<T> superclasses(boolean doIt) {
    attributes.putOne("supers", Boolean.valueOf(doIt));
    return this;
  }
  /**
   * pass false to disable interfaces processing, enabled by default
   */
  public ClassVisitorBuilder<T> interfaces(boolean doIt) {
    attributes.putOne("ifaces", Boolean.valueOf(doIt));
    return this;
  }
  private static class ClassVisitorImpl<T> implements ClassVisitor<T> {
    private final MVMap<String,Object> attributes;
    public ClassVisitorImpl(MVMap<String,Object> attributes) {
      this.attributes = attributes;
      this.attributes.setReadOnly();
    }
    @Override
    public boolean visit(T ctx, Class<?> clazz) {
      // Ends the upward walk, since getSuperclass returns null for interfaces.
      if(null == clazz) { return true; }
      if(Object.class == clazz) { return true; }  // don't need to consider Object
      
      // class filters are given the first swing at a class, return false to skip this class
      for(Object o : attributes.get("cf")) {
        // A rejected class loses its visitors, methods, interfaces and superclasses, yet true lets
        // sibling types still be visited.
        if(!((ClassVisitorFilter)o).visit(clazz)) { return true; }
      }
      // class visitors now get to visit the class
      for(Object o : attributes.get("cv")) {
        ((ClassVisitor<T>)o).visit(ctx, clazz);
      }
      
      // from the set of methods for this class
      ClassMethodIterable methods = (ClassMethodIterable)attributes.getFirstValue("cmi");
      // Without an iterable, all declared methods of the class are used.
      if(null == methods) { methods = new AllClassMethodIterable(); }
      // consider each method if there are any method visitors
      List<Object> cmvs = attributes.get("cmv");
      // With no method visitors, methods are never listed or filtered.
      if(!cmvs.isEmpty()) {
        // each method is visited if it is public and not inherited
        for(Method m : methods.creatIterable(clazz)) {
          if(!isPublic(m)) { continue; }
          // Drops inherited methods, such as ones getMethod finds on a supertype; their declaring
          // class gets them on its own turn.
          if(clazz != m.getDeclaringClass()) { continue ; }
          boolean bail = false;
          for(Object o : attributes.get("cmf")) {
            if(!((ClassMethodVisitorFilter)o).visit(m)) { bail = true; break; }
          }
          if(bail) {continue;}
          for(Object o : attributes.get("cmv")) {
            try {
              ((ClassMethodVisitor<T>)o).visit(ctx, m);
            } catch(Exception e) {
              // Wraps checked and unchecked failures alike, naming the method.
              throw new PlatformRuntimeException("Problem processing method: "+m,e);
            }
          } // for method visitors
        } // for methods
      } // if visitors
      // now visit any interfaces
      Object b = attributes.getFirstValue("ifaces");
      // A missing flag means enabled.
      if(null == b || (Boolean)b) {
        for(Class<?> iface : clazz.getInterfaces()) {
          try {
            // Nothing records visited types, so an interface reached by several paths is visited
            // each time.
            if(!visit(ctx, iface)) {return false;}
          } catch(Exception e) {
            throw new PlatformRuntimeException("Problem processing class: "+iface,e);
          }
        }
      }
      // now visit the parents
      b = attributes.getFirstValue("supers");
      if(null == b || (Boolean)b) {
        try {
          // Superclasses are walked after all interfaces of this class.
          if(!visit(ctx, clazz.getSuperclass())) {return false;}
        } catch(Exception e) {
          throw new PlatformRuntimeException("Problem processing class: "+clazz.getSuperclass(),e);
        }
      } 
      return true;
    } // visit
    /**
     * Public test only; static and abstract methods still pass.
     */
    private boolean isPublic(Method m) { return (Modifier.PUBLIC & m.getModifiers()) > 0; }
  } // class
  
  /**
   * Basic method iterable for every method in the class
   */
  public static class AllClassMethodIterable implements ClassMethodIterable {
    @Override
    public Iterable<Method> creatIterable(final Class<?> c) {
      final Method[] methods = c.getDeclaredMethods();
      // One counter shared by every iterator from this iterable, so the methods can be walked only
      // once.
      final AtomicInteger i = new AtomicInteger(0);
      return new Iterable<Method>() {
        @Override
        public Iterator<Method> iterator() {
          return new Iterator<Method>() {
            @Override
            public boolean hasNext() { return i.get() < methods.length; }

            @Override
            public Method next() { return methods[i.getAndIncrement()]; }

            @Override
            public void remove() { throw new UnsupportedOperationException(); }
          }; 
        } // iterator
      };
    } // createIterable()
  } // all class method
  

  /**
   * Simple method iterable to support if there is a single method being requested.
   */
  public static class SingleMethodSignatureIterable implements ClassMethodIterable {
    private final Method m;
    public SingleMethodSignatureIterable(Method m) { this.m = m; }
    @Override
    public Iterable<Method> creatIterable(Class<?> c) {
      Method m;
      try {
        // getMethod also finds inherited public methods; any lookup failure yields an empty set.
        m = c.getMethod(this.m.getName(), this.m.getParameterTypes());
        return Collections.singleton(m);
      } catch(Exception e) {}
      return Collections.emptySet();
    }
  }
  
}
