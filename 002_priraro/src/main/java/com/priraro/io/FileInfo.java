/*
 * Represents a path in a virtual file system and hands every question about it to a
 * FileInfoProvider. The constructor normalizes the joined path so it starts with a slash and never
 * ends with one, except for the root. Children, parents and enumerated entries reuse the same tag
 * and provider. Listing goes through the provider's enumerateFiles with a factory that builds
 * child objects and applies filters, while streams, size and dates come from the provider's URL
 * enumeration, mostly from its first element.
 */
package com.priraro.io;

import com.priraro.common.NanoUtils;
import com.priraro.io.api.FileInfoFactory;
import com.priraro.io.api.FileInfoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * This class provides a replacement for {@link java.io.File}. It adds the
 * functionality interfaces and meaning to files that was not there before,
 * including,
 * <ul>
 * <li>data validation</li>
 * <li>virtualization</li>
 * <li>URL determination</li>
 * <li>jar entry navigation</li>
 * <li>proper service existence determination</li>
 * </ul>
 *
 * The way we achieve this is by allowing the FileSystem implementation, which
 * is a {@link com.priraro.config.spi.SystemProvider}, to determine how to
 * provide files for the platform.
 */
public class FileInfo implements Comparable<FileInfo> {

    public static final String TAG_DIR_LIST = "dir.lst";
    /**
     * Carried into every derived object and shown by toString, but not part of equals, hashCode or
     * compareTo.
     */
    private String tag;
    /**
     * Normalized absolute path: it starts with '/' and ends with '/' only when it is the root
     * itself.
     */
    private String path;
    private FileInfoProvider provider;

    public FileInfo(String tag, FileInfoProvider provider, String root, String... paths) {
        this.tag = tag;
        this.provider = provider;
        String newPath = NanoUtils.combinePaths(root, NanoUtils.combinePaths(paths));
        // Any doubled slash in the joined result is treated as an empty segment and rejected
        // before normalization.
        if (newPath.contains("//")) {
            throw new IllegalArgumentException("Empty path part detected");
        }
        StringBuilder sb = new StringBuilder(newPath);
        if (sb.length() == 0 || sb.charAt(0) != '/') {
            sb.insert(0, '/');
        }
        // Forces a leading slash and strips one trailing slash except from the root, so "a/b/"
        // becomes "/a/b", an empty path becomes "/", and "/" stays as it is.
        if (sb.length() > 1 && sb.charAt(sb.length() - 1) == '/') {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.path = sb.toString();
        this.provider = provider;
    }

    public FileInfo(FileInfo parent, String... paths) {
        this(parent.tag, parent.provider, parent.getPath(), paths);
    }

    public String getParent() {
        if (this.path.length() == 1) {
            return null; /* parent of / */
        }
        // For "/a/b" the last slash is at index 2, giving "/a"; for "/a" it is at index 0, giving
        // the root.
        int idx = this.path.lastIndexOf('/');
        if (idx == 0) {
            return "/";
        }
        return this.path.substring(0, idx);
    }

    public String getName() {
        if (path.length() == 1) {
            return ""; /* always the name of /; Unix. */
        }
        // For "/a/b" this yields "b"; normalization removes any trailing slash, so the name is
        // never empty here.
        int idx = this.path.lastIndexOf('/');
        return this.path.substring(idx + 1);
    }

    /**
     * Builds a FileInfo from getParent() with the same tag and provider; getParent() is null for
     * the root.
     */
    public FileInfo getParentFile() {
        String r = getParent();
        FileInfo f = new FileInfo(this.tag, this.provider, r);
        return f;
    }

    /**
     * Gets the path for this file.
     *
     * @return A {@link java.lang.String} with the path represented by this
     * object.
     */
    public String getPath() {
        return this.path;
    }

    public FileInfo getFile(String... paths) {
        return new FileInfo(this, paths);
    }

    public boolean exists() {
        return this.provider.exists(this.path);
    }

    public List<FileInfo> listFiles() {
        return listFiles(null);
    }

    /**
     * Collects the filtered enumeration eagerly; a null from the provider is passed through as
     * null, not as an empty list.
     */
    public List<FileInfo> listFiles(FileInfoFilter filter) {
        Enumeration<FileInfo> eo = enumerateFiles(filter);
        if (eo != null) {
            return Collections.list(eo);
        }
        return null;
    }

    public List<String> list() {
        return list(null);
    }

    public List<String> list(FileInfoNameFilter filter) {
        Enumeration<String> eo = enumerate(filter);
        if (eo != null) {
            return Collections.list(eo);
        }
        return null;
    }

    public Enumeration<FileInfo> enumerateFiles() {
        return enumerateFiles(null);
    }

    public Enumeration<FileInfo> enumerateFiles(final FileInfoFilter filter) {
        // The provider drives enumeration and calls create with each entry's path, which is joined
        // onto this path to form the child.
        return this.provider.enumerateFiles(this.path, new FileInfoFactory() {
            @Override
            public FileInfo create(String path) {
                FileInfo resultFile = new FileInfo(FileInfo.this.tag, FileInfo.this.provider,
                        NanoUtils.combinePaths(FileInfo.this.path, path));
                // Rejected entries go back to the provider as null; a null filter accepts
                // everything.
                if (filter != null) {
                    if (!filter.accept(resultFile)) {
                        resultFile = null;
                    }
                }
                return resultFile;
            }
        });
    }

    public Enumeration<String> enumerate() {
        return enumerate(null);
    }

    public Enumeration<String> enumerate(final FileInfoNameFilter filter) {
        // The name filter is adapted to a FileInfoFilter that receives each child's parent object
        // and last segment, so filtering happens during enumeration.
        final Enumeration<FileInfo> files = enumerateFiles(filter == null ? null : new FileInfoFilter() {
            @Override
            public boolean accept(FileInfo pathname) {
                return filter.accept(pathname.getParentFile(), pathname.getName());
            }
        });
        if (files != null) {
            return new Enumeration<String>() {
                @Override
                public boolean hasMoreElements() {
                    return files.hasMoreElements();
                }

                @Override
                public String nextElement() {
                    return files.nextElement().getName();
                }
            };
        }
        return null;
    }

    /**
     * Gets the {@link PhysicalFileSource} for this {@link FileInfo} object.
     *
     * @return {@link PhysicalFileSource#NONE} if the file has no URL,
     * {@link PhysicalFileSource#UNKNOWN} if the URL protocol is neither jar
     * nor file, otherwise the matching {@link PhysicalFileSource}.
     */
    public PhysicalFileSource getPhysicalSource() {
        // Only the first URL from the provider decides the source.
        Url url = getUrl();
        if (url != null) {
            String protocol = url.getProtocol();
            if (protocol.equals("jar")) {
                return PhysicalFileSource.JAR;
            } else if (protocol.equals("file")) {
                return PhysicalFileSource.FILE_SYSTEM;
            } else {
                return PhysicalFileSource.UNKNOWN;
            }
        }
        return PhysicalFileSource.NONE;
    }

    public Url getUrl() {
        Enumeration<Url> urls = this.provider.getUrls(this.path);
        // Returns the first URL, or null when the provider has none or returns null.
        return urls != null && urls.hasMoreElements() ? urls.nextElement() : null;
    }

    public List<Url> listURLs() {
        Enumeration<Url> urls = this.provider.getUrls(this.path);
        // Unlike enumerateURLs, an empty enumeration is reported as null rather than as an empty
        // list.
        return urls != null && urls.hasMoreElements() ? Collections.list(urls) : null;
    }

    public Enumeration<Url> enumerateURLs() {
        return this.provider.getUrls(this.path);
    }

    public InputStream openStream() throws IOException {
        Enumeration<Url> urls = this.provider.getUrls(this.path);
        if (null == urls || !urls.hasMoreElements()) {
            // No URL at all is reported as a missing file, distinct from the exhausted-options
            // failure below.
            throw new FileNotFoundException(getPath());
        }
        // URLs are tried in provider order; a null stream moves on to the next, and the last
        // thrown exception becomes the cause of the final IOException, or there is no cause if
        // every URL only returned null.
        Exception last = null;
        while (urls.hasMoreElements()) {
            Url url = urls.nextElement();
            try {
                InputStream is = url.openStream();
                if (null == is) {
                    continue;
                } else {
                    return is;
                }
            } catch (Exception ex) {
                last = ex;
            }
        }
        throw new IOException("exhausted options: " + this.path, last);
    }

    public File getPhysicalFile() {
        return getPhysicalFile(PhysicalFileType.ANY);
    }

    public File getPhysicalFile(PhysicalFileType type) {
        return this.provider.getPhysicalFile(this.path, type);
    }

    public Date getLastModified() {
        // Uses the first URL only; a missing URL and an IOException both yield null rather than a
        // date.
        Url url = getUrl();
        if (url != null) {
            try {
                long date = url.getLastModified();
                return new Date(date);
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    public long getSize() {
        // -1 covers both no URL and a failed lookup, so callers cannot tell these apart.
        Url url = getUrl();
        if (url != null) {
            try {
                return url.getContentLength();
            } catch (IOException ex) {
                return -1;
            }
        }
        return -1;
    }

    public boolean isFile() {
        // The flag selects the kind checked: false asks for a plain file here, true asks for a
        // directory in isDirectory.
        return this.provider.checkType(this.path, false);
    }

    public boolean isDirectory() {
        return this.provider.checkType(this.path, true);
    }

    @Override
    public int hashCode() {
        // Combines the provider and the path, the same two fields equals compares; the tag is left
        // out of both.
        return this.provider.hashCode() ^ this.path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileInfo other = (FileInfo) obj;
        if (!this.path.equals(other.path)) {
            return false;
        }
        if (!this.provider.equals(other.provider)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "FileInfo{tag=" + tag + "; path=" + this.path + '}';
    }

    @Override
    public int compareTo(FileInfo o) {
        // Orders by path alone, so objects from different providers with equal paths compare as 0
        // even though equals treats them as different.
        return this.path.compareTo(o.path);
    }
}
