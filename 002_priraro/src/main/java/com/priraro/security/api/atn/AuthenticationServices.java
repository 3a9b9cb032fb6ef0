package com.priraro.security.api.atn;

import com.priraro.api.MagnetUri;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Services for Authenticating Users
 */
@Contract
public interface AuthenticationServices {

  /**
   * Authenticates the user identified by an authenticated user or device.
   * 
   * Authentication is performed as the underlying framework would, according to the definition of the underlying
   * application the current user. This may include using client certificate chains, and basic authentication depending
   * on the underlying framework. It may return a <code>null</code> if this is done and there is no authenticated user.
   * The callback can be used in order to indicate the roles which the authenticated user must belong as well as collect
   * the {@link MagnetUri} which was authenticated for the user. This {@link MagnetUri} may or may not be the same URI
   * upon which the callback was provided. This method allows the passing of URI
   * independent role grants down through the SSO system and into downstream services.
   * 
   * <p>
   * When there are no credentials provided, something will be returned either authenticating the client or authenticating
   * a user based on a third party SSO service or cookie which has already vetted the user in the past. The authentication
   * URI can be retrieved, even if no authenticated user exists, in order to derive identity information on the client
   * if there are known cookies or client certs.
   * 
   * @param uriCallback
   * @param requiredRoles
   * 
   * @throws GeneralSecurityException
   */
  public abstract Subject authenticateCurrentUser(SimpleReferenceWriteable<MagnetUri> uriCallback, Set<String> requiredRoles)
      throws GeneralSecurityException;

  /**
   * Authenticates the currently authenticated or <code>anonymous</code> user using the specified credentials.
   * 
   * Authentication is performed as the underlying framework would, according to the definition of the underlying
   * application. This may include using client certificate chains, and basic credentials (username, password or salted)
   * depending on what the underlying framework supports. If no credentials are supplied, or no credentials are supported
   * by the underlying architecture, then the return value is identical to that returned by the
   * {@link #authenticateCurrentUser(SimpleReferenceWriteable, Set)} method. In other words the system will attempt to
   * authenticate the remote system or se the current user (usually from a cookie or other third party sso technology.
   * 
   * The system {@link Realm} can change the roles of the user during the process, as can all of the downstream services.
   * The {@link Subject} contains all of the {@link Principal}s authenticated for the current user.
   * 
   * Note that none of these values are to be trusted as the underlying returned values should be run through the
   * {@link AuthorizationPolicyService} in order to allow a full decision in the context of the underlying entitlements.
   * In practice the {@link SecureExecutionService} should be used in which the entitlement is checked using a declared
   * {@link MagnetUri}.
   * 
   * @param uriCallback (can be null and it won't be called in this case)
   * @param authnUser (can be null)
   * @param authnCreds (can be null)
   * @param authnSalt (can be null)
   *
   * @return (will never be null) Subject containing principals representing current user
   * 
   * @throws GeneralSecurityException
   */
  public abstract Subject authenticateCurrentUser(SimpleReferenceWriteable<MagnetUri> uriCallback, String authnUser,
      String authnCreds, byte[] authnSalt) throws GeneralSecurityException;

  /**
   * Ends the current user's authentication. A later authenticateCurrentUser call without
   * credentials may still yield a user from cookies, client certificates or third-party SSO, as
   * described for that method.
   */
  public abstract void logoutCurrentUser();

  /**
   * Asserts that a specific URI is contained within the identity assertion for this user.
   * 
   * This should be called after an authenticateCurrentuser in order to get the URI which is represented by the
   * identity. This should never be trusted in any way, no policies should be set up for this information, other than the
   * {@link Realm} information represented by the {@link MagnetUri}.
   * 
   * It will return the URI which represents the identity used for this {@link Subject}. if there are any explicit
   * additional roles
   * 
   * @param uri (never <code>null</code>)
   * @param additionalRoles (can be <code>null</code>)
   * 
   * @return a {@link Subject} representing the asserted user
   */
  public abstract Subject assertIdentity(MagnetUri uri, Set<Principal> additionalRoles);

}
