/*
 * Pairs a provider with one service object it supplied, and on each call computes that service's
 * API interfaces and contract capabilities through ProviderHelper, without caching them.
 */
package com.priraro.config.common;

import com.priraro.config.spi.Provider;
import com.priraro.config.spi.ProviderServiceInstance;

import java.util.Map;
import java.util.Set;

public class BasicProviderServiceInstance<T> implements ProviderServiceInstance<T> {
  private final Provider<T> provider;
  private final T service;
  
  /**
   * Both fields are assigned first; the null checks run only when assertions are enabled.
   */
  public BasicProviderServiceInstance(Provider<T> provider, T service) {
    this.provider = provider;
    assert null != provider;
    this.service = service;
    assert null != service;
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    // Renders as {provider,service}.
    builder.append("{").append(getProvider())
           .append(",").append(getServiceInstance()).append("}");
    return builder.toString();
  }
  
  @Override
  public Provider<T> getProvider() {
    return this.provider;
  }
  
  @Override
  public T getServiceInstance() {
    return this.service;
  }
  
  @Override
  public Set<Class<?>> getApiInterfaces() {
    ProviderHelper helper = ProviderHelper.getInstance();
    return helper.apiInterfacesOf(this.service);
  }

  @Override
  public Map<Class<?>, Set<Class<?>>> getProviderContractCapabilities() {
    ProviderHelper helper = ProviderHelper.getInstance();
    return helper.providerContractCapabilitiesOf(this.service);
  }
}
