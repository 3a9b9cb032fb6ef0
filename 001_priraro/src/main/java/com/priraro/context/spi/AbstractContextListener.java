package com.priraro.context.spi;

import com.priraro.api.MagnetUri;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;

import javax.security.auth.Subject;

/**
 * Simple implementation of ContextListener that does nothing.
 * Extend this class to override only the callbacks you need.
 */
@SuppressWarnings("unused")
public abstract class AbstractContextListener implements ContextListener {
  /**
   * Has no effect, so an overriding subclass need not call super; every argument goes unused here.
   */
  @Override
  public void onChangedUser(final ContextService ctxSvc, final Context ctx, MagnetUri userId, Subject userSubject) {

  }
}
