/*
 * Records diagnostics for nested injections, switched on by three flags read from system
 * properties at class load. push and pop must pair on the same thread. push adds the object to a
 * per-thread stack and may print it. It also keeps, per component, a copy of that stack and the
 * thread's call stack. pop logs phase timings, removes the top entry and, under the diagnostic
 * flag, keeps the total time. Per-component maps are keyed by the registration reference when
 * given, else by the object. The getters return these as text or values.
 */
package com.priraro.core.inject;

import com.priraro.common.api.Reference;
import com.priraro.sysprop.SysProp;

import java.io.PrintStream;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

// helper class
public class TraceLog {
    // static
    public static boolean LOG_ENABLED = SysProp.isSet("injection.log", false);
    /**
     * Public and non-final, so code can switch them after load.
     */
    public static boolean TRACE_ENABLED = SysProp.isSet("injection.trace", false);
    public static boolean DIAG_ENABLED = SysProp.isSet("injection.diag", false);
    /**
     * Holds a raw Stack for each thread. It is null while nothing is being injected there, because
     * pop and dumpLog drop it.
     */
    private final static ThreadLocal<Stack> ipStack = new ThreadLocal<Stack>();
    /**
     * First JVM stack trace seen for each component key, kept only in diagnostic mode.
     */
    private final static ConcurrentHashMap<Object, StackTraceElement[]> callStackByComponent = new ConcurrentHashMap<Object, StackTraceElement[]>();
    /**
     * Summed phase times per key, first value kept.
     */
    private final static ConcurrentHashMap<Object, Long> startTimeByComponent = new ConcurrentHashMap<Object, Long>();
    /**
     * Snapshot of the injection stack taken at the first push for each key.
     */
    private final static ConcurrentHashMap<Object, Stack> objectInitStackByComponent = new ConcurrentHashMap<Object, Stack>();
    
    /**
     * Clears the current thread's stack and the call-stack map; the time and creation-stack maps
     * are left as they are.
     */
    public static void reset() {
        Stack s = TraceLog.ipStack.get();
        if(null != s) {
            s.clear();
        }
        callStackByComponent.clear();
    }
    
    @SuppressWarnings({"unchecked"})
    public static void push(Reference<?> regRef, Object o) {
        if(LOG_ENABLED || TRACE_ENABLED) {
            // Checked only when the JVM runs with assertions enabled.
            assert(null != o);
            Stack s;
            if(null == (s = TraceLog.ipStack.get())) {
                TraceLog.ipStack.set(s = new Stack());
            }
            s.add(o);
            if(TRACE_ENABLED) {
                // Depth is size minus one, so the outermost object prints with no dashes.
                dump(System.err, s.size() - 1, o, true);
            }
            Object key = null == regRef ? o : regRef;
            // Copied so that later pushes and pops on the live stack do not alter the recorded
            // snapshot; putIfAbsent keeps the first one.
            Stack copy = new Stack();
            copy.addAll(s);
            objectInitStackByComponent.putIfAbsent(key, copy);
        }
        if(DIAG_ENABLED) {
            Object key = null == regRef ? o : regRef;
            // The containsKey check avoids the costly getStackTrace for known keys; putIfAbsent
            // still keeps the first entry if two threads race.
            if(!callStackByComponent.containsKey(key)) {
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                callStackByComponent.putIfAbsent(key, stack);
            }
        }
    }
    
    /**
     * One tab-indented line per frame, or null when nothing was recorded for this key.
     */
    public static String getDumpCallStack(Object o) {
        StackTraceElement[] stack = callStackByComponent.get(o);
        if(null == stack) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(StackTraceElement e : stack) {
            sb.append("\t").append(e).append("\n");
        }
        return sb.toString();
    }
    
    @SuppressWarnings({"unchecked"})
    public static String getDumpObjectCreationStack(Object o) {
        Stack stack = objectInitStackByComponent.get(o);
        if(null == stack) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(Object e : stack) {
            sb.append("\t").append(e).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Null when no total was stored for this key.
     */
    public static Long getStartTime(Object o) {
        Long tm = startTimeByComponent.get(o);
        return tm;
    }
    
    /**
     * Prefix is i dashes then '>', e.g. i=2 gives "-->". In trace style, prefix and object go to
     * the logger and writer is not used.
     */
    private static void dump(PrintStream writer, int i, Object o, boolean traceStyle) {
        StringBuilder sb = new StringBuilder();
        while(i-- > 0) {
            sb.append("-");
        }
        sb.append(">");
        if(traceStyle) {
            InjectionPoint.LAZY.LOG.trace(sb.toString(), o);
        }
        else {
            sb.append(o);
            writer.println(sb.toString());
        }
    }
    
    /**
     * Prints each entry with depth taken from its index; clearIt drops the thread's stack.
     */
    public static void dumpLog(boolean clearIt) {
        if(LOG_ENABLED) {
            Stack s = TraceLog.ipStack.get();
            if(null != s) {
                System.err.println("trace log:");
                for(int i = 0; i < s.size(); i++) {
                    TraceLog.dump(System.err, i, s.get(i), false);
                }
                if(clearIt) {
                    TraceLog.ipStack.set(null);
                }
            }
        }
    }
    
    /**
     * ctor = ctorTime + endServiceCreator - startAll, introspect = endCandidateIps -
     * endServiceCreator, inject = endInject - endCandidateIps. E.g. 100, 5, 120, 150, 190 gives
     * 25, 30, 40. A later end value needs the earlier ones non-null, or unboxing throws. The stats
     * are logged whatever the flags.
     */
    public static void pop(Reference<?> regRef, Object o, long startAll, long ctorTime, Long endServiceCreator, Long endCandidateIps, Long endInject)
    {
        Long    ctorTotalTm = null == endServiceCreator ? null : (ctorTime + endServiceCreator.longValue() - startAll);
        Long introspectTotalTm = null == endCandidateIps ? null : (endCandidateIps.longValue() - endServiceCreator.longValue());
        Long    injectTotalTm = null == endInject ? null : (endInject.longValue() - endCandidateIps.longValue());
        InjectionPoint.LAZY.LOG.injectionStats(o, ctorTotalTm, introspectTotalTm, injectTotalTm);
        
        if(LOG_ENABLED || TRACE_ENABLED) {
            try {
                Stack s = TraceLog.ipStack.get();
                if(null != s) {
                    // Removes the most recent push. An empty stack resets the thread-local to
                    // null, and an already empty one is ignored.
                    s.pop();
                    if(s.isEmpty()) {
                        TraceLog.ipStack.set(null);
                    }
                }
            }
            catch(EmptyStackException e) {
                // ignore
            }
        }
        if(DIAG_ENABLED) {
            // A total is stored only when all three phases were measured, e.g. 25+30+40 = 95.
            if(null != ctorTotalTm && null != introspectTotalTm && null != injectTotalTm) {
                long tm = ctorTotalTm + introspectTotalTm + injectTotalTm;
                startTimeByComponent.putIfAbsent(null == regRef ? o : regRef, tm);
            }
        }
    }
}
