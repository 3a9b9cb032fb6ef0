package com.priraro.io.spi;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;

import java.io.File;
import java.util.List;

/**
 * This class provides default implementations of the abstract methods from its base interface
 */
public abstract class AbstractFileSystemExt implements FileSystemExt {
  /**
   * {@inheritDoc}
   */
  @Override
  public FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories, String tag, List<FileInfoSource> providers) {
    // This default supplies no source of its own.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories, String tag, List<URLHandler> handlers) {
    // Handlers are passed through unchanged, as the interface allows.
    return handlers;
  }

}
