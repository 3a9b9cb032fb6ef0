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
 * Static helpers that derive names and aliases from objects, classes and members.
 */
public class NamedHandler {
  private NamedHandler() {}

  /**
   * Reports the "simple" name of the object in question. This api differs from
   * {@link #nameOf nameOf} in that it does not fall back to class simple names, member names or toString.
   * <br>
   * Checks for:
   *
   * <ol>
   * <li> @{@link Named#value()} if o is an {@link AnnotatedElement}
   * <li> otherwise {@link com.priraro.common.api.Named}.getName()
   * <li> - as a fallback to the above condition - attempts to invoke o.getName() reflectively
   * <li> finally retries with o.getClass()
   * </ol>
   *
   * @param o the target object to inspect and report the name of
   * @return the mapped name, or null if one can't be determined from the processing rules above
   */
  public static String simpleNameOf(Object o) {
    String name = null;

    // An AnnotatedElement, including a Class or Method, is checked only for @Named here; without
    // it the result is null.
    if (o instanceof AnnotatedElement) {
      AnnotatedElement type = (AnnotatedElement) o;
      Named named = type.getAnnotation(Named.class);

      if (null != named) {
        name = named.value();
      }
    } else {
      // try the options above, starting with o.getName()
      if (o instanceof com.priraro.common.api.Named) {
        name = ((com.priraro.common.api.Named) o).getName();
      } else {
        try {
          // getMethod finds public methods only. Any failure, including a non-String return, is
          // swallowed and leaves the name null.
          Method getVal = o.getClass().getMethod("getName");

          if (null != getVal) {
            name = (String) getVal.invoke(o);
          }
        } catch (Exception e) {
        }
      }

      if (null != name) {
        return name;
      } else {
        // Retries once with the class; since a Class is an AnnotatedElement the recursion stops
        // there. A null argument ends in NullPointerException.
        if (!(o instanceof Class)) {
          o = o.getClass();
          name = simpleNameOf(o);
        }
      }
    }

    return name;
  }

  /**
   * Reports the current name of the object in question.
   * <br>
   * This method <b>differs</b> from {@link #simpleNameOf} in that if no name is specific it will report
   * o.getClass().getSimpleName() as the name. This gets the <b>single name</b> and this can be
   * used for keying operations, etc.
   * <br>
   * Checks for:
   *
   * <ol>
   * <li> If o is a {@link Reference}, the name of the referenced object
   * <li> First calls {@link com.priraro.common.api.Named#getName} if the implementation is a
   * {@link com.priraro.common.api.Named}
   * <li> If not, then tries to invoke o.getName() reflectively
   * <li> @{@link Named#value()}
   * <li> concrete {@link Class}.getSimpleName()
   * <li> then checks for anonymous inner classes and if found uses the super-class name
   * <li> {@link Member#getName}
   * <li> {@link Object#toString}
   * <li> Post checks for and throws an <code>IllegalStateException</code> if the name that is
   * found is null or has leading/trailing white space
   * </ol>
   *
   * @param o the target object to inspect and report the name of
   * @return the mapped name, or null if o is null
   */
  public static String nameOf(Object o) {
    String name = null;

    if (null == o) {
      return null;
    }

    if (o instanceof Reference) {
      // Unwrapping calls get(), which may activate the referenced object.
      return nameOf(((Reference<?>) o).get());
    }

    if (!AnnotatedElement.class.isInstance(o)) {
      // the named API overrides everything and is the preferred option
      if (com.priraro.common.api.Named.class.isInstance(o)) {
        name = com.priraro.common.api.Named.class.cast(o).getName();
      } else {
        try {
          Method getVal = o.getClass().getMethod("getName");

          if (null != getVal) {
            name = (String) getVal.invoke(o);
          }
        } catch (Exception e) {
        }
      }

      if (null != name) {
        return name;
      }

      if (!Class.class.isInstance(o)) {
        o = o.getClass();
      }
    }

    if (AnnotatedElement.class.isInstance(o)) {
      AnnotatedElement type = (AnnotatedElement) o;
      Named named = type.getAnnotation(Named.class);

      if (null != named) {
        name = named.value();
      } else {
        // anonymous inner classes have no simple name, so use the super-class name
        if (type instanceof Class) {
          Class<?> c = (Class<?>) type;
          // Anonymous classes have an empty simple name, so the superclass name is used instead.
          // When the superclass is Object, e.g. new Runnable() {}, the name stays empty.
          name = c.getSimpleName();

          if ((null == name) || name.isEmpty()) {
            if (c.isAnonymousClass()) {
              c = c.getSuperclass();

              if (Object.class != c) {
                name = c.getSimpleName();
              }
            }
          }
        } else {
          if (type instanceof Member) {
            // Members return their name directly and skip the whitespace check below.
            return ((Member) type).getName();
          } else {
            name = type.toString();
          }
        }
      }

      // A name with leading or trailing blanks, e.g. " foo", throws. An empty name passes, because
      // "".trim() equals "".
      if ((null == name) || !name.trim().equals(name)) {
        throw new IllegalStateException("@Named '" + name + "' is not valid for " + type);
      }
    }

    return name;
  }

  /**
   * This differs from {@link #nameOf nameOf} exactly because if the name is just the method name then this
   * method will <b>extract an attribute name</b> if the Method starts with 'get' or 'is'. This can
   * be useful for keying purposes whereas nameOf will work for @Named, Named, etc.
   */
  public static String extractBestPossibleName(Method m) {
    // Only a plain method name is reduced. For example, "getFooBar" becomes "fooBar", while an
    // @Named value is kept as is.
    String name = nameOf(m);

    if (name.equals(m.getName())) {
      String option = getBeanAttributeName(name, true);

      if (null != option) {
        name = option;
      }
    }

    return name;
  }

  /**
   * Builds a full set of name options; this applies a few different options in case "something hits", note
   * that this will include variants for 'getSomethingCoolLikeThis' as well.
   *
   * @param o the target object to inspect and report the names of
   * @return the mapped names, empty if none can be determined from the processing rules above
   */
  public static Set<String> extractPossibleNames(Object o) {
    LinkedHashSet<String> set = new LinkedHashSet<String>();

    if (o instanceof String) {
      // Strings are treated as method names: "getFooBar" becomes "FooBar", and a string without a
      // get/is prefix yields an empty set.
      String methodName = getBeanAttributeName((String) o, false);

      if (null != methodName) {
        addDerivations(set, methodName);
      }
    } else {
      String name = nameOf(o);

      addDerivations(set, name);

      if (o instanceof Method) {
        // Methods also contribute the derivations of their bean attribute name, e.g. getFooBar
        // adds "fooBar", "foobar" and "foo.bar".
        set.addAll(extractPossibleNames(((Method) o).getName()));
      }
    }

    return set;
  }

  /** Helper to generate derived names */
  private static void addDerivations(LinkedHashSet<String> set, String methodName) {
    // most intuitive to least
    set.add(lowerFirstLetter(methodName));
    // Insertion order matters: nameGatheringVisitor keys each method by the first entry. For
    // "FooBar" the order is fooBar, FooBar, foobar, foo.bar, foo_bar, foo-bar.
    set.add(methodName);
    set.add(methodName.toLowerCase());
    set.add(dotted(methodName, "."));
    set.add(dotted(methodName, "_"));
    set.add(dotted(methodName, "-"));
  }

  /**
   * Strips the leading 'get' or 'is' from a bean style method name.
   *
   * @param methodName the java Method or BeanName that appears to be get or is based
   *
   * @return null if not eligible
   */
  public static String getBeanAttributeName(String methodName, boolean lowerFirstLetter) {
    // Matching is by prefix alone, so any name beginning with "is" or "get" qualifies, e.g.
    // "issue" yields "sue".
    boolean isGet = methodName.startsWith("get");
    boolean isIs = methodName.startsWith("is");

    if (!isGet && !isIs) {
      return null;
    }

    // trim off the get/is
    methodName = methodName.substring(isGet ? 3 : 2);

    // A bare "get" or "is" leaves nothing and reports null.
    if ((null == methodName) || methodName.isEmpty()) {
      return null;
    } else {
      return lowerFirstLetter ? lowerFirstLetter(methodName) : methodName;
    }
  }

  /**
   * Simply converts a camel case name into a delimited lower case name.
   * - 'someThing'   > 'some.thing'
   * - 'RESTThing'   > 'restthing'
   *
   * @param methodName the method name to convert
   *
   * @return the dotted / underscored / dashed name, note the tests given in the method description
   */
  public static String dotted(String methodName, String dot) {
    StringBuilder res = new StringBuilder();
    // Starting as true means a leading capital gets no separator: "FooBar" becomes "foo.bar".
    boolean lastWasCamel = true;

    for (int i = 0; i < methodName.length(); i++) {
      char ch = methodName.charAt(i);

      if ((ch >= 'A') && (ch <= 'Z')) {
        if (lastWasCamel) {
          res.append((char) ('a' + (ch - 'A')));  // consecutive capitals are lower-cased without a separator
        } else {
          // new hump, append depending on consumer
          res.append(dot);
          res.append((char) ('a' + (ch - 'A')));
          lastWasCamel = true;
        }
      } else {
        res.append(ch);
        // Only ASCII A-Z is lower-cased; every other character is copied unchanged and ends a run
        // of capitals.
        lastWasCamel = false;
      }
    }

    return res.toString();
  }

  public static String lowerFirstLetter(String methodName) {
    if (methodName == null) {
      throw new IllegalArgumentException("null value not allowed");
    }

    // An empty string throws StringIndexOutOfBoundsException here.
    char ch = methodName.charAt(0);

    // to help consumers deal with the fact that Java Beans tend to "init caps themselves"
    return ((ch >= 'A') && (ch <= 'Z'))
           ? (methodName.substring(0, 1).toLowerCase() + methodName.substring(1)) : methodName;
  }

  public static String reverseFirstLetter(String name) {
    // Flips the case of the first letter, e.g. "Foo" becomes "foo" and "foo" becomes "Foo"; an
    // empty string throws.
    char ch = name.charAt(0);

    return ((ch >= 'A') && (ch <= 'Z')) ? name.substring(0, 1).toLowerCase() + name.substring(1)
           : name.substring(0, 1).toUpperCase() + name.substring(1);
  }

  /**
   * <p>
   * Extracting out aliases for an object instance.
   * </p>
   * <p>
   * Checks for (assuming target is not a {@link com.priraro.common.api.NamedAliased} and is instead perhaps an
   * {@link AnnotatedElement}):
   * 
   * <ol>
   * <li>@{@link NamedAlias#value()}
   * </ol>
   */
  public static List<String> aliasNamesOf(Object o) {
    return aliasNamesOf(o, true);
  }

  /**
   * <p>
   * Extracting out aliases for an object instance.
   * </p>
   * <p>
   * Checks for (assuming target is not a {@link com.priraro.common.api.NamedAliased} and is instead perhaps an
   * {@link AnnotatedElement}):
   * 
   * <ol>
   * <li> @{@link com.priraro.inject.NamedAlias#value()}
   * <li> NamedAlias alias = o.getClass().getAnnotation(NamedAlias.class);
   * <li> if a Reference then will use the referenced object and its {@link Class} to extract the aliases
   * <li> ditto if o is an AnnotatedElement or as a fallback: o.getClass()
   * </ol>
   * 
   * @param o the target object to extract aliases (if any) for
   * @param maybeActivate true indicates that if possible the named reference will be activated for full name resolution
   *        purposes; false will disable the auto Reference resolve capability for the use case in which we are not
   *        allowed to possibly heavy activate a Reference
   */
  public static List<String> aliasNamesOf(Object o, boolean maybeActivate) {
    LinkedHashSet<String> names = new LinkedHashSet<String>();

    if (null != o) {
      // A NamedAliased answer is used alone; when it is null or empty, the annotation lookup below
      // still runs.
      if (o instanceof NamedAliased) {
        List<String> tmp = ((NamedAliased) o).getNameAliases();

        if (null != tmp) {
          names.addAll(tmp);
        }
      } else if ((o instanceof Reference) && maybeActivate) {
        // activate the reference only if its type can provide aliases itself
        Reference<?> ref = (Reference<?>) o;

        // get() is called only when the referenced type can supply aliases itself, and that nested
        // call always allows activation.
        if (NamedAliased.class.isAssignableFrom(ref.getType())) {
          names.addAll(aliasNamesOf(ref.get()));
        }

        // also add the aliases from the referenced type's class annotations
        names.addAll(aliasNamesOf(ref.getType()));
      }

      // Annotation-based aliases are consulted only when nothing has been found so far.
      if (names.isEmpty()) {
        if (o instanceof NamedAlias) {
          for (String name : ((NamedAlias) o).value()) {
            names.add(name);
          }
        } else {
          // A Reference with activation disabled lands here, so only its own implementation class
          // is inspected.
          if (!AnnotatedElement.class.isInstance(o)) {
            o = o.getClass();
          }
        }

        if (o instanceof AnnotatedElement) {
          NamedAlias alias = ((AnnotatedElement) o).getAnnotation(NamedAlias.class);

          if (null != alias) {
            for (String name : alias.value()) {
              names.add(name);
            }
          }
        }
      }
    }

    // The LinkedHashSet drops duplicates while keeping first-seen order.
    return new ArrayList<String>(names);
  }

  /**
   * A useful visitor for consuming APIs - especially factory like / singleton APIs - this gathers all possible
   * names of each visited method, keyed by the first of them.
   *
   * @see #extractPossibleNames
   */
  public static ClassMethodVisitor<MVMap<String, String>> nameGatheringVisitor() {
    return new ClassMethodVisitor<MVMap<String, String>>() {
             @Override
             public void visit(MVMap<String, String> names, Method m) {
               // the names are ordered, so the first one is a deterministic key
               String name = null;
               Set<String> nameSet = extractPossibleNames(m);

               // extractPossibleNames of a Method is never empty, so next() always has an element.
               name = nameSet.iterator().next();

               for (String nm : nameSet) {
                 names.add(name, nm);
               }
             }
           };
  }

  /**
   * A useful visitor API that can be used to ensure that the extracted names are valid. 
   * @return a filter that accepts classes with a name
   */
  public static ClassVisitorFilter classFilter() {
    return new ClassVisitorFilter() {
             @Override
             public boolean visit(Class<?> clazz) {
               // For a Class, nameOf throws IllegalStateException instead of returning null, so
               // this either accepts the class or propagates that exception.
               return (null != nameOf(clazz));
             }
           };
  }

  public static ClassMethodVisitorFilter classMethodFilter() {
    return new ClassMethodVisitorFilter() {
             @Override
             public boolean visit(Method m) {
               return (null != nameOf(m));
             }
           };
  }

  /**
   * Keeps ASCII letters and collapses each run of anything else into one delimiter, e.g. "a1b  c"
   * becomes "a_b_c". A null delimiter defaults to "_".
   */
  public static String alphanumOnly(String str, String delim) {
    if (null == str) {
      return str;
    }

    if (null == delim) {
      delim = "_";
    }

    StringBuilder sb = new StringBuilder(str.length());
    boolean lastWasSpecial = false;

    // Bytes come from the platform default charset, so a multi-byte character turns into a single
    // delimiter.
    for (byte ch : str.getBytes()) {
      if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))) {   // only ASCII letters are kept
        sb.append((char) ch);
        lastWasSpecial = false;
      } else {       // everything else funneled to delim
        if (!lastWasSpecial) {
          lastWasSpecial = true;
          sb.append(delim);
        }
      }
    }

    String val = sb.toString();

    return val;
  }

}
