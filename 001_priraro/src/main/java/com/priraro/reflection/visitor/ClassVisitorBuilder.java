/*
 * Builds a ClassVisitor that walks a class hierarchy, running class filters and visitors on each
 * class, then method filters and visitors on that class's own public methods. Every builder call
 * records its argument in one multi-valued map under a short key. The built visitor reads that map
 * while recursing through interfaces and superclasses, and stops at null or Object.
 */
package com.priraro.reflection.visitor;

import com.priraro.common.MVMap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ClassVisitorBuilder<T> {
    /**
     * Keys are "cf" and "cmf" for class and method filters, "cv" and "cmv" for class and method
     * visitors, "cmi" for the method source, and "supers" and "ifaces" for the two walk switches.
     */
    private final MVMap<String, Object> attributes = new MVMap<>(false);

    /**
     * Passes a clone of the map, which the visitor then marks read-only, instead of the builder's
     * own map.
     */
    public ClassVisitor<T> build() {
        return new ClassVisitorImpl<>(attributes.clone());
    }

    public ClassVisitorBuilder<T> filter(ClassVisitorFilter filter) {
        attributes.add("cf", filter);
        return this;
    }

    public ClassVisitorBuilder<T> filter(ClassMethodVisitorFilter filter) {
        attributes.add("cmf", filter);
        return this;
    }

    public ClassVisitorBuilder<T> visitor(ClassVisitor<T> visitor) {
        // Checked only when assertions are enabled: a visitor made by build() may not be
        // registered here as a class visitor.
        assert !ClassVisitorImpl.class.isInstance(visitor);
        attributes.add("cv", visitor);
        return this;
    }

    public ClassVisitorBuilder<T> visitor(ClassMethodVisitor<T> visitor) {
        attributes.add("cmv", visitor);
        return this;
    }

    /**
     * Several iterables may be added, but visit uses only the first one added; with none, it falls
     * back to all declared methods.
     */
    public ClassVisitorBuilder<T> methodIterable(ClassMethodIterable iterable) {
        attributes.add("cmi", iterable);
        return this;
    }

    public ClassVisitorBuilder<T> methodIterable(Method m) {
        attributes.add("cmi", new SingleMethodSignatureIterable(m));
        return this;
    }

    /**
     * Stored with putOne, unlike the multi-valued keys. A missing value counts as true, so both
     * walks are on by default.
     */
    public ClassVisitorBuilder<T> superclasses(boolean doIt) {
        attributes.putOne("supers", doIt);
        return this;
    }

    public ClassVisitorBuilder<T> interfaces(boolean doIt) {
        attributes.putOne("ifaces", doIt);
        return this;
    }

    private static class ClassVisitorImpl<T> implements ClassVisitor<T> {
        private final MVMap<String, Object> attributes;

        public ClassVisitorImpl(MVMap<String, Object> attributes) {
            this.attributes = attributes;
            this.attributes.setReadOnly();
        }

        @Override
        public boolean visit(T ctx, Class<?> clazz) {
            // Ends the recursion at the top of a superclass chain, or past an interface, which has
            // no superclass.
            if (null == clazz || Object.class == clazz)
                return true;
            // a class rejected by a filter is skipped together with its interfaces and superclasses
            for (Object filter : attributes.get("cf"))
                if (!ClassVisitorFilter.class.cast(filter).visit(clazz))
                    return true;
            // Class visitors' return values are ignored, and they run even when no method visitors
            // exist.
            for (Object visitor : attributes.get("cv"))
                ClassVisitor.class.cast(visitor).visit(ctx, clazz);
            ClassMethodIterable iterable = (ClassMethodIterable) attributes.getFirstValue("cmi");
            if (null == iterable) {
                iterable = new AllClassMethodIterable();
            }

            List<Object> visitors = attributes.get("cmv");
            if (!visitors.isEmpty()) {
                Iterable<Method> methods = iterable.creatIterable(clazz);
                for (Method m : methods) {
                    // Skips inherited methods here, so each method is visited only at the class
                    // that declares it.
                    if (isPublic(m) && clazz == m.getDeclaringClass()) {
                        List<Object> filters = attributes.get("cmf");
                        boolean bail = false;
                        for (Object filter : filters)
                            if (!ClassMethodVisitorFilter.class.cast(filter).visit(m)) {
                                bail = true;
                                break;
                            }
                        if (!bail)
                            for (Object visitor : attributes.get("cmv")) {
                                ClassMethodVisitor.class.cast(visitor).visit(ctx, m);
                            }
                    }
                }
            }
            Object ifaces = attributes.getFirstValue("ifaces");
            if (null == ifaces || (Boolean) ifaces) {
                Class<?>[] interfaces = clazz.getInterfaces();
                for (Class<?> iface : interfaces)
                    if (!visit(ctx, iface))
                        return false;
            }
            Object supers = attributes.getFirstValue("supers");
            if (null == supers || ((Boolean) supers))
                return visit(ctx, clazz.getSuperclass());
            return true;
        }

        private boolean isPublic(Method m) {
            // Modifier.PUBLIC is a single bit, so any nonzero result means public.
            return (Modifier.PUBLIC & m.getModifiers()) > 0;
        }
    }

    public static class AllClassMethodIterable implements ClassMethodIterable {
        @Override
        public Iterable<Method> creatIterable(Class<?> c) {
            final Method[] methods = c.getDeclaredMethods();
            // The counter is shared by every iterator from this Iterable, so its methods can be
            // walked only once.
            final AtomicInteger i = new AtomicInteger(0);
            return new Iterable<Method>() {
                @Override
                public Iterator<Method> iterator() {
                    return new Iterator<Method>() {
                        @Override
                        public boolean hasNext() {
                            return i.get() < methods.length;
                        }

                        @Override
                        public Method next() {
                            return methods[i.getAndIncrement()];
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }
            };
        }
    }
    public static class SingleMethodSignatureIterable implements ClassMethodIterable {
        private final Method m;
        public SingleMethodSignatureIterable(Method m) {
            this.m = m;
        }

        @Override
        public Iterable<Method> creatIterable(Class<?> c) {
            try {
                // getMethod also finds inherited public methods with the same name and parameter
                // types. A class lacking one yields an empty set, because the exception is caught.
                Method m = c.getMethod(this.m.getName(), this.m.getParameterTypes());
                return Collections.singleton(m);
            } catch (Exception e) {
                return Collections.emptySet();
            }
        }
    }
}
