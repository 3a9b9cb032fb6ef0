/*
 * Finds service implementations listed in classpath resources. A resource name is formed by
 * appending the contract name to a qualifier path, and every resource with that name is read line
 * by line. Each meaningful line is returned either as a string or as a loaded Class, in first-seen
 * order with duplicates removed. isOrderingHandled returns false, so Environment sorts the result
 * itself, and lines naming classes that cannot be loaded are logged and left out.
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
 * Utility class to retrieve classes that have services listed using jar resources. Services entries are specified in jar
 * resources as a line separated list. This class ignores the lines that begin with '#', and the trailing and leading
 * whitespaces. Each remaining line is expected to hold one fully qualified class name.
 * <p>
 * For example
 * <p>
 * The below entry is expected in the resource META-INF/services/[FQDN of the service contract]
 * <p>
 *
 * <pre>
 * MyServiceImpl
 * </pre>
 *
 * <p>
 * For simplicity and clarity qualifiers are required to end with a slash.
 *
 */
public class DefaultServiceFinder implements ServiceFinder {
    /**
     * Passed to Class.forName so listed classes are loaded without running their static
     * initializers.
     */
    private static final boolean INITIALIZE_CLASSES = false;

    public boolean isOrderingHandled() {
        return false;
    }

    public String getDefaultQualifier() {
        return "META-INF/services/";
    }

    public Set<Class<?>> resolve(String qualifier, String serviceContractName) {
        // A null qualifier falls back to the default path, and the contract name is appended
        // directly, so a qualifier must end with a slash; for example, "META-INF/services/" plus
        // "com.x.Api" gives "META-INF/services/com.x.Api".
        if (null == qualifier) {
            qualifier = getDefaultQualifier();
        }

        return serviceClassLoader(qualifier, serviceContractName);
    }

    public Collection<String> resolveResources(String path, String type) {
        Collection<String> result = new LinkedHashSet<String>();

        if (null == path) {
            path = getDefaultQualifier();
        }

        String name = path + type;

        try {
            // The thread context class loader is preferred, with this class's loader used when the
            // thread has none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            loader = (null == loader) ? this.getClass().getClassLoader() : loader;

            // getResources returns every matching resource the loader can see, so entries from
            // several jars are merged into one set.
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                collect(result, (URL)urls.nextElement(), false);
            }

            return result;
        } catch (Exception e) {
            throw new PlatformRuntimeException(e);
        }

    }

    /**
     * Same lookup as resolveResources, except each listed name is loaded as a class instead of
     * kept as text.
     */
    public Set<Class<?>> serviceClassLoader(String path, String type) {
        Set<Class<?>> result = new LinkedHashSet<Class<?>>();

        String name = path + type;

        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            loader = (null == loader) ? this.getClass().getClassLoader() : loader;
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                collect(result, (URL) urls.nextElement(), true);
            }
            return result;
        } catch (Exception e) {
            throw new PlatformRuntimeException(e);
        }
    }

    protected void collect(Collection result, URL url, boolean wantClasses) throws IOException {
        InputStream is = url.openStream();
        try {
            collect(result, is, wantClasses);
        } finally {
            is.close();
        }
    }

    protected void collect(Collection result, InputStream is, boolean wantClasses) throws IOException {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(isr);
        String line;
        while (null != (line = reader.readLine())) {
            line = line.trim();
            // Whitespace is trimmed first, so blank lines and lines whose first non-blank
            // character is '#' are skipped.
            if ((!line.isEmpty()) && (!line.startsWith("#"))) {
                if (wantClasses) {
                    collect(result, line);
                }
                else {
                    result.add(line);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void collect(Collection<Class<?>> result, String line) {
        // stage is prefixed to the logged name and marks the last attempt: 1 for the context
        // loader, 2 when there was no context loader and this class's loader was used, 3 for the
        // retry with this class's loader.
        ClassLoader loader = null;
        String stage = null;
        try {
            stage = "1";
            loader = Thread.currentThread().getContextClassLoader();
            if (null == loader) {
                loader = this.getClass().getClassLoader();
                stage = "2";
            }
            Class<?> clazz = Class.forName(line, INITIALIZE_CLASSES, loader);
            result.add(clazz);
        } catch (ClassNotFoundException e) {
            // On ClassNotFoundException the name is retried once with this class's loader. If the
            // retry also fails, the logged cause is the retry's ClassNotFoundException, or the
            // first exception when the retry hits NoClassDefFoundError; for example, a name
            // missing from both loaders is logged as "3:com.x.Impl".
            Exception cause = e;
            if (null != loader) {
                stage = "3";
                loader = this.getClass().getClassLoader();
                try {
                    Class<?> clazz = Class.forName(line, INITIALIZE_CLASSES, loader);
                    result.add(clazz);
                    return;
                } catch (ClassNotFoundException e2) {
                    cause = e2;
                } catch (NoClassDefFoundError e2) {
                    cause = e;
                }
            }
            Environment.LAZY.LOG.providerCouldNotBeLoaded(stage + ":" + line, cause);
        } catch (NoClassDefFoundError e) {
            // A NoClassDefFoundError on the first attempt is logged without a stage prefix and is
            // not retried.
            Environment.LAZY.LOG.providerCouldNotBeLoaded(line, e);
        }
    }
}
