package com.priraro.io.impl;

import com.priraro.common.api.Version;
import com.priraro.config.common.Environment;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.config.spi.SystemProvider;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.io.api.FileInfoProvider;
import com.priraro.io.spi.FileSystemExt;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Each root combines the configured directory with classpath resources under the root's tag.
 */
@Singleton
@Version("1.0.0-SNAPSHOT")
public class DefaultFileSystem implements FileSystem
{
  private final SystemConfiguration sysCfg;
  private final FileSystemExt ext;

  public DefaultFileSystem()
  {
    // Configuration is required and warns when absent. The extension is optional, and a null one
    // is allowed in open.
    this( fromEnv( SystemConfiguration.class, true ),
      fromEnv( FileSystemExt.class, false ) );
  }
  public DefaultFileSystem( SystemConfiguration sysCfg,
                            FileSystemExt ext )
  {
    this.sysCfg = sysCfg;
    this.ext = ext;
  }
  /**
   * The extension is still taken from the environment; only the configuration is injected.
   */
  @Inject
  public DefaultFileSystem( SystemConfiguration sysCfg )
  {
    this( sysCfg, fromEnv(FileSystemExt.class,false) );
  }

  private static <T extends SystemProvider>
  T fromEnv( Class<T> sysProviderClass, boolean warn )
  {
    return Environment.getInstance().getSystemProvider( sysProviderClass, warn );
  }

  @Override
  public FileInfo getDataDirectory()
  {
    // The tag is also the classpath root searched after the directory.
    return openDir(sysCfg.getDataDirectory(), "data.dir");
  }
  @Override
  public FileInfo getSharedDataDirectory()
  {
    return openDir(sysCfg.getSharedDataDirectory(), "shared.dir");
  }
  @Override
  public FileInfo getConfigDirectory()
  {
    return openDir(sysCfg.getConfigurationDirectory(), "config.dir");
  }
  @Override
  public FileInfo getBinDirectory()
  {
    return openDir(sysCfg.getBinDirectory(), "bin.dir");
  }
  @Override
  public FileInfo getTempDirectory()
  {
    return openDir(sysCfg.getTempDirectory(), "tmp.dir");
  }
  @Override
  public FileInfo getMetaDirectory()
  {
    return openDir(sysCfg.getMetaDirectory(), "meta.dir");
  }
  @Override
  public FileInfo getPublicDirectory()
  {
    return openDir(sysCfg.getPublicDirectory(), "public.dir");
  }
  
  @Override
  public FileInfo openDir(File directory, String tag)
  {
    return open(Collections.singletonList(directory), tag);
  }
  /**
   * Creates a new root for the given directory.
   * @param directory The directory to use as the base location of
   * file URLs for the root to create.
   * @return A new root from the given directory.
   */
  public FileInfo openDir(File directory)
  {
    // An empty tag makes the classpath source search from the classpath root itself.
    return open(Collections.singletonList(directory), "");
  }
  /**
   * Creates a new FileInfo for the given filename.
   * @param fileName The name of the file to open.
   * @return A file information handle for the given file, obtained from
   * a root created for its parent directory.
   */
  public FileInfo openFile(String fileName)
  {
    return openFile(new File(fileName));
  }
  public FileInfo openFile(File file)
  {
    // Checked only when assertions are enabled.
    assert file.exists();
    assert ! file.isDirectory();
    return openDir(file.getParentFile()).getFile(file.getName());
  }
  private FileInfo open(List<File> directories, String tag)
  {
    // Order matters: directories come before the classpath, so they win in getPhysicalFile and
    // come first in URL lists. File handling is tried before jar handling.
    List<FileInfoSource> providers = new LinkedList<FileInfoSource>();
    for (File directory: directories)
      providers.add(new FileSystemFileInfoSource(directory));
    providers.add(new ClasspathFileInfoSource(tag));
    List<URLHandler> handlers = new LinkedList<URLHandler>();
    handlers.add(new FileURLHandler());
    handlers.add(new JarURLHandler(true));
    return open(directories, tag, providers, handlers);
  }
  /**
   * Creates a new {@link FileInfo instance} for the given
   * directory and tag.
   * @param directories The list of directories to consider when
   * building the FileInfo instance.
   * @param tag The tag of the root to create.
   * @param providers A list of providers whose resources will be
   * aggregated to create the new file information instance.
   * @param handlers A list of handlers that can handle
   * resources using various protocols.
   * @return A FileInfo instance created with the
   * given identifiers and protocols.
   */
  public FileInfo open(List<File> directories, String tag,
                       List<FileInfoSource> providers,
                       List<URLHandler> handlers)
  {
    // The extension receives a read-only view of the directories.
    directories = Collections.unmodifiableList(directories);
    FileInfoSource source = null;
    if (null != ext)
    {
      // The extension may return a null source to keep the default aggregate. Its handler list
      // must not be null.
      source = ext.buildSource(sysCfg, directories, tag, providers);
      handlers = ext.buildUrlHandlers(sysCfg, directories, tag, handlers);
      assert null != handlers;
    }
    if (null == source)
      source = new AggregateFileInfoSource(providers);
    FileInfoProvider provider = new DefaultFileInfoProvider(source, handlers);
    // The root handle carries the tag and an empty relative path.
    return new FileInfo(tag, provider, "");
  }

  /**
   * Creates a new temporary file in the current temporary directory.
   * @param prefix A prefix to be used for the temporary file name.
   * @param suffix A suffix to be used for the temporary file name.
   */
  @Override
  public File createTempFile(String prefix, String suffix)
      throws IOException
  {
    return File.createTempFile(prefix, suffix, sysCfg.getTempDirectory() );
  }

  @Override
  public File createTempDirectory()
      throws IOException
  {
    // createTempFile reserves a unique name. The file is then deleted and recreated as a directory
    // with the same name.
    File file = File.createTempFile("magnet-", "", sysCfg.getTempDirectory());
    file.delete();
    file.mkdir();
    return file;
  }

  @Override
  public boolean isAbsolutePath(String fileName)
  {
    // A path starting with a /, a \ or the platform separator is considered absolute.
    if (!fileName.startsWith("/") &&
        !fileName.startsWith("\\") &&
        !fileName.startsWith(File.separator))
      return false;
    // e.g. "/etc" and "\\share" count as absolute, while "C:\\x" does not.
    return true;
  }
}
