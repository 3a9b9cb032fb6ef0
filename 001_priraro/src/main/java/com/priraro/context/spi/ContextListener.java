package com.priraro.context.spi;

import com.priraro.api.MagnetUri;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.inject.Contract;

import javax.security.auth.Subject;

/**
 * Interface to use for notifications on user change.
 */
@Contract
public interface ContextListener {
  /**
   * Notification user has changed.
   * @param ctxSvc       The {@link com.priraro.context.api.ContextService} invoking the callback
   * @param context      The context that changed
   * @param userId       The user id
   * @param userSubject  The user {@link javax.security.auth.Subject}
   */
  void onChangedUser(ContextService ctxSvc, Context context, MagnetUri userId, Subject userSubject);

}
