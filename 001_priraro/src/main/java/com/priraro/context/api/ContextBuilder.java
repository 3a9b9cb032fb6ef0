package com.priraro.context.api;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Collects the id, an optional user URI and JAAS Subject, scoped attributes and an optional
 * parent, then creates the Context in build(). Setters return a builder so calls chain, and
 * getters read back what has been set so far. Attributes are grouped by Context.Type, which gives
 * their scope. build() reports failure as PlatformRuntimeException.
 */
public interface ContextBuilder {
  /**
   * Set the context identifier.
   * @param id the id of the context
   * @return the builder
   */
  public ContextBuilder id(String id);

  /**
   * Get the context identifier.
   * @return the id of the context being built
   */
  public String getId();

  /**
   * Optional User URI.
   *
   * @param userUri
   *     The User URI
   *
   * @return The context builder
   */
  public ContextBuilder user(MagnetUri userUri);

  /**
   * Return the current User URI.
   * @return the current context user uri
   */
  public MagnetUri getUserUri();

  /**
   * Return the JAAS Subject associated with this context
   *
   * @return a JAAS Subject
   */
  public Subject getUserSubject();

  /**
   * Set the user Subject of the context.
   * @param subject
   *  The JAAS Subject
   * @return
   *   The context builder
   */
  public ContextBuilder userSubject(Subject subject);

  /**
   * Adds an attribute to the Context Builder. Attributes may have a scope
   * defined by the Type parameter
   *
   * @param type
   *     the scope of the attribute
   * @param attributeName
   *     the name of the attribute
   * @param value
   *     The value of the attributes
   *
   * @return the context builder
   */
  public ContextBuilder attribute(Context.Type type, String attributeName, Object value);

  /**
   * Add an entire set of associated attributes at once
   * @param type
   *     The type of the set of attributes
   * @param attributes
   *     the map of attributes
   *
   * @return the context builder
   */
  public ContextBuilder attributes(Context.Type type, Map<String, Object> attributes);

  /**
   * Optional Parent Context.
   *
   * @param parent
   *     the parent context
   *
   * @return The context builder
   */
  public ContextBuilder parent(Context parent);

  /**
   * Build a context based on the builders settings
   *
   * @return A Context object
   *
   * @throws PlatformRuntimeException
   *     if the builder can't build the Context
   */
  public Context build() throws PlatformRuntimeException;
}
