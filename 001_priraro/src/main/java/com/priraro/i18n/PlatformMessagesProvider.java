/*
 * Supplies PlatformMessages only through contextual lookup. The contract type requested at the
 * injection point is passed to PlatformLogMessages.get, and getProvider wraps that result in a
 * SimpleReference. The context-free get() always throws UnsupportedOperationException.
 */
package com.priraro.i18n;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Description;
import com.priraro.common.api.Reference;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.spi.PlatformProvider;

import javax.inject.Singleton;

@Singleton
@Description("Provides injection support for message bundles")
@ExternalContracts(PlatformMessages.class)
public class PlatformMessagesProvider implements ContextualProvider<PlatformMessages>, PlatformProvider {

  @Override
  public String getVersion() {
    return "2.2.0";
  }

  @Override
  public PlatformMessages get() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object get(ContextualDependency ipCtx) {
    return PlatformLogMessages.get((Class<?>) ipCtx.getContractNeeded());
  }

  @Override
  public Reference<?> getProvider(ContextualDependency ipCtx) {
    return new SimpleReference<Object>(get(ipCtx));
  }
}
