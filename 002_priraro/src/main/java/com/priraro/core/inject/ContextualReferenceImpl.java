/*
 * A lazy reference to one injected value that resolves through a delegate reference to a
 * contextual provider and also acts as its own injection-point context. get reads the delegate:
 * when the delegate's type is the requested type the provider object is itself the value,
 * otherwise the provider is asked, receiving this object as context when it is a
 * ContextualProvider. The context side reports the fixed type, qualifiers, name and flags given at
 * construction, and derives the target contract class once, caching it.
 */
package com.priraro.core.inject;

import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.spi.ContextualReference;
import com.priraro.inject.spi.InjectionPointContext;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Provider;

public class ContextualReferenceImpl<T> implements ContextualReference<T>, InjectionPointContext {

    private final Reference<ContextualProvider<T>>        delegate;
    private final Type                                    type;
    /**
     * Lazily filled by getTargetContractClassNeeded; volatile so a value computed on one thread is
     * seen by others, and a race only recomputes the same result.
     */
    private volatile SimpleReference<Class<?>>            targetType;
    private final Set<String>                             qualifiers;
    private final String                                  name;
    private final boolean                                 isOptional;
    /**
     * Nullable; isDynamic treats null as false.
     */
    private final Boolean                                 isDynamic;

    //~--- constructors ---------------------------------------------------

    public ContextualReferenceImpl(final Type type, final Set<String> qualifiers, final String name,
                                   final boolean isOptional, final Boolean isDynamic, final Reference<ContextualProvider<T>> option) {
        this.type      = type;
        this.qualifiers= qualifiers;
        this.name      = name;
        this.isOptional= isOptional;
        this.isDynamic = isDynamic;
        this.delegate  = option;
    }

    //~--- methods --------------------------------------------------------

    @Override
    public String toString() {
        return (String.valueOf(type)) + ";qual=" + qualifiers + ";name=" + name + ";opt=" + isOptional +
        ";dyna=" + isDynamic + ":" + delegate;
    }

    //~--- get methods ----------------------------------------------------

    @Override
    public Reference<ContextualProvider<T>> getContextualProvider() {
        return delegate;
    }

    @Override
    public InjectionPointContext getInjectionPointContext() {
        return this;
    }

    @Override
    public T get() {
        final Reference<ContextualProvider<T>>       cpRef = getContextualProvider();
        final Provider<T> provider = (Provider<T>)cpRef.get();

        // Identity comparison of types: if the delegate is registered under exactly the requested
        // type, the provider object is returned as the value instead of being asked for one.
        if (cpRef.getType() == type) {
            return (T)provider;
        }

        if (ContextualProvider.class.isInstance(provider)) {
            final ContextualProvider<T> cp = ContextualProvider.class.cast(provider);

            assert(null != cp);

            // Passing this lets the provider see the type, qualifiers and name being asked for.
            return (T)cp.get(this);
        } else {
            return provider.get();
        }
    }

    @Override
    public Class<?> getType() {
        // Assumes type is a Class; a parameterized type makes this cast throw ClassCastException.
        return (Class<?>)type;
    }

    //~--- InjectionPointContext methods ----------------------------------

    @Override
    public SimpleReferenceWriteable<?> getComponentTargetRef() {
        // No component target or target object backs this context, so both accessors return null.
        return null;
    }

    @Override
    public Object getTarget() {
        return null;
    }

    @Override
    public Type getContractNeeded() {
        return type;
    }

    @Override
    public Type getGenericContractNeeded() {
        // The same type serves as both the plain and the generic contract.
        return type;
    }

    @Override
    public Class<?> getTargetContractClassNeeded() {
        // Computed on first call; toTargetType never returns null, so later calls go straight to
        // the cached reference.
        if (null == targetType) {
            targetType = toTargetType(getContractNeeded(), getGenericContractNeeded());
        }

        return targetType.get();
    }

    // For a Provider<X> contract the target class is X, otherwise the contract class itself.
    static SimpleReference<Class<?>> toTargetType(final Type contractNeeded,
            final Type genericContractNeeded) {
        Class<?> clazz = null;

        if (contractNeeded instanceof Class) {
            if (Provider.class.isAssignableFrom((Class<?>)contractNeeded) &&
                    (genericContractNeeded instanceof ParameterizedType)) {
                // For example, contract Provider.class with generic type Provider<Foo> yields Foo;
                // Provider<List<Foo>> has a parameterized argument, so clazz stays null and
                // Provider.class itself is used.
                final Type paramType = ((ParameterizedType)genericContractNeeded).getActualTypeArguments()[0];

                if (paramType instanceof Class) {
                    clazz = (Class<?>)paramType;
                }
            }

            return new SimpleReference(null == clazz ? (Class<?>)contractNeeded : clazz);
        } else {
            // A non-Class contract, such as a parameterized type, gives an empty reference.
            return new SimpleReference<Class<?>>();
        }
    }

    @Override
    public Set<String> getQualifiersNeeded() {
        // Qualifiers must be non-null here, since Collections.unmodifiableSet rejects null.
        return Collections.unmodifiableSet(qualifiers);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getPreferredNames() {
        // No name preference order; this context resolves one reference, not a list.
        return null;
    }

    @Override
    public boolean isOptional() {
        return isOptional;
    }

    @Override
    public boolean isDynamic() {
        return (null == isDynamic) ? false : isDynamic;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public String getDescription() {
        return toString();
    }

}
