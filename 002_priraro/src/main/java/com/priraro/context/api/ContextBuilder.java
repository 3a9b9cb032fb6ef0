/*
 * Fluent builder for a Context: the id, user, subject, attribute and parent setters each return
 * the builder so calls chain, getters expose the id, user and subject, and build produces the
 * Context or throws PlatformRuntimeException.
 */
package com.priraro.context.api;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * A builder for creating contexts from the Context Service.
 */
public interface ContextBuilder
{
    ContextBuilder id(String id);

    String getId();

    ContextBuilder user(MagnetUri user);

    MagnetUri getUserUri();

    Subject getUserSubject();

    ContextBuilder userSubject(Subject subject);

    Map<String, Object> currentMapOf(Context.Type t);

    ContextBuilder attribute(Context.Type t, String key, Object v);

    ContextBuilder attributes(Context.Type t, Map<String, Object> attrs);

    ContextBuilder parent(Context parent);

    Context build() throws PlatformRuntimeException;
}
