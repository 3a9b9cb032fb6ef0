package com.priraro.io.impl;

import com.priraro.io.FileInfo;
import com.priraro.io.PhysicalFileType;
import com.priraro.io.Url;
import com.priraro.io.api.FileInfoFactory;
import com.priraro.io.api.FileInfoProvider;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A file information provider backed by a {@link FileInfoSource} and a list of URL handlers.
 * @see #exists(String) uses the source to verify file existence.
 * @see #checkType(String, boolean) uses the URL handlers to check the file type.
 * @see #getPhysicalFile(String, PhysicalFileType)
 * @see #getUrls(String)
 * @see #enumerateFiles(String, FileInfoFactory)
 */
class DefaultFileInfoProvider implements FileInfoProvider
{
  /**
   * These names are hidden from every lookup. The array must stay sorted for binarySearch, which
   * the static block ensures.
   */
  private static final String[] reservedFiles = new String[]
  {
    "dir.lst"
  };
  static
  {
    Arrays.sort(reservedFiles);
  }
  private static boolean isReservedFile(String filename)
  {
    // Only the last path segment is compared, e.g. "a/b/dir.lst" gives "dir.lst". A name without a
    // slash is compared whole.
    int index = filename.lastIndexOf("/", filename.length());
    if (index >= 0)
    {
      filename = filename.substring(index+1);
    }
    return Arrays.binarySearch(reservedFiles, filename) >= 0;
  }
  private FileInfoSource source;
  private URLHandler[] handlers;
  /**
   * Accepts every URL and is tried only after the configured handlers.
   */
  private URLHandler fallbackHandler = new FallbackURLHandler();
  /**
   * Creates a new provider using the given source and URL handlers.
   * @param source The source of the file URLs provided
   * in this provider.
   * @param handlers The handlers to use for handling URLs.
   */
  public DefaultFileInfoProvider(FileInfoSource source, URLHandler ... handlers)
  {
    this.source = source;
    this.handlers = handlers;
  }
  /**
   * Creates a new provider using the given source and the specified
   * list of url handlers.
   * @param source The source of the file URLs provided
   * in this provider.
   * @param handlers The handlers to use for handling URLs;
   * the first handler that can handle a given URL will be used to obtain file handles.
   */
  public DefaultFileInfoProvider(FileInfoSource source, List<URLHandler> handlers)
  {
    // The list is copied to an array, so later changes to it are not seen.
    this(source, handlers.toArray(new URLHandler[0]));
  }
  /**
   * Picks the first handler in array order that can handle the URL and passes the filter. The
   * fallback is consulted last, and only when fallbackOk is set. With a null filter and fallbackOk
   * true, this never returns null.
   */
  private URLHandler getHandler(Url url, Filter filter, boolean fallbackOk)
  {
    for (URLHandler handler: handlers)
    {
      if (handler.canHandle(url) && (null == filter || filter.accept(handler)))
        return handler;
    }
    if (fallbackOk && (null == filter || filter.accept(fallbackHandler)))
      return fallbackHandler;
    return null;
  }
  /**
   * Checks if the given filename appears in the underlying source list.
   * This method returns {@code false} if the filename is a reserved file
   * (such as a providers directory list file).
   * @param filename The name of the file whose existence is to be
   * checked.
   * @return {@code true} if the given filename appears in the underlying
   * source list; {@code false} otherwise.
   */
  @Override
  public boolean exists(String filename)
  {
    if (!isReservedFile(filename))
    {
      Enumeration<Url> urls = source.getUrls(filename);
      // Existence means the source yields at least one URL; the type is not checked.
      return urls != null && urls.hasMoreElements();
    }
    else
      return false;
  }
  /**
   * Checks the file type of the given filename.
   * If the filename corresponds to a reserved file (such as a provider's
   * directory list file), this method returns {@code false}.
   * Otherwise this method verifies if the requested file name with the
   * requested type exists.
   * @param filename The name of the file whose type is
   * to be checked.
   * @param directory {@code true} if the given filename is expected to
   * represent a directory; {@code false} if it is expected to
   * represent a file.
   * @return {@code false} if this name corresponds to a reserved file;
   * {@code true} if a file with the given name and type exists;
   * {@code false} otherwise.
   */
  @Override
  public boolean checkType(String filename, final boolean directory)
  {
    if (!isReservedFile(filename))
    {
      Enumeration<Url> urls = source.getUrls(filename);
      // Returns true as soon as any URL is confirmed. The fallback is not consulted, so only
      // configured handlers can confirm a type.
      while (urls != null && urls.hasMoreElements())
      {
        final Url url = urls.nextElement();
        Filter filter = new Filter()
        {
          @Override
          public boolean accept(URLHandler handler)
          {
            if (handler.checkType(url, directory))
              return true;
            else
              return false;
          }
        };
        URLHandler handler = getHandler(url, filter, false);
        if (null != handler)
          return true;
      }
    }
    return false;
  }
  /**
   * Returns the {@link Url}s
   * corresponding to the file with the given filename.
   * @param filename The name of the file whose URLs are to be retrieved.
   * @return If this name does not correspond to a reserved file,
   * the URLs from the underlying source that a handler accepts as files;
   * {@code null} if there are none.
   */
  @Override
  public Enumeration<Url> getUrls(final String filename)
  {
    if (isReservedFile(filename))
      return null;
    Enumeration<Url> urls = source.getUrls(filename);
    if (urls != null)
    {
      // Passes on only the source URLs that some handler, including the fallback, confirms to be
      // files.
      Enumerator<Url> enumerator = new Enumerator<Url>()
      {
        private Url current;
        @Override
        public boolean isNull()
        {
          // Calling this runs the first filter pass. A null current then means no URL was
          // accepted.
          return !hasMoreElements() && current == null;
        }
        @Override
        protected boolean moveNext()
        {
          while (urls.hasMoreElements())
          {
            final Url target = urls.nextElement();
            Filter filter = new Filter()
            {
              @Override
              public boolean accept(URLHandler handler)
              {
                if (handler.checkType(target, false))
                  return true;
                else
                  return false;
              }
            };
            URLHandler handler = getHandler(target, filter, true);
            if (null != handler)
            {
              current = target;
              return true;
            }
          }
          return false;
        }
        @Override
        protected Url getCurrent()
        {
          return current;
        }
      };
      // A list with no accepted files is returned as null rather than as an empty enumeration.
      if (!enumerator.isNull())
        return enumerator;
    }
    return null;
  }
  /**
   * Enumerates the files located in the directory
   * specified by the given filename using the given {@link FileInfoFactory}.
   * @param pathPrefix The path of the files to enumerate.  This method
   * will only enumerate files that are inside this path.
   * @param factory The factory interface used to create file handles for
   * the enumerated set of files.
   * @return A set of file information handles to the enumerated set of files
   * if the referenced directory exists and contains files under the
   * underlying source list; {@code null} otherwise.
   */
  @Override
  public Enumeration<FileInfo> enumerateFiles(final String pathPrefix, final FileInfoFactory factory)
  {
    if (isReservedFile(pathPrefix))
      return null;
    // Shared across all source URLs, so a name present in several roots is produced once, from the
    // first root listing it. A name is recorded even when the factory returns null, so later roots
    // do not retry it.
    final Set<String> foundFiles = new HashSet<String>();
    AggregateEnumerator<Url, FileInfo> result = new AggregateEnumerator<Url, FileInfo>()
    {
      @Override
      protected Enumeration<Url> enumerateSource()
      {
        return source.getUrls(pathPrefix);
      }
      @Override
      protected Enumeration<FileInfo> enumerateTarget(Url target)
      {
        // Never null, since the filter is null and the fallback is allowed.
        URLHandler handler = getHandler(target, null, true);
        DirectoryReference dir = handler.openDirectory(target);
        if (dir != null)
        {
          Enumeration<String> dirs = dir.enumerateDirectory();
          if (dirs != null)
          {
            return new Enumerator<FileInfo>()
            {
              private FileInfo current;
              @Override
              protected boolean moveNext()
              {
                while (dirs.hasMoreElements())
                {
                  String name = dirs.nextElement();
                  if (foundFiles.add(name) && !isReservedFile(name))
                  {
                    current = factory.create(name);
                    if (current != null)
                      return true;
                  }
                }
                return false;
              }
              @Override
              protected FileInfo getCurrent()
              {
                return current;
              }
            };
          }
        }
        // A URL that is not a directory yields null, and the aggregate skips it.
        return null;
      }
    };
    // The isNull check forces the source lookup now. When it reports null, the caller gets null
    // instead of an enumeration.
    if (!result.isNull())
      return result;
    return null;
  }
  /**
   * Returns the physical {@link File} instance corresponding to the
   * file with the given filename.
   * @param filename The name of the file whose physical file is to be returned.
   * @return If this file corresponds to one of the URLs pointing to the filename,
   * this method returns a file handle corresponding to that URL if that URL
   * is a file URL, or {@code null} otherwise.
   * If the filename corresponds to a system override file, this method returns a file
   * pointing to the system override below the expected directory specified by the
   * filename.
   * Otherwise, this method returns {@code null}.
   */
  @Override
  public File getPhysicalFile(String filename, PhysicalFileType fileType)
  {
    if (!isReservedFile(filename))
    {
      // For ANY and CURRENT, the first source URL is used if it is a "file" URL. ANY falls through
      // to the second switch when that yields nothing.
      switch (fileType)
      {
        case ANY:
        case CURRENT:
        {
          Enumeration<Url> urls = source.getUrls(filename);
          if (urls != null && urls.hasMoreElements())
          {
            Url url = urls.nextElement();
            if (url != null && url.getProtocol().equals("file"))
              return FileURLHandler.openFile(url.getRawUrl());
          }
          break;
        }
        default: // Nothing to do
      }
      // ANY and SYSTEM_OVERRIDE delegate to the source. A file-system source returns a handle even
      // for a missing file.
      switch (fileType)
      {
        case ANY:
        case SYSTEM_OVERRIDE:
          return source.getPhysicalFile(filename);
        default: // Nothing to do
      }
    }
    return null;
  }
  private static interface Filter
  {
    public boolean accept(URLHandler handler);
  };
}
