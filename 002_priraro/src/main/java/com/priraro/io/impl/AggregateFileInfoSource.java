package com.priraro.io.impl;

import com.priraro.io.Url;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A file information source that itself uses a list of sources
 * to retrieve file handles.
 * @see #getUrls(String)
 * @see #getPhysicalFile(String)
 * @see #toString()
 */
class AggregateFileInfoSource implements FileInfoSource
{
  private List<FileInfoSource> sources;
  
  /**
   * Creates a new aggregator using the given source list.
   * @param sources The list of sources to use when retrieving
   * file handles.
   */
  public AggregateFileInfoSource(FileInfoSource ... sources)
  {
    // The list is fixed-size and backed by the varargs array.
    this.sources = Arrays.asList(sources);
  }
  /**
   * Creates a new aggregator using the given source list.
   * @param sources The list of sources to use when retrieving
   * file handles.
   */
  public AggregateFileInfoSource(List<FileInfoSource> sources)
  {
    // The list is kept as given, so later changes to it are seen by every lookup.
    this.sources = sources;
  }
  @Override
  public String toString()
  {
    return String.valueOf(sources);
  }
  /**
   * Retrieves a list of URLs corresponding to a list of sources.
   * @param filename The name of the file whose URLs are
   * to be retrieved.
   * @return The enumerated list of URLs.
   */
  @Override
  public Enumeration<Url> getUrls(final String filename)
  {
    // Yields the URLs of all sources, concatenated in list order. A source returning null adds
    // nothing. The source list is only read on the first element query.
    return new AggregateEnumerator<FileInfoSource, Url>()
    {
      @Override
      protected Enumeration<FileInfoSource> enumerateSource()
      {
        return Collections.enumeration(AggregateFileInfoSource.this.sources);
      }
      @Override
      protected Enumeration<Url> enumerateTarget(FileInfoSource target)
      {
        return target.getUrls(filename);
      }
    };
  }
  /**
   * Retrieves the first physical file corresponding to a list of sources.
   * @param filename The name of the file whose physical file is
   * to be retrieved.
   * @return One of the files from this source's list of sources
   * retrieved as though {@link FileInfoSource#getPhysicalFile(String)} was called on it.
   * @see FileInfoSource#getPhysicalFile(String)
   */
  @Override
  public File getPhysicalFile(String filename)
  {
    // The first non-null file wins, so list order sets precedence. Returns null when every source
    // returns null or the list is empty.
    for (FileInfoSource source: sources)
    {
      File file = source.getPhysicalFile(filename);
      if (file != null)
        return file;
    }
    return null;
  }
}
