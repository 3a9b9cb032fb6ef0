package com.priraro.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A collection of functions aimed at supporting the Platform codebase.
 */
public class PicoUtils
{
    /**
     * Determine if two objects can be considered the same in the most anodyne way possible.
     *
     * <p>Identical references are equal; a null and a non-null reference are not. Otherwise the hash codes
     * must match, and then two {@link Collection}s are compared by size and {@link Object#equals(Object)};
     * other objects by {@link Object#equals(Object)}.
     *
     * @param first             A potentially-null reference to another object.
     * @param second            A potentially-null reference to another object.
     * @return  True if both objects are considered equal
     */
    public static <T> boolean eq(T first, T second)
    {
        if (first == second)
        {
            return true;
        }
        if (null == first || null == second)
        {
            return false;
        }
        // Unequal hash codes end the test, so objects whose equals and hashCode disagree are
        // reported unequal.
        if (first.hashCode() != second.hashCode())
        {
            return false;
        }

        // The size test comes before equals because it is cheap and rules out most mismatches.
        if (Collection.class.isInstance(first) && Collection.class.isInstance(second))
        {
            return _eqCollection(Collection.class.cast(first), Collection.class.cast(second));
        }
        return first.equals(second);
    }

    /**
     * Determine if two {@link Collection} instances are considered "the same".
     *
     * <p>Two instances are considered "the same" when they are the same reference
     * or if they are non-null, of the same size and equal by {@link Object#equals(Object)}.
     *
     * @param first The first object to test.
     * @param second    The second object to test.
     * @return  True if both collections are equal
     */
    public static boolean eqCollection(Collection<?> first, Collection<?> second)
    {
        // Unlike eq, no hashCode test is made here.
        if (first == second)
        {
            return true;
        }
        if (null == first || null == second)
        {
            return false;
        }
        if (first.size() != second.size())
        {
            return false;
        }
        return first.equals(second);
    }

    private static boolean _eqCollection(Collection<?> first, Collection<?> second)
    {
        // called by eq(Object, Object) once the reference and null tests are done
        if (first.size() != second.size())
        {
            return false;
        }
        return first.equals(second);
    }

    /**
     * Split a string
     *
     * @param str       The String instance to split
     * @param delim     The delimiter. This is a regular String and not a REGEX string.
     * @return  An array of segments
     * @see String#split(String)
     */
    public static String[] simpleSplit(String str, String delim)
    {
        // Keeps empty segments, including leading and trailing ones, unlike String.split. E.g.
        // ("a,,b,", ",") gives ["a", "", "b", ""], and (",a", ",") gives ["", "a"].
        ArrayList<String> result = new ArrayList<>();

        int len = delim.length();
        int pos = str.indexOf(delim, 0);
        if (pos < 0)
        {
            result.add(str);
        }
        else
        {
            int lastPos;
            result.add(str.substring(0, pos));
            lastPos = 0;
            do
            {
                lastPos = pos;
                pos = str.indexOf(delim, lastPos + len);
                if (pos > 0)
                {
                    result.add(str.substring(lastPos + len, pos));
                }
            }
            while (pos >= 0);

            result.add(str.substring(lastPos + len));
        }
        return result.toArray(new String[0]);
    }

    public static boolean isStringNotEmpty(String str)
    {
        // Whitespace-only strings count as empty; null gives false.
        return null != str && str.trim().length() > 0;
    }
}
