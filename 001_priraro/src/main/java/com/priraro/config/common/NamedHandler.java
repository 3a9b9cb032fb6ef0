/*
 * Derives names for objects, classes and methods. nameOf and simpleNameOf try a @Named annotation,
 * then Named or a reflective getName on plain objects, then the class. aliasNamesOf gathers
 * aliases from NamedAliased objects, references or @NamedAlias. getBeanAttributeName, dotted and
 * addDerivations turn getter names into several spellings, which extractPossibleNames combines.
 * The visitor and filters at the end apply these rules during reflective class and method walks.
 */
package com.priraro.config.common;

import com.priraro.common.MVMap;
import com.priraro.common.api.NamedAliased;
import com.priraro.common.api.Reference;
import com.priraro.inject.NamedAlias;
import com.priraro.reflection.visitor.ClassMethodVisitor;
import com.priraro.reflection.visitor.ClassMethodVisitorFilter;
import com.priraro.reflection.visitor.ClassVisitorFilter;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Named;

/**
 * Utility class to handle {@link Named} and its impact on application code.
 *
 */
public class NamedHandler {
    private NamedHandler() {}

    public static String simpleNameOf(Object o) {
        String name = null;

        if (AnnotatedElement.class.isInstance(o)) {
            AnnotatedElement type = (AnnotatedElement) AnnotatedElement.class.cast(o);
            Named named = type.getAnnotation(Named.class);
            if (null != named) {
                name = named.value();
            }
        }
        else {
            if (com.priraro.common.api.Named.class.isInstance(o)) {
                name = com.priraro.common.api.Named.class.cast(o).getName();
            } else {
                // support #getName method on objects
                try {
                    // Only a public no-argument getName is used; a missing method or a non-String
                    // result throws inside the try and leaves the name null.
                    Method getNameMethod = o.getClass().getMethod("getName", (Class[])null);
                    if (null != getNameMethod) {
                        name = (String)getNameMethod.invoke(o, (Object[])null);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            
            if (null == name) {
                if(! Class.class.isInstance(o)) {
                    o = o.getClass();
                    name = simpleNameOf(o);
                }
            } 
            return name;
        }

        return name;
    }


    public static String nameOf(Object o) {
        String name = null;
        
        if (null == o) {
            return null;
        }
        if (Reference.class.isInstance(o)) {
            // the name of a reference is the name of its target
            return nameOf((Reference.class.cast(o)).get());
        }

        if(! AnnotatedElement.class.isInstance(o)) {
            if (com.priraro.common.api.Named.class.isInstance(o)) {
                name = com.priraro.common.api.Named.class.cast(o).getName();
            } else {
                // support #getName method on objects
                try {
                    Method getNameMethod = o.getClass().getMethod("getName", (Class[])null);
                    if (null != getNameMethod) {
                        name = (String)getNameMethod.invoke(o, (Object[])null);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            if (null != name) {
                return name;
            }

            if(! Class.class.isInstance(o)) {
                o = o.getClass();
            }
        }

        if (AnnotatedElement.class.isInstance(o)) {
            AnnotatedElement type = (AnnotatedElement) o;
            Named named = type.getAnnotation(Named.class);
            if (null != named) {
                name = named.value();
            }
            else if (type instanceof Class) {
                Class<?> c = (Class<?>) type;
                name = c.getSimpleName();
                // anonymous classes produce an empty String for getSimpleName
                if ((null == name || name.isEmpty()) && (c.isAnonymousClass())) {
                    // An anonymous class such as new Base() {} is named "Base"; if its superclass
                    // is Object, the name stays the empty string.
                    c = c.getSuperclass();
                    if (Object.class != c) {
                        name = c.getSimpleName();
                    }
                }
            }
            else if(type instanceof Member) {
                // if the name is not specified, use the member name
                name = ((Member)type).getName();
                // A member without @Named is named after itself and returns early, skipping the
                // whitespace check below.
                return name;
            }
            else {
                name = type.toString();
            }

            // A null name, or one with leading or trailing whitespace such as " id", throws
            // IllegalStateException, while an empty name passes.
            if (null == name || ! name.trim().equals(name)) {
                throw new IllegalStateException("@Named '" + name + "' is not valid for "+ type);
            }
        }
        return name;
    }

    public static String extractBestPossibleName(Method m) {
        // nameOf never returns null for a Method, so equals is safe, and a @Named value that
        // differs from the method name is kept. Example: an unannotated getWayFaster becomes
        // wayFaster and isOpen becomes open, while a method named get stays get.
        String name = NamedHandler.nameOf(m);
        if(name.equals(m.getName())) {
            // check for "is" or "get" and get the rest sans lower-first if it's a "get" or "is" methodName
            String option = NamedHandler.getBeanAttributeName(name, true);
            if(null != option) {
                name = option;
            }
        }
        return name;
    }

    public static Set<String> extractPossibleNames(Object o) {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        // A String is read as a method name and contributes only if it is a get/is getter; any
        // other argument is cast to Method below, so it must be one.
        if (o instanceof String) {
            // if this is a method name
            String methodName = NamedHandler.getBeanAttributeName((String)o, false);
            if (null != methodName) {
                addDerivations(set, methodName);
            }
        }
        else {
            // The nameOf spellings are added first and so lead the set. Example: unannotated
            // getWayFaster yields getWayFaster, getwayfaster, get.way.faster and so on, then
            // wayFaster, WayFaster, wayfaster, way.faster, way_faster and way-faster.
            String name = NamedHandler.nameOf(o);
            addDerivations(set, name);

            // get also the method name
            set.addAll(extractPossibleNames(((Method)o).getName()));
        }

        return set;
    }

    private static void addDerivations(LinkedHashSet<String> set, String methodName) {
        // Repeated spellings collapse in the set, so a name like "speed" yields a single entry and
        // insertion order decides which spelling comes first.
        set.add(lowerFirstLetter(methodName));		// getWayFaster -> wayFaster
        set.add(methodName); 						// getWayFaster -> WayFaster
        set.add(methodName.toLowerCase()); 			// getWayFaster -> wayfaster
        set.add(NamedHandler.dotted(methodName, ".")); // getWayFaster -> way.faster
        set.add(NamedHandler.dotted(methodName, "_")); // getWayFaster -> way_faster
        set.add(NamedHandler.dotted(methodName, "-")); // getWayFaster -> way-faster
    }

    public static String getBeanAttributeName(String methodName, boolean lowerFirstLetter) {
        // The length checks require at least one character after the prefix, so "get" or "is"
        // alone returns null; isOpen with lowerFirstLetter false gives "Open".
        boolean isGet = methodName.startsWith("get") && methodName.length() > 3;
        boolean isIs  = methodName.startsWith("is") && methodName.length() > 2;

        if(! (isGet || isIs))
            return null;

        methodName = methodName.substring(isGet ? 3 : 2);

        return lowerFirstLetter ? lowerFirstLetter(methodName) : methodName;
    }

    public static String dotted(String methodName, String dot) {
        StringBuilder res = new StringBuilder();
        // Starting true means a leading capital gets no separator. A separator is inserted only
        // before a capital that follows a non-capital, so runs of capitals join: with "."
        // getURLPath gives get.urlpath. Only ASCII A to Z are lowered.
        boolean lastWasCamel = true;
        for (int i = 0 ; i < methodName.length(); i++) {
            char ch = methodName.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                if (lastWasCamel) {
                    res.append((char)('a' + (ch -'A')));
                }
                else {
                    res.append(dot);
                    res.append((char)('a' + (ch -'A')));
                    lastWasCamel = true;
                }
            }
            else {
                res.append(ch);
                lastWasCamel = false;
            }
        }
        return res.toString();
    }

    public static String lowerFirstLetter(String methodName) {
        if (methodName == null)
            throw new IllegalArgumentException("null value not allowed");

        // Only an ASCII capital first letter is lowered, and an empty string throws
        // StringIndexOutOfBoundsException from charAt.
        char ch = methodName.charAt(0);
        return (ch >= 'A' && ch <= 'Z') ? methodName.substring(0,1).toLowerCase() + methodName.substring(1) : methodName;
    }

    public static String reverseFirstLetter(String name) {
        char ch = name.charAt(0);
        return (ch >= 'A' && ch <= 'Z') ? name.substring(0, 1).toLowerCase() + name.substring(1) : name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    /**
     * Retrieve a list of name aliases for the provided object.
     *
     * @param o the object to search. If the object is a java.lang.reflect.AnnotatedElement
     *      or java.lang.Class then the object will be searched for NamedAlias annotations.
     *      If the object is a {@link Reference} then the referenced object will be introspected.
     *      If the object implements {@link NamedAliased} the list of aliases will be retrieved
     *      from the object's {@link NamedAliased#getNameAliases()} method.
     *
     * @return a list of name aliases for the provided object.
     */
    public static List<String> aliasNamesOf(Object o) {
        // The set drops repeated aliases and keeps their order; the result is a new list, and a
        // null argument yields an empty one.
        LinkedHashSet<String> names = new LinkedHashSet<String>();

        if (null != o) {
            if (NamedAliased.class.isInstance(o)) {
                List<String> tmp = NamedAliased.class.cast(o).getNameAliases();
                if (null != tmp) {
                    names.addAll(tmp);
                }
            }
            else if (Reference.class.isInstance(o)) {
                Reference<?> ref = Reference.class.cast(o);
                if (NamedAliased.class.isAssignableFrom(ref.getType())) {
                    names.addAll(aliasNamesOf(ref.get()));
                }
                names.addAll(aliasNamesOf(ref.getType()));
            }

            // Annotations are read only when the earlier sources gave nothing; an object that is
            // not an annotated element is read through its class.
            if (names.isEmpty()) {
                if(! (AnnotatedElement.class.isInstance(o))) {
                    o = o.getClass();
                }

                if(AnnotatedElement.class.isInstance(o)) {
                    NamedAlias namesAn = AnnotatedElement.class.cast(o).getAnnotation(NamedAlias.class);
                    if(null != namesAn) {
                        for(String name : namesAn.value()) {
                            if(null == names)
                                names = new LinkedHashSet<String>();
                            names.add(name);
                        }
                    }
                }
            }
        }

        return new ArrayList<String>(names);
    }

    public static ClassMethodVisitor<MVMap<String, String>> nameGatheringVisitor() {
        return new ClassMethodVisitor<MVMap<String, String>>() {
            @Override
            public void visit(MVMap<String, String> names,
                    Method m) {
                Set<String> nameSet = NamedHandler.extractPossibleNames(m);

                // The first derived name, the nameOf result with its first letter lowered, becomes
                // the key, and every spelling, the key included, is added under it.
                String key = nameSet.iterator().next();
                for(String name : nameSet) {
                    names.add(key, name);
                }
            }
        };
    }

    public static ClassVisitorFilter classFilter() {
        return new ClassVisitorFilter() {
            @Override
            public boolean visit(Class<?> clazz) {
                // getSimpleName returns a String for every class, so a class is rejected only for
                // a null name, and an invalid @Named value throws IllegalStateException instead.
                return (null != NamedHandler.nameOf(clazz));
            }
        };
    }

    public static ClassMethodVisitorFilter classMethodFilter() {
        return new ClassMethodVisitorFilter() {
            @Override
            public boolean visit(Method m) {
                // nameOf gives a Method its @Named value or its own name, so methods pass unless
                // an invalid @Named value throws.
                return (null != NamedHandler.nameOf(m));
            }
        };
    }
}
