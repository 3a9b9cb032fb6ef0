package com.priraro.context.api;

import com.priraro.api.MagnetUri;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Encapsulates a given operation context including it's identifier.  A context
 * is essentially a big HashMap, but the entries in this HashMap are multi-valued,
 * maintain order and can have duplicates.  The main purpose for this is to maintain
 * the annotation behavior up and down the injection hierarchy.
 *
 * @todo: consider whether to include the Scope concept as it represents a large amount of "garbage" if used
 */
public interface Context extends Serializable
{
    String getId();

    void close();

    boolean isClosed();

    /**
     * Checks if a value exists in the given scope within the Context. Will return
     * true if a value exists that is not null, is not Void, and is not an empty collection.
     *
     * @param type     The type to scope the attribute lookup
     * @param attrName The name of the attribute to find the value of. Can be null if type is not Type.SCOPED for scoped attributes
     * @return true if the attribute exists in the given context and is not null
     */
    boolean hasAttribute(Type type, String attrName);

    /**
     * The class comment describes entries as multi-valued. Compare addAttribute, which adds
     * another value under the same name.
     */
    void setAttribute(Type type, String attrName, Object attrValue);

    void addAttribute(Type type, String attrName, Object attrValue);

    void addAllAttributes(Type type, Map<Object, Object> attributes);

    <T> T getFirstAttribute(Type type, String attrName);

    <T> Collection<T> getAttributes(Type type, String attrName);

    void removeAttribute(Type type, String attrName);

    /**
     * AbstractSessionManager persists the SESSION map returned here.
     */
    Map<String,Object> getMap(Type type);

    MagnetUri getUserUri();

    Subject getUserSubject();

    /**
     * User and subject are set together, and AbstractSessionManager stores both with the session.
     */
    void setIdentity(MagnetUri user, Subject subject);

    /**
     * This indicates which type (or scope if you will) of resource a key or injection
     * should be looked up in, or stored into.
     */
    static enum Type
    {
        /**
         * The only scope whose map AbstractSessionManager saves to its Store.
         */
        SESSION, // inclusive of cache
        CONVERSATION,  // transactions and such (may not be used in MP)
        /**
         * AbstractSessionManager keeps its merge-check map here, so it is never written to the
         * session store.
         */
        TRANSIENT  // just a request, and not within a transaction.  Contents may be abandoned once the operation unwinds
    }
}
