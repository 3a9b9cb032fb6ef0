/*
 * Routes calls made on a dynamic proxy of an API interface through a pipeline of service
 * providers, kept in a multi-value map keyed by SPI class. Calls declared by Object, several
 * lifecycle interfaces, Closeable or ServiceMesh are reflected onto the handler itself. Its
 * lifecycle methods fan out to every pipeline member that implements the matching interface. Any
 * other call builds a chain of interceptor contexts that share one argument reference and one
 * result event. The last context runs decorators, validators, the connector and listeners in that
 * order. A fatal failure recorded in the event skips the later guarded stages and is rethrown when
 * the result is read.
 */
package com.priraro.core;

import com.priraro.common.MVMap;
import com.priraro.common.NanoUtils;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PostStarted;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Shutdown;
import com.priraro.core.api.Startup;
import com.priraro.core.spi.ServiceProvider;
import com.priraro.core.spi.UnavailableException;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.spi.InterceptorInvocationContext;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ProviderEvent;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
import com.priraro.spi.ServiceValidator;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dynamic proxy for API classes.
 *
 */
class AggregateInvocationHandler implements InvocationHandler,
        PostConstruct,
        Startup,
        PostStarted,
        PreDestroy,
        Shutdown,
        Closeable,
        ServiceMesh {

    /**
     * Holder class: the JVM initializes a nested class only on first use, so the log message
     * bundle is fetched only when LOG is first read.
     */
    private static class LAZY {
        private static final NanoLogMessages LOG = PlatformLogMessages.get(NanoLogMessages.class);
    }

    private final Class<?> apiClass;
    /**
     * Stored as passed in, without a copy, so the creator and this handler share it. postConstruct
     * removes unavailable providers from it.
     */
    private final MVMap<Class<? extends ServiceProvider>, Object> servicePipeline;
    /**
     * May be null, in which case invocation contexts report a null current context.
     */
    private final ContextService ctxService;

    <T> AggregateInvocationHandler(ContextService ctxService, Class<T> apiClass, MVMap<Class<? extends ServiceProvider>, Object> servicePipeline) {
        this.apiClass = apiClass;
        this.servicePipeline = servicePipeline;
        this.ctxService = ctxService;
    }

    @Override
    public int hashCode() {
        // Hashes on the API class alone, so handlers for the same API hash alike. Equality is not
        // overridden here and stays identity-based.
        return apiClass.hashCode();
    }

    @Override
    public String toString() {
        // Produces text shaped like "aggregate-<API class name>-<identity hash>-{pipeline:<map>}",
        // which tells two handlers for the same API apart.
        StringBuilder sb = new StringBuilder();
        sb.append("aggregate-");
        sb.append(apiClass.getName());
        sb.append("-");
        sb.append(System.identityHashCode(this));
        sb.append("-{pipeline:");
        sb.append(servicePipeline);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public MVMap<Class<? extends ServiceProvider>/*SPI*/, Object/*Instance*/> getServicePipeline() {
        // Hands out readOnlyClone of the pipeline rather than the field itself.
        return servicePipeline.readOnlyClone();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getWrappedDelegate(final InvocationContext<T> ctx) {
        final List<?> connectors = servicePipeline.get(ServiceConnector.class);
        // The pipeline must hold exactly one connector. The assert checks this only when
        // assertions are enabled, and an empty list fails at get(0) instead.
        assert 1 == connectors.size();
        return ((ServiceConnector<T>) ServiceConnector.class.cast(connectors.get(0))).getTarget(ctx);
    }

    @Override
    public void preDestroy() {
        // Visits providers in pipeline order. An exception from any preDestroy propagates and
        // skips the providers after it.
        for(Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
            for(Object o : entry.getValue()) {
                if(o instanceof PreDestroy) {
                    ((PreDestroy) o).preDestroy();
                }
            }
        }
    }

    @Override
    public void postConstruct() {
        for(Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
            for(Object o : entry.getValue()) {
                if(o instanceof PostConstruct) {
                    try {
                        ((PostConstruct) o).postConstruct();
                    }
                    catch(UnavailableException ex) {
                        // An unavailable provider is logged and dropped from the pipeline, so no
                        // later call reaches it. Other exceptions propagate out of postConstruct.
                        AbstractServices.LAZY.LOG.unableToActivate(o, ex.getMessage());
                        boolean removed = servicePipeline.removeEntry(entry.getKey(), o);
                        assert removed;
                    }
                }
            }
        }
    }

    @Override
    public void postStarted() {
        // Same fan-out as preDestroy, for providers that want notice once startup has finished.
        for(Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
            for(Object o : entry.getValue()) {
                if(o instanceof PostStarted) {
                    ((PostStarted) o).postStarted();
                }
            }
        }
    }

    @Override
    public void preShutdown(Type type) {
        // Passes the shutdown type through unchanged to each provider that implements Shutdown.
        for(Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
            for(Object o : entry.getValue()) {
                if(o instanceof Shutdown) {
                    ((Shutdown) o).preShutdown(type);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        // The first IOException stops the loop and propagates, so later providers are not closed.
        for(Map.Entry<Class<? extends ServiceProvider>, List<Object>> entry : servicePipeline.entrySet()) {
            for(Object o : entry.getValue()) {
                if(o instanceof Closeable) {
                    ((Closeable) o).close();
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String name = method.getName();

        final Class<?> declaringClass = method.getDeclaringClass();
        // Methods declared by these types are not pipeline calls. They run on this handler, so
        // toString, hashCode and lifecycle calls on the proxy reach the methods above.
        if(Object.class == declaringClass ||
                PostConstruct.class == declaringClass ||
                PreDestroy.class == declaringClass ||
                Startup.class == declaringClass ||
                Shutdown.class == declaringClass ||
                Closeable.class == declaringClass ||
                ServiceMesh.class == declaringClass
                ) {
            // Looks up the public method with the same name and parameter types on the handler's
            // own class and invokes it on this instance.
            final Method delegateMethod = getClass().getMethod(name, method.getParameterTypes());
            try {
                return delegateMethod.invoke(this, args);
            }
            catch(InvocationTargetException e) {
                // Unwraps the reflective wrapper so the proxy's caller sees the handler's own
                // exception.
                throw e.getCause();
            }
        }

        // One fresh event per call collects the result, the non-fatal issues and at most one fatal
        // failure.
        final BasicProviderEvent evt = new BasicProviderEvent();

        // Every context in the chain reads and writes this single reference, so parameters
        // replaced by one interceptor are seen by the later ones and by the terminal stages.
        final SimpleReferenceWriteable<Object[]> revisedArgs = new SimpleReferenceWriteable<Object[]>(args);

        final List<Object> interceptors = servicePipeline.get(ServiceInterceptor.class);
        final Iterator<?> iter = interceptors.iterator();

        // The first interceptor is taken before the context is built, so the context stands for
        // the step after it. With interceptors A and B, A.intercept(c1) runs, c1.proceed runs
        // B.intercept(c2), and c2.proceed runs the terminal stages.
        final ServiceInterceptor<?> interceptor = iter.hasNext() ? ServiceInterceptor.class.cast(iter.next()) : null;
        // Filled only after the context exists, because resolving the target through the connector
        // needs a context.
        final SimpleReferenceWriteable instanceRef = new SimpleReferenceWriteable();
        final InterceptorInvocationContext ictx = interceptorContextOf(iter,
                instanceRef,
                method,
                revisedArgs,
                evt);

        instanceRef.set(getTargetInstance(ictx));

        final Object result;
        // With an interceptor, its return value is the call's result. Without one, the terminal
        // stages run directly and getResult returns the connector's value or rethrows the recorded
        // fatal failure.
        if(null != interceptor) {
            result = interceptor.intercept(ictx);
        }
        else {
            ictx.proceed();
            result = evt.getResult();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Object getTargetInstance(InvocationContext<?> ctx) {
        // The connector's target is resolved a second time if it is itself a connector. Only one
        // extra level is unwrapped.
        Object delegate = getWrappedDelegate(ctx);
        if(delegate instanceof ServiceConnector) {
            delegate = ((ServiceConnector)delegate).getTarget(ctx);
        }
        return delegate;
    }

    /**
     * Builds the chain one link at a time. The iterator is shared by every context, so each
     * proceed consumes the next interceptor, and the final context runs the terminal stages.
     */
    private BasicInterceptorInvocationContext interceptorContextOf(final Iterator<?> iter, final Reference<?> instanceRef, final Method method, final SimpleReferenceWriteable<Object[]> revisedArgs, final BasicProviderEvent evt) {
        final BasicInterceptorInvocationContext ictx;
        if(iter.hasNext()) {
            ictx = new AggregateInvocationHandler.BasicInterceptorInvocationContext(instanceRef, method, revisedArgs, evt) {
                @SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
                @Override
                public void proceed() throws Throwable {
                    // The next link is created only when proceed is called, so an interceptor that
                    // never proceeds stops the chain there.
                    final ServiceInterceptor<?> interceptor = ServiceInterceptor.class.cast(iter.next());
                    final InterceptorInvocationContext ictx = interceptorContextOf(iter,
                            instanceRef,
                            method,
                            revisedArgs,
                            evt);
                    try {
                        Object newResult = interceptor.intercept(ictx);
                        // the interceptor need not call proceed(), so copy its result as control returns
                        if(!evt.resultSet || newResult != evt.result) {
                            evt.setResult(newResult);
                        }
                    }
                    catch(Throwable t) {
                        // An interceptor's failure is recorded as fatal rather than thrown out of
                        // proceed, so the outer interceptor keeps running.
                        evt.putFatal(interceptor, t);
                    }
                }
            };
        }
        else {
            ictx = new AggregateInvocationHandler.BasicInterceptorInvocationContext(instanceRef, method, revisedArgs, evt) {
                @Override
                public void proceed() {
                    // Snapshots the parameters as they stand at proceed time. The terminal stages
                    // get a plain context that has no setter for them.
                    final BasicInvocationContext ctx = new BasicInvocationContext(instanceRef, method, revisedArgs.get());
                    // Order matters: decorators adjust the call before validators check it, and
                    // the connector performs it last. Listeners run even after a failure because
                    // their method has no success guard.
                    callDecorators(ctx, evt);
                    callValidators(ctx, evt);
                    callConnectors(ctx, evt);
                    callListeners(ctx, evt);
                }
            };
        }
        return ictx;
    }

    @SuppressWarnings("unchecked")
    protected void callDecorators(final InvocationContext<?> ctx,
                                  final BasicProviderEvent evt) {
        // Decorator failures are only issues, so every remaining decorator and the later stages
        // still run.
        if(evt.wasSuccessful()) { // skipped once an earlier stage has failed
            final List<Object> decorators = servicePipeline.get(ServiceDecorator.class);
            for(Object o : decorators) {
                final ServiceDecorator decorator = ServiceDecorator.class.cast(o);
                try {
                    decorator.decorate(ctx);
                }
                catch(Exception e) {
                    // non-fatal: keep going, but keep track of issues
                    evt.putIssue(decorator, e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void callValidators(final InvocationContext<?> ctx,
                                  final BasicProviderEvent evt) {
        if(evt.wasSuccessful()) {
            final List<Object> validators = servicePipeline.get(ServiceValidator.class);
            for(Object o : validators) {
                final ServiceValidator validator = ServiceValidator.class.cast(o);
                try {
                    validator.validate(ctx);
                }
                catch(Throwable e) { // any failure, including Error, stops the validation chain
                    // A validator failure is fatal: the remaining validators are skipped, and the
                    // wasSuccessful guard then skips the connector as well.
                    evt.putFatal(validator, e);
                    break;
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
    protected void callConnectors(InvocationContext ctx,
                                  final BasicProviderEvent evt) {
        if(evt.wasSuccessful()) {
            // Only the first connector in the pipeline is used.
            final ServiceConnector<?> connector = (ServiceConnector<?>) servicePipeline.getFirstValue(ServiceConnector.class);
            Method method = null;
            try {
                final Object target = connector.getTarget(ctx);
                // A null target becomes a fatal failure through the catch block below instead of a
                // reflective error.
                if(null == target) {
                    throw new PlatformRuntimeException("connector must return a non-null target: " + connector);
                }
                final Object[] parameters = ctx.getParameters();
                method = ctx.getMethod();
                // Invokes the proxied method reflectively on the connector's target with the
                // current parameters, and stores the return value, null included, as the result.
                final Object result = method.invoke(target, parameters);
                evt.setResult(result);
            }
            catch(Exception e) {
                // This reflective mismatch is only logged. The event then holds neither a fatal
                // failure nor a result, so a later getResult reports that no result was set.
                if(IllegalArgumentException.class.isInstance(e) &&
                        NanoUtils.eq(e.getMessage(), "object is not an instance of declaring class")) {
                    LAZY.LOG.swallowing(IllegalArgumentException.class.cast(e));
                }
                else {
                    Throwable t = e; // unwrap InvocationTargetException to report the target's own exception
                    if(InvocationTargetException.class.isInstance(e)) {
                        t = e.getCause();
                        assert null != e;
                    }
                    evt.putFatal(connector, t);
                }
            }
        }
    }

    // NB: listeners receive all notifications and should filter
    //     if they only want certain invocation callbacks.
    protected void callListeners(final InvocationContext<?> ctx,
                                 final BasicProviderEvent evt) {
        // Listeners are notified for every call, successful or not. A failing listener is recorded
        // as an issue and the rest still run.
        final List<Object> listeners = servicePipeline.get(ServiceListener.class);
        for(Object o : listeners) {
            final ServiceListener listener = ServiceListener.class.cast(o);
            try {
                listener.onResultEvent(ctx, evt);
            }
            catch(Exception e) {
                evt.putIssue(listener, e);
            }
        }
    }

    /**
     * Plain context over a fixed argument array. The target instance is read through a reference,
     * so its value is whatever the reference holds when asked.
     */
    private class BasicInvocationContext implements InvocationContext<Object> {
        protected final Reference<?> instanceRef;
        protected final Method method;
        protected Object[] args;

        public BasicInvocationContext(final Reference<?> instanceRef, final Method method, Object[] args) {
            this.instanceRef = instanceRef;
            this.method = method;
            this.args = args;
        }

        @Override
        public Context getContext() {
            return (null == ctxService) ? null : ctxService.getCurrentContext();
        }

        @Override
        public Class<Object> getTarget() {
            // Unchecked cast: the target is reported as the API class the handler was created for.
            return (Class<Object>) apiClass;
        }

        @Override
        public Object getTargetInstance() {
            // Reads the reference at call time, so it sees the instance that invoke stored after
            // building the context.
            return instanceRef.get();
        }

        @Override
        public Method getMethod() {
            return method;
        }

        @Override
        public Object[] getParameters() {
            return args;
        }
    }

    /**
     * Adds parameter replacement and access to the shared result event for interceptors.
     */
    private abstract class BasicInterceptorInvocationContext extends BasicInvocationContext implements InterceptorInvocationContext<Object> {
        private final BasicProviderEvent evt;
        private final SimpleReferenceWriteable<Object[]> args;

        public BasicInterceptorInvocationContext(final Reference<?> instanceRef, final Method method, final SimpleReferenceWriteable<Object[]> args, final BasicProviderEvent evt) {
            // The inherited argument field is left null because getParameters is overridden to
            // read the shared reference.
            super(instanceRef, method,null/*args*/);
            this.evt = evt;
            this.args = args; // parameters are read from this shared reference so they can be replaced along the pipeline
        }

        @Override
        public Object[] getParameters() {
            return args.get();
        }

        @Override
        public void setParameters(Object[] params) {
            args.set(params);
        }

        @Override
        public ProviderEvent getResultEvent() {
            return evt;
        }
    }

    /**
     * Per-call outcome. resultSet tells a null result apart from no result at all. issues keeps
     * the failures in insertion order, keyed by provider, and fatal holds the latest fatal
     * failure.
     */
    private class BasicProviderEvent implements ProviderEvent {
        private Object result;
        private boolean resultSet;
        private LinkedHashMap<ServiceProvider, Throwable> issues;
        private Throwable fatal;

        public BasicProviderEvent() {
        }

        @Override
        public boolean wasSuccessful() {
            return null == fatal;
        }

        @SuppressWarnings("RedundantThrows")
        @Override
        public Object getResult() throws Throwable {
            // A fatal failure takes precedence over any stored result, and reading before any
            // result was set is itself an error.
            if(!wasSuccessful()) {
                throw fatal;
            }
            else if(!resultSet) {
                throw new PlatformRuntimeException("result not yet set");
            }
            return result;
        }

        @Override
        public Map<ServiceProvider, Throwable> getExceptions() {
            // Returns an empty map when nothing failed, otherwise an unmodifiable view of the
            // recorded issues.
            return (null == issues) ? Collections.emptyMap() : Collections.unmodifiableMap(issues);
        }

        private void setResult(final Object value) {
            this.result = value;
            resultSet = true;
        }

        private void putFatal(final ServiceProvider spi, final Throwable t) {
            // A second fatal failure is logged together with the first, then replaces it, so
            // getResult throws the latest one.
            if(null != fatal) {
                LAZY.LOG.multipleFatalExceptions(fatal, t);
            }
            fatal = t;

            if(null == issues) {
                issues = new LinkedHashMap<ServiceProvider, Throwable>();
            }
            // The fatal failure is also listed among the issues. A second entry for the same
            // provider overwrites the first one.
            issues.put(spi, t);
        }

        private void putIssue(final ServiceProvider spi, final Throwable t) {
            // Non-fatal failures are logged and listed but never change wasSuccessful.
            LAZY.LOG.nonFatalServicePipelineException(spi, t);
            if(null == issues) {
                issues = new LinkedHashMap<ServiceProvider, Throwable>();
            }
            issues.put(spi, t);
        }
    }
}
