/*
 * Builds service instances and fills their annotated members by reflection, on top of
 * SimpleInjector. At construction, init maps each annotation type that an InjectionPointFactory
 * service claims to that factory, and the map is not changed afterwards. Creating by class picks a
 * constructor annotated @Inject, resolves its arguments through getCtorInjections and parse,
 * instantiates it, and hands the object to inject. inject first lets the service creator supply a
 * replacement, then uses getCandidateIPs to walk the class and its superclasses for annotated
 * fields and methods. Each resulting InjectionPoint pulls its value from Services, and phase
 * timings go to TimeCheck and TraceLog.
 */
package com.priraro.core.inject;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.TimeCheck;
import com.priraro.common.api.Reference;
import com.priraro.config.common.NanoProviderHelper;
import com.priraro.core.Registration;
import com.priraro.core.api.ServiceLookupException;
import com.priraro.core.api.Services;
import com.priraro.inject.Dynamic;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;
import com.priraro.inject.spi.InjectorAdvisor;
import com.priraro.inject.spi.ServiceCreator;
import com.priraro.reflection.visitor.ClassVisitor;
import com.priraro.reflection.visitor.ClassVisitorBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Qualifier;

@ServiceRank(4)
public class CoreInjector extends SimpleInjector
{
    /**
     * Maps an annotation type to the factory that turns a member carrying it into an
     * InjectionPoint. It is filled once by init, and getCandidateIPs iterates it for every field
     * and method it inspects.
     */
    private final Map<Class<?>, Reference<InjectionPointFactory>> annoToIPF;

    /**
     * Each constructor passes null for any creator or advisor not given, and builds the factory
     * map from the same Services, so factories registered later are not seen by this injector.
     */
    public CoreInjector( Services services )
    {
        super( services, null, null );
        annoToIPF = init( services );
    }

    public CoreInjector( Services services, ServiceCreator svcCreator )
    {
        super( services, svcCreator, null );
        annoToIPF = init( services );
    }

    public CoreInjector( Services services, ServiceCreator svcCreator, InjectorAdvisor advisor )
    {
        super( services, svcCreator, advisor );
        annoToIPF = init( services );
    }

    protected static Map<Class<?>, Reference<InjectionPointFactory>> init( Services services )
    {
        Map<Class<?>, Reference<InjectionPointFactory>> annoToIPF = new HashMap<>();

        NanoProviderHelper helper = NanoProviderHelper.getInstance();

        List<Reference<InjectionPointFactory>> ipfs = services.lookup( InjectionPointFactory.class );
        for ( Reference<InjectionPointFactory> ipf : ipfs )
        {
            Set<Class<?>> supportedTargets = helper.supportedTargetsOf( ipf );
            if ( supportedTargets.isEmpty() )
            {
                InjectionPoint.LAZY.LOG.unsupportedInjectionPointFactory( ipf );
                continue;
            }
            for ( Class<?> c : supportedTargets )
            {
                if ( !c.isAnnotation() )
                {
                    InjectionPoint.LAZY.LOG.unsupportedInjectionPointFactory( ipf, c );
                    continue;
                }

                // Lookup order decides which factory wins a shared annotation: if A and then B
                // both claim @Inject, A is kept and B is reported as a duplicate.
                Object prev = annoToIPF.get( c );
                if ( null != prev )
                {
                    InjectionPoint.LAZY.LOG.duplicateInjectionPointFactory( c, prev, ipf );
                } else
                {
                    prev = annoToIPF.put( c, ipf );
                    assert null == prev;
                }
            }
        }

        if ( annoToIPF.isEmpty() )
        {
            annoToIPF.put( Inject.class, new SimpleReference<InjectionPointFactory>( new CoreInjectionPointFactory() ) );
        }

        return annoToIPF;
    }

    @Override
    public <T> T inject( Reference<?> regRef, T target )
    {
        return inject( regRef, target, 0 );
    }

    /**
     * ctorTime is time already spent constructing the target, passed only to TraceLog, and 0 means
     * none was measured. Returns the creator's replacement when one is given, otherwise the same
     * target after its members were filled.
     */
    protected <T> T inject( Reference<?> regRef, T target, long ctorTime )
    {
        // A Registration is unwrapped to whatever it currently holds via softGet, so an empty
        // registration makes the method return null.
        if ( target instanceof Registration )
        {
            target = (T)( (Registration)target ).softGet();
        }

        if ( null == target )
        {
            return null;
        }

        long startAll = System.currentTimeMillis();
        // Each end mark stays null unless its phase completes; all three are handed to
        // TraceLog.pop.
        Long endServiceCreator = null, endCandidateIps = null, endInject = null;

        TraceLog.push( regRef, target );
        try
        {
            // give the creator an opportunity to proxy the target
            T t = svcCreator( regRef, target );
            endServiceCreator = System.currentTimeMillis();

            TimeCheck.recordElapsed( "CoreInjector.svcCreator.", target, endServiceCreator - startAll );

            // A non-null result from the creator replaces the target and skips reflective
            // injection; the finally block still pops the trace.
            if ( null != t )
            {
                return t;
            }

            // Instances of java.lang.reflect.Proxy classes are returned without member injection.
            if ( !Proxy.isProxyClass( target.getClass() ) )
            {
                // inject our candidates
                Map<Member, InjectionPoint> candidates =
                    getCandidateIPs( new SimpleReferenceWriteable<Object>( target ), target.getClass() );
                endCandidateIps = System.currentTimeMillis();

                TimeCheck.recordElapsed( "CoreInjector.getCandidateIPs.", target,
                                         endCandidateIps - endServiceCreator );

                // Members are injected in the candidate map's insertion order. The first failure
                // dumps the trace log and is rethrown as a ServiceLookupException naming the
                // member, and members injected before it stay injected.
                for ( Map.Entry<Member, InjectionPoint> entry : candidates.entrySet() )
                {
                    InjectionPoint ip = entry.getValue();
                    try
                    {
                        ip.injectFrom( services, regRef, null );
                        // This is overwritten per member, so it ends as the time of the last
                        // injection; with no candidates it stays null and no injection time is
                        // recorded.
                        endInject = System.currentTimeMillis();
                    } catch ( Exception e )
                    {
                        TraceLog.dumpLog( true );
                        throw new ServiceLookupException( "failed to inject: " + entry.getKey(), e );
                    }
                }

                if ( null != endInject )
                {
                    TimeCheck.recordElapsed( "CoreInjector.injection.", target, endInject - endCandidateIps );
                }
            }
        }finally
        {
            // This runs on return, early return and exception alike, so every push is matched by a
            // pop and the total time is always recorded.
            TraceLog.pop( regRef, target, startAll, ctorTime, endServiceCreator, endCandidateIps, endInject );
            TimeCheck.recordElapsed( "CoreInjector.", target, System.currentTimeMillis() - startAll );
        }
        return target;
    }

    @Override
    public <T> T inject( Reference<?> regRef, final SimpleReferenceWriteable<T> ref, Class<T> targetClass )
    {
        if ( null == targetClass || !accept( targetClass ) )
        {
            return null;
        }

        long startAll = System.currentTimeMillis();
        try
        {
            T t = svcCreator( regRef, ref, targetClass );
            if ( null != t )
            {
                return t;
            }

            Constructor<?> defCtor = null;
            // Only the first @Inject constructor found is used, and getDeclaredConstructors
            // returns constructors in no particular order.
            for ( Constructor<?> ctor : targetClass.getDeclaredConstructors() )
            {
                Inject inject = ctor.getAnnotation( Inject.class );
                if ( null != inject )
                {
                    defCtor = ctor;
                    break;
                }
            }
            if ( null != defCtor )
            {
                // A non-null regRef must be a Registration holding no instance yet. Any other
                // Reference type fails the cast and leaves wrapped in PlatformRuntimeException by
                // the catch below.
                assert null == regRef || null == ( (Registration)regRef ).softGet();

                // we need to construct the injected parameters first
                List<Object> params = getCtorInjections( defCtor );

                // The registration is read again after the arguments are resolved. If it now holds
                // an instance, that instance is stored in ref and returned, without constructing
                // or injecting anything.
                T val =  null == regRef ? null : (T)( (Registration)regRef ).softGet() ;

                if ( null==val )
                {
                    try
                    {
                        // setAccessible allows private constructors. Any construction failure,
                        // including one thrown by the constructor body, becomes a
                        // PlatformRuntimeException naming the constructor.
                        defCtor.setAccessible( true );
                        val = (T)defCtor.newInstance( params.toArray() );
                    }
                    catch ( Exception e )
                    {
                        throw new PlatformRuntimeException( "failed to instantiate: " + defCtor, e );
                    }

                    // ref receives the freshly constructed object before member injection, so it
                    // keeps that object even if inject then returns a creator-supplied
                    // replacement.
                    if ( null != ref )
                    {
                        ref.set( val );
                    }
    
                    // push the property injection
                    return inject( regRef, val, System.currentTimeMillis() - startAll );
                } else
                {
                    if ( null != ref )
                    {
                        ref.set( val );
                    }
                    return val;
                }
            }

            // fall back to the default
            return super.inject( regRef, ref , targetClass );
        }
        catch ( Throwable t )
        {
            // Every Throwable, errors included, leaves as a PlatformRuntimeException: existing
            // ones pass through unchanged, and anything else is wrapped with regRef in the
            // message.
            throw ( t instanceof PlatformRuntimeException ? (PlatformRuntimeException)t :
                new PlatformRuntimeException( "problem during creation and/or injection of: " + regRef, t ) );
        }
    }

    protected List<Object> getCtorInjections( Constructor<?> ctor )
    {
        List<Object> params = new ArrayList<>();
        Class<?>[] classTypes = ctor.getParameterTypes();
        int i = 0;
        for ( Type argType : ctor.getGenericParameterTypes() )
        {
            // New holders are made per parameter so no name or qualifier carries over to the next
            // one; unset holders stay null and both flags start false.
            SimpleReferenceWriteable<String> nameRef = new SimpleReferenceWriteable<>();
            SimpleReferenceWriteable<List<String>> namePrefRef = new SimpleReferenceWriteable<>();
            SimpleReferenceWriteable<Set<String>> qualifiersRef = new SimpleReferenceWriteable<>();

            SimpleReferenceWriteable<Boolean> optionalRef = new SimpleReferenceWriteable<>( false );
            SimpleReferenceWriteable<Boolean> dynamicRef = new SimpleReferenceWriteable<>( false );

            // i indexes the parameter annotations, the raw types and the generic types together.
            parse( ctor.getParameterAnnotations()[i], nameRef, namePrefRef, qualifiersRef, optionalRef, dynamicRef );

            Reference<Object> paramRef = new SimpleReferenceWriteable<>();

            Class<?> target = classTypes[i];
            try
            {
                // The raw class is passed both as member and as target description, with the
                // generic type beside it.
                InjectionPoint ip = InjectionPoint.create( (SimpleReferenceWriteable)paramRef,
                                                           target, target, null, argType,
                                                           qualifiersRef.get(), nameRef.get(), namePrefRef.get(),
                                                           optionalRef.get(), dynamicRef.get(), null );
                // A null InjectionPoint means the type cannot be injected. The exception thrown
                // here is caught just below and rewrapped with the argument index.
                if ( null == ip )
                {
                    throw new PlatformRuntimeException( argType + " for " + ctor + " was not available" );
                }
                // regRef is null here, so the lookup is not tied to a registration.
                ip.injectFrom( services, null, null );
            }
            catch ( Exception e )
            {
                throw new PlatformRuntimeException( "ctor arg[" + i + "]: " + argType, e );
            }

            params.add( paramRef.get() );
            i++;
        }
        return params;
    }

    protected void parse( Annotation[] annotations,
                          SimpleReferenceWriteable<String> nameRef,
                          SimpleReferenceWriteable<List<String>> namePrefRef,
                          SimpleReferenceWriteable<Set<String>> qualifiersRef,
                          SimpleReferenceWriteable<Boolean> optionalRef,
                          SimpleReferenceWriteable<Boolean> dynamicRef )
    {
        for ( Annotation an : annotations )
        {
            Class<? extends Annotation> anType = an.annotationType();
            if ( Named.class == anType )
            {
                nameRef.set( Named.class.cast( an ).value() );
            } else if ( NamedAlias.class == anType )
            {
                if ( null == namePrefRef.get() )
                {
                    namePrefRef.set( new ArrayList<String>() );
                }
                String[] names = ( (NamedAlias)an ).value();
                namePrefRef.get().addAll( Arrays.asList( names ) );
            } else if ( Optional.class == anType )
            {
                optionalRef.set( true );
            } else if ( com.priraro.inject.Dynamic.class == anType )
            {
                dynamicRef.set( true );
            } else
            {
                Qualifier qualifier = anType.getAnnotation( Qualifier.class );
                if ( null != qualifier )
                {
                    if ( null == qualifiersRef.get() )
                    {
                        qualifiersRef.set( new LinkedHashSet<String>() );
                    }
                    qualifiersRef.get().add( anType.getName() );
                }
            }
        }
    }

    /**
     * Collects injection points for targetClass and its superclasses, but not its interfaces,
     * keyed by the field or method each one fills and bound to targetRef. The LinkedHashMap keeps
     * the order in which members were visited, and inject uses that order.
     */
    public <T> Map<Member, InjectionPoint> getCandidateIPs( SimpleReferenceWriteable<T> targetRef, Class<?> targetClass )
    {
        final NanoProviderHelper helper = NanoProviderHelper.getInstance();

        ClassVisitor<Map<Member, InjectionPoint>> injector = new ClassVisitor<Map<Member, InjectionPoint>>()
        {
            @Override
            public boolean visit( Map<Member, InjectionPoint> candidates, Class<?> clazz )
            {
                // A class refused by the injector's accept check adds no members, and the visit
                // reports false for it.
                if ( !CoreInjector.this.accept( clazz ) )
                {
                    return false;
                }

                // Only members declared by this exact class are read; inherited ones come when the
                // visitor reaches the superclass. Fields of a class are considered before its
                // methods.
                Field[] fields = clazz.getDeclaredFields();
                for ( int i = 0, len = fields.length; i < len; i++ )
                {
                    Field member = fields[i];
                    consider( candidates, member );
                }

                Method[] methods = clazz.getDeclaredMethods();
                for ( int i = 0, len = methods.length; i < len; i++ )
                {
                    Method member = methods[i];
                    consider( candidates, member );
                }
                return true;
            }

            // Asks each factory whose annotation is present on the member to build an
            // InjectionPoint. Name, aliases, qualifiers and the two flags are computed once, at
            // the first match, and shared by all matching factories. A null result declines. If
            // several factories succeed on one member, the later in annoToIPF's iteration replaces
            // the earlier, because the map is keyed by member and HashMap iteration has no set
            // order.
            void consider( Map<Member, InjectionPoint> candidates, AnnotatedElement member )
            {
                boolean gotIt = false;

                String name = null;
                List<String> namePref = null;
                Set<String> qualifers = null;

                boolean isOptional = false, isDynamic = false;

                for ( Map.Entry<Class<?>, Reference<InjectionPointFactory>> e : annoToIPF.entrySet() )
                {
                    if ( null != member.getAnnotation( (Class<? extends Annotation>) e.getKey() ) )
                    {
                        if ( !gotIt )
                        {
                            name = helper.simpleNameOf( member );
                            namePref = helper.aliasNamesOf( member );
                            qualifers = helper.qualifiersOf( member );

                            isOptional = ( null != member.getAnnotation( Optional.class ) );
                            isDynamic = ( null != member.getAnnotation( Dynamic.class ) );

                            gotIt = true;
                        }

                        InjectionPointFactory ipf = e.getValue().get();
                        InjectionPoint ip =
                            ipf.create( targetRef, member, member, null, null, qualifers, name, namePref,
                                        isOptional, isDynamic, null );
                        if ( null != ip )
                        {
                            // Fields and methods both implement java.lang.reflect.Member, so this
                            // cast holds for every element visit passes in.
                            candidates.put( (Member)member, ip );
                        }
                    }
                }
            }
        };

        ClassVisitor<Map<Member, InjectionPoint>> visitor = new ClassVisitorBuilder<Map<Member, InjectionPoint>>()
            .interfaces( false )
            .superclasses( true )
            .visitor( injector ).build();

        // The visitor fills this map in place; it stays empty when no member matches any factory.
        Map<Member, InjectionPoint> candidates = new LinkedHashMap<>();
        visitor.visit( candidates, targetClass );
        return candidates;
    }
}
