/*
 * Accumulates total milliseconds and call counts per string tag in one static concurrent map
 * shared by all threads. recordElapsed adds a sample only when the ENABLED flag is set and the
 * sample is at least THRESHOLD ms long. getDump turns the totals into text lines, optionally
 * ordered by descending total. reset swaps in an empty map.
 */
package com.priraro.common;

import com.priraro.sysprop.SysProp;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TimeCheck {
    /**
     * Read once at class load from the "timeCheck" system setting, default false; it is public and
     * mutable, so recording can be switched at runtime.
     */
    public static Boolean ENABLED = SysProp.isSet("timeCheck", false);
    /**
     * Samples shorter than this are dropped entirely and do not count as calls, so a 2 ms sample
     * leaves the map untouched.
     */
    private static final long THRESHOLD = 3l;
    private static ConcurrentHashMap<String, Tuple> timeSpent;

    static {
        // Makes sure the map exists before the first recordElapsed or getDump call.
        reset();
    }

    public static void reset() {
        timeSpent = new ConcurrentHashMap<String, Tuple>();
    }

    public static Tuple recordElapsed(String tag, long millis) {
        Tuple ret = null;
        // Returns null when disabled or below the threshold.
        if (ENABLED && millis >= THRESHOLD) {
            Tuple maybeNew = new Tuple( millis );
            // putIfAbsent makes the first insert atomic; if the tag already exists, the fresh
            // Tuple is discarded and the existing one is updated. For example, samples of 5 and 7
            // ms for "db" give elapsed 12 and calls 2.
            Tuple prevTm = timeSpent.putIfAbsent(tag, maybeNew);
            if (null != prevTm) {
                prevTm.calls.incrementAndGet();
                prevTm.elapsed.addAndGet( millis );
                maybeNew = prevTm;
            }
            ret = maybeNew;
        }
        return ret;
    }


    public static Tuple recordElapsed( Object prefix, Object suffix, long millis ) {
        Tuple ret = null;
        if (ENABLED && millis >= THRESHOLD) {
            // A prefix "Db." and suffix "read" form the tag "Db.read"; a null prefix becomes
            // "null".
            ret = recordElapsed( String.valueOf( prefix ) + suffix, millis );
        }
        return ret;
    }

    public static class Tuple {
        public final AtomicLong  elapsed;
        /**
         * Starts at 1 because each Tuple is created for its first sample.
         */
        public final AtomicInteger calls = new AtomicInteger(1);

        public Tuple( long elapsed ) {
            this.elapsed = new AtomicLong( elapsed );
        }
    }

    public static List<String> getDump(String tagPrefix, boolean sorted)  {
        LinkedList<String> dump = new LinkedList<String>();
        Map<String, Tuple> map = timeSpent;
        if (sorted) {
            Comparator<String> comparator = new Comparator<String>() {
                @Override
                public int compare(String k1, String k2) {
                    long v1 = timeSpent.get(k1).elapsed.get();
                    long v2 = timeSpent.get(k2).elapsed.get();
                    // Orders by larger total first and breaks ties by key, so two tags with equal
                    // totals stay as separate TreeMap entries.
                    return v1<v2 ? 1 : v1>v2 ? -1 : k1.compareTo(k2);
                }
            };
            TreeMap<String, Tuple> sorted_map = new TreeMap<String, Tuple> (comparator);
            sorted_map.putAll(timeSpent);
            map = sorted_map;
        }
        for (String key : map.keySet()) {
            Tuple t = map.get(key);
            StringBuilder sb = new StringBuilder( 128 );
            // A tagPrefix of "T: " gives lines such as "T: db = 12 ms; calls = 2".
            sb.append( tagPrefix ).append( key ).append( " = " ).append( t.elapsed).append( " ms; calls = " ).append( t.calls );
            dump.add( sb.toString() );
        }
        return dump;
    }
}
