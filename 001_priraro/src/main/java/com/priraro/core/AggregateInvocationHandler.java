/*
 * Dynamic proxy handler for an aggregate service: each call on the proxy runs through the provider
 * pipeline held in an MVMap keyed by provider kind. Interceptors run first as a nested chain
 * sharing one iterator. The innermost context then runs decorators, validators, the connector that
 * invokes the real target, and listeners. One BasicProviderEvent per call collects the result, the
 * non-fatal issues and the fatal error, and a recorded fatal stops the later stages. This object
 * handles lifecycle calls as well as ServiceMesh and Object methods, and fans the lifecycle calls
 * out to the pipeline members.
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
import com.priraro.core.api.PreDestroy;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.spi.InterceptorInvocationContext;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ProviderEvent;
import com.priraro.spi.ServiceConnector;
import com.priraro.spi.ServiceDecorator;
import com.priraro.spi.ServiceInterceptor;
import com.priraro.spi.ServiceListener;
import com.priraro.spi.ServiceProvider;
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

class AggregateInvocationHandler implements
    InvocationHandler, PostConstruct, PreDestroy, Closeable, ServiceMesh {

  private static class LAZY {
    private static final NanoLogMessages LOG =
        PlatformLogMessages.get(NanoLogMessages.class);
  }

  private final Class<?> apiClass;
  private final MVMap<Class<? extends ServiceProvider>, Object> servicePipeline;
  private final ContextService ctxService;

  /**
   * Constructor.
   *
   * @param ctxService
   *     the context service used to get the current context; may be null.
   * @param apiClass
   *     The service interface class.
   * @param servicePipeline
   *     The aggregated Service Provider Chain
   */
  <T> AggregateInvocationHandler(
      ContextService ctxService,
      Class<T> apiClass,
      MVMap<Class<? extends com.priraro.spi.ServiceProvider>, Object> servicePipeline) {
    this.apiClass = apiClass;
    this.servicePipeline = servicePipeline;
    this.ctxService = ctxService;
  }

  /**
   * The hash depends only on the API class, so all handlers for the same interface hash alike.
   */
  @Override
  public int hashCode() {
    return apiClass.hashCode();
  }

  @Override
  public String toString() {
    // Example: aggregate-com.x.Api-12345-{pipeline:...}, where the identity hash tells handlers
    // for the same interface apart.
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
  public MVMap<Class<? extends com.priraro.spi.ServiceProvider>, Object> getServicePipeline() {
    // Hands out readOnlyClone of the pipeline rather than the live map that calls use.
    return servicePipeline.readOnlyClone();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getWrappedDelegate(InvocationContext<T> ctx) {
    // The target is resolved through the first connector; the check for exactly one connector runs
    // only when assertions are enabled.
    List<?> connectors = servicePipeline.get(ServiceConnector.class);
    // if ServiceConnector changes to allow for list at the tail end of the pipeline change the
    // following assertion assumption.
    assert 1 == connectors.size();
    return ((ServiceConnector<T>) ServiceConnector.class.cast(connectors.get(0)))
        .getTarget(ctx);
  }

  @Override
  public void preDestroy() {
    // Calls preDestroy on each member that implements it, in the map's entry order; an exception
    // stops the loop and later members are not called.
    for (Map.Entry<Class<? extends ServiceProvider>, List<Object>> e
        : servicePipeline.entrySet()) {

      for (Object o : e.getValue()) {
        if (PreDestroy.class.isInstance(o)) {
          ((PreDestroy) PreDestroy.class.cast(o)).preDestroy();
        }
      }
    }
  }

  @Override
  public void postConstruct() {
    // Same walk as preDestroy, for members implementing PostConstruct.
    for (Map.Entry<Class<? extends ServiceProvider>, List<Object>> e
        : servicePipeline.entrySet()) {

      for (Object o : e.getValue()) {
        if (PostConstruct.class.isInstance(o)) {
          ((PostConstruct) PostConstruct.class.cast(o)).postConstruct();
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Closes each Closeable member in entry order; the first IOException propagates and the
    // remaining members stay open.
    for (Map.Entry<Class<? extends ServiceProvider>, List<Object>> e
        : servicePipeline.entrySet()) {

      for (Object o : e.getValue()) {
        if (Closeable.class.isInstance(o)) {
          ((Closeable) Closeable.class.cast(o)).close();
        }
      }
    }
  }

  @Override
  public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
    //check if this method applies to this class
    final String name = m.getName();
    // Methods declared by Object, by the lifecycle interfaces or by ServiceMesh bypass the
    // pipeline: the handler's public method with the same name and parameters is invoked, so
    // toString on the proxy returns this handler's toString.
    final Class<?> dc = m.getDeclaringClass();
    if (Object.class == dc
        || PostConstruct.class == dc
        || PreDestroy.class == dc
        || Closeable.class == dc
        || ServiceMesh.class == dc) {
      //calls the matching method of this handler
      final Method me = getClass().getMethod(name, m.getParameterTypes());
      return me.invoke(this, args);
    }

    //Set up the initial parameters of the interceptors
    final BasicProviderEvent evt = new BasicProviderEvent();
    final SimpleReferenceWriteable<Object[]> revisedArgs = new SimpleReferenceWriteable<Object[]>(args);

    List<Object> interceptors = servicePipeline.get(ServiceInterceptor.class);
    Iterator<?> iter = interceptors.iterator();
    // The first interceptor is taken here, and the context built next wraps the rest of the same
    // iterator. Example with A and B: A gets a context whose proceed calls B, and B's context
    // proceed runs the terminal stages.
    ServiceInterceptor<?> interceptor = iter.hasNext() ?
        ServiceInterceptor.class.cast(iter.next()) :
        null;

    final SimpleReferenceWriteable instanceRef = new SimpleReferenceWriteable();

    InterceptorInvocationContext ictx = interceptorContextOf(iter, instanceRef, m, revisedArgs, evt);

    // The target is resolved only after the context exists, because resolving needs a context; the
    // context then reads it through instanceRef.
    instanceRef.set(getTargetInstance(ictx));

    final Object result;
    // With interceptors, the first one's return value is the result and its exceptions reach the
    // caller. Without, the terminal stages run directly, and getResult throws the recorded fatal
    // or a PlatformRuntimeException when no result was set.
    if (null != interceptor) {
      result = interceptor.intercept(ictx);
    } else {
      ictx.proceed();
      result = evt.getResult();
    }
    return result;
  }

  private Object getTargetInstance(InvocationContext<?> ctx) {
    Object delegate = getWrappedDelegate(ctx);
    // Unwraps one more level when the connector's target is itself a ServiceConnector.
    if (ServiceConnector.class.isInstance(delegate)) {
      delegate = ((ServiceConnector) ServiceConnector.class.cast(delegate)).getTarget(ctx);
    }
    return delegate;
  }

  private BasicInterceptorInvocationContext interceptorContextOf(
      final Iterator<?> iter,
      final Reference<?> instanceRef,
      final Method m,
      final SimpleReferenceWriteable<Object[]> revisedArgs,
      final BasicProviderEvent evt) {
    BasicInterceptorInvocationContext ictx;
    // Each proceed pulls the next interceptor from the shared iterator, so the chain advances in
    // call order; calling proceed twice on one context moves on to a later interceptor instead of
    // repeating one.
    if (iter.hasNext()) {
      ictx = new BasicInterceptorInvocationContext(instanceRef, m, revisedArgs, evt) {
        @Override
        public void proceed() throws Throwable {
          ServiceInterceptor<?> interceptor = ServiceInterceptor.class.cast(iter.next());

          InterceptorInvocationContext ictx =
              interceptorContextOf(iter, this.instanceRef, m, revisedArgs, evt);

          // A nested interceptor's failure is recorded as fatal and not rethrown, so the calling
          // interceptor's proceed returns normally and the failure shows only through
          // getResultEvent().wasSuccessful().
          try {
            Object newResult = interceptor.intercept(ictx);
            // Did the interceptor set the result of this invocation? (as opposed to just
            // returning it) If so, use it!
            if (!evt.resultSet || newResult != evt.result) {
              evt.setResult(newResult);
            }
          } catch (Throwable t) {
            // any exception in an interceptor is treated as fatal
            evt.putFatal(interceptor, t);
          }
        }
      };
    } else {
      // at the end of the interceptor chain
      ictx = new BasicInterceptorInvocationContext(instanceRef, m, revisedArgs, evt) {
        @Override
        public void proceed() {
          // Snapshots the arguments as they stand after every interceptor's setParameters.
          BasicInvocationContext ctx = new BasicInvocationContext(this.instanceRef, m,
              revisedArgs.get());
          // Decorators, validators and the connector each run only while no fatal is recorded;
          // listeners run regardless, so they also see failed calls.
          callDecorators(ctx, evt);
          callValidators(ctx, evt);
          callConnectors(ctx, evt);
          callListeners(ctx, evt);
        }
      };
    }
    return ictx;
  }

  protected void callDecorators(InvocationContext<?> ctx, BasicProviderEvent evt) {
    if (evt.wasSuccessful()) {
      List<Object> decorators = servicePipeline
          .get(ServiceDecorator.class);

      // Exceptions become non-fatal issues and the loop goes on; Errors are not caught.
      for (Object o : decorators) {
        ServiceDecorator decorator = ServiceDecorator.class.cast(o);
        try {
          decorator.decorate(ctx);
        } catch (Exception e) {
          // report the issue and continue the decoration
          evt.putIssue(decorator, e);
        }
      }
    }
  }

  protected void callValidators(InvocationContext<?> ctx, BasicProviderEvent evt) {
    if (evt.wasSuccessful()) {
      List<Object> validators = servicePipeline
          .get(ServiceValidator.class);

      // The first failing validator records a fatal and stops the loop, which also skips the
      // connector.
      for (Object o : validators) {
        ServiceValidator validator = ServiceValidator.class.cast(o);
        try {
          validator.validate(ctx);
        } catch (Throwable e) {
          // terminate if any one of the validators fail
          evt.putFatal(validator, e);
          return;
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected void callConnectors(InvocationContext ctx, BasicProviderEvent evt) {
    if (evt.wasSuccessful()) {
      // Only the first connector is used; a null target becomes a fatal PlatformRuntimeException
      // through the catch below.
      ServiceConnector<?> connector = (ServiceConnector<?>) servicePipeline
          .getFirstValue(ServiceConnector.class);

      Method method = null;
      try {
        Object target = connector.getTarget(ctx);
        if (null != target) {
          Object[] parameters = ctx.getParameters();
          method = ctx.getMethod();
          Object result = method.invoke(target, parameters);
          evt.setResult(result);
        } else {
          throw new PlatformRuntimeException("connector must return a non-null target: " + connector);
        }
      } catch (Exception e) {
        // A target that is not an instance of the method's declaring class is logged and
        // swallowed. That leaves no result and no fatal, so a caller without interceptors gets the
        // "result not yet set" exception.
        if (IllegalArgumentException.class.isInstance(e)
            && NanoUtils.eq(e.getMessage(), "object is not an instance of declaring class")) {
          LAZY.LOG.swallowing(e);
        } else {
          Throwable t = e;
          // InvocationTargetException is unwrapped so the recorded fatal is the target method's
          // own exception.
          if (InvocationTargetException.class.isInstance(e)) {
            t = e.getCause();
            assert null != e;
          }
          evt.putFatal(connector, t);
        }
      }
    }
  }

  protected void callListeners(InvocationContext<?> ctx, BasicProviderEvent evt) {
    List<Object> listeners = servicePipeline.get(ServiceListener.class);

    // Listener exceptions are recorded as issues and the remaining listeners still run.
    for (Object o : listeners) {
      ServiceListener listener = ServiceListener.class.cast(o);
      try {
        listener.onResultEvent(ctx, evt);
      } catch (Exception e) {
        // continue processing listener event if a listener is screwing up.
        evt.putIssue(listener, e);
      }
    }
  }

  /**
   * Class implementation that holds the method being invoked.
   */
  private class BasicInvocationContext implements InvocationContext<Object> {

    protected final Reference<?> instanceRef;
    protected final Method method;
    protected Object[] args;

    public BasicInvocationContext(Reference<?> instanceRef, Method method, Object[] args) {
      this.instanceRef = instanceRef;
      this.method = method;
      this.args = args;
    }

    @Override
    public Context getContext() {
      // Null when the handler was built without a ContextService.
      return null == ctxService ? null : ctxService.getCurrentContext();
    }

    @Override
    public Class<Object> getTarget() {
      @SuppressWarnings("unchecked")
      Class<Object> apiClass = (Class<Object>) AggregateInvocationHandler.this.apiClass;
      return apiClass;
    }

    @Override
    public Object getTargetInstance() {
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

  private abstract class BasicInterceptorInvocationContext extends BasicInvocationContext implements
      InterceptorInvocationContext<Object> {

    private final BasicProviderEvent evt;
    private final SimpleReferenceWriteable<Object[]> args;

    public BasicInterceptorInvocationContext(Reference<?> instanceRef, Method method,
        SimpleReferenceWriteable<Object[]> args, BasicProviderEvent evt) {
      // Passes null args to the superclass and serves parameters from the shared holder instead,
      // so a change made by one interceptor is seen by later ones and by the terminal context.
      super(instanceRef, method, null);
      this.evt = evt;
      this.args = args;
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

  private class BasicProviderEvent implements ProviderEvent {

    private Object result;
    /**
     * Separates a stored null result from no result at all; the chain's proceed reads it directly.
     */
    private boolean resultSet;
    private LinkedHashMap<ServiceProvider, Throwable> issues;
    private Throwable fatal;

    public BasicProviderEvent() {
    }

    @Override
    public boolean wasSuccessful() {
      return null == fatal;
    }

    @Override
    public Object getResult() throws Throwable {
      // A fatal is thrown even when a result was also stored.
      if (!wasSuccessful()) {
        throw fatal;
      } else if (!resultSet) {
        throw new PlatformRuntimeException("result not yet set");
      }
      return result;
    }

    @Override
    public Map<ServiceProvider, Throwable> getExceptions() {
      // issues is created on the first put; until then an empty map is returned.
      return null == issues ? Collections.<ServiceProvider, Throwable>emptyMap() : Collections.unmodifiableMap(issues);
    }

    private void setResult(Object value) {
      result = value;
      resultSet = true;
    }

    private void putFatal(ServiceProvider spi, Throwable t) {
      // A second fatal is logged and replaces the first as the one thrown. Both stay in issues
      // unless they come from the same provider, whose entry is overwritten.
      if (null != fatal) {
        LAZY.LOG.multipleFatalExceptions(fatal, t);
      }
      fatal = t;
      if (null == issues) {
        issues = new LinkedHashMap<ServiceProvider, Throwable>();
      }
      issues.put(spi, t);
    }

    private void putIssue(ServiceProvider spi, Throwable t) {
      // Non-fatal problems are logged and recorded without changing wasSuccessful.
      LAZY.LOG.nonFatalServicePipelineException(spi, t);
      if (null == issues) {
        issues = new LinkedHashMap<ServiceProvider, Throwable>();
      }
      issues.put(spi, t);
    }
  }
}
