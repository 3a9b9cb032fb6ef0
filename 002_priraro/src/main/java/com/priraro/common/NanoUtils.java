package com.priraro.common;

import com.priraro.common.api.ReadOnlyTarget;

/**
 * A collection of functions aimed at supporting the Platform codebase.
 *
 * <p>Those functions in here should be imported statically, i.e.
 *
 * <pre class="code-java">
 * import static com.priraro.common.NanoUtils.*;
 * ...
 * String s = normalizePath(getPath());
 * </pre>
 */
public class NanoUtils extends PicoUtils
{
    /**
     * Convert a path into our canonical format.
     *
     * @param path  The path.
     * @return  The converted path.
     */
    public static String normalizePath(String path)
    {
        return normalizePath(path, false);
    }

    /**
     * Convert a path into our canonical format.
     *
     * @param path                  The path.
     * @param appendTrailingSlash   True if the path should end in a '/' character.
     * @return  The converted path.
     */
    public static String normalizePath(String path, boolean appendTrailingSlash)
    {
        // Only swaps backslashes and trims; duplicate slashes and dot segments stay. A null path
        // throws NullPointerException. E.g. " a\b " gives "a/b".
        String result = path.replace('\\', '/').trim();
        if (appendTrailingSlash)
        {
            // An empty path becomes "/".
            if (! result.endsWith("/"))
            {
                result = result + "/";
            }
        }
        return result;
    }

    /**
     * Create a UNIX-style path, avoiding double-slashes between the pieces.
     *
     * @param paths One or more paths to combine. The first pieces are the father-most folders.
     *              Each successive piece their children.
     * @return  The combined path.
     */
    public static String combinePaths(String... paths)
    {
        // Empty pieces are skipped, and a '/' is inserted only between non-empty pieces that lack
        // one. E.g. ("a/", "/b", "c") gives "a/b/c".
        StringBuilder builder = new StringBuilder();
        for (String path : paths)
        {
            path = normalizePath(path);
            boolean addWhole = true;
            if (0 < path.length())
            {
                if (0 < builder.length())
                {
                    if ('/' == builder.charAt(builder.length() - 1))
                    {
                        if ('/' == path.charAt(0))
                        {
                            addWhole = false;
                        }
                    }
                    else if ('/' != path.charAt(0))
                    {
                        builder.append('/');
                    }
                }
                if (addWhole)
                {
                    builder.append(path);
                }
                else
                {
                    // Drops one leading slash only, so "a/" followed by "//b" gives "a//b".
                    builder.append(path.substring(1));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Throw an exception if the given object is marked as {@link ReadOnlyTarget}
     *
     * @param o The potentially read-only object.
     */
    public static void assertNotReadOnly(Object o)
    {
        // Null and objects that are not ReadOnlyTarget always pass.
        if (o instanceof ReadOnlyTarget)
        {
            if (((ReadOnlyTarget)o).isReadOnly())
            {
                throw new IllegalStateException(o + " is in a read-only state");
            }
        }
    }
}
