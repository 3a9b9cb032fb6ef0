package com.priraro.config.common;

import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.SystemProvider;

import java.io.IOException;
import java.util.List;

/**
 * Persister for Provider Configurations.
 *
 */
public interface ConfigPersister extends SystemProvider
{

  /**
   * Persist the provider configuration using the same name as the provided
   * one (by {@link ProviderConfiguration#getConfiguration()}).
   *
   * @param cfg configuration to persist (or re-persist).
   *
   * @throws IOException if an IO error occurred
   */
  public void store( ProviderConfiguration<?> cfg )
    throws IOException;

  /**
   * Store a provider configuration with the provided name (not necessarily the same as
   * the one associated with the configuration)
   *
   * @param cfg configuration to persist.
   * @param name name to save the configuration as.
   *
   * @throws IOException if an IO error occurred.
   */
  public void store( ProviderConfiguration<?> cfg, String name )
    throws IOException;

  /**
   * Remove the given configuration.
   *
   * @param cfg configuration to remove.
   * @return {@code true} if removed or {@code false} otherwise.
   * @throws IOException if an error occurred.
   */
  public boolean remove( ProviderConfiguration<?> cfg )
    throws IOException;

  /**
   * Remove the given configuration.
   *
   * @param name name of the configuration to remove.
   * @return {@code true} if removed or {@code false} otherwise.
   * @throws IOException if an error occurred.
   */
  public boolean remove( String name )
    throws IOException;

  /**
   * Load all saved configurations.
   *
   * @return a list of all previously saved configurations.
   * @throws IOException if an error occurred.
   */
  public List<ProviderConfiguration<?>> loadAll()
    throws IOException;

}
