package com.priraro.io.spi;

import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;

import java.io.File;
import java.util.List;

/**
 * This interface is used to plugin custom implementation of the FileSystem components.
 */
@Contract
public interface FileSystemExt extends SystemProvider {
  /**
   * Provides ability to either replace the default FileInfoSource or built customised FileInfoSource.
   *
   * @param sysCfg     System configuration.
   * @param directories Set of directories which are configured for FileSystemExt.class.
   * @param tag         Tag for which the FileSystemExt is called.
   * @param providers   Currently configured providers for this tag.
   * @return Return the customised file info source.
   */
  FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories, String tag, List<FileInfoSource> providers);

  /**
   * Provide ability to either add or completely replace the default URL handlers.
   *
   * @param sysCfg   Server level configuration.
   * @param directories FileSystemExt related directories.
   * @param tag         Tag for which the FileSystemExt is called.
   * @param handlers    List of handlers currently configured for this tag.
   * @return Return custom handlers. You can simply return the given handlers.
   */
  List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories, String tag, List<URLHandler> handlers);
}
