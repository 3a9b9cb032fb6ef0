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
 * Provides access to standard directories.
 * For local process, directories come from system config
 */
@Version("2.2.0")
@Singleton
@SuppressWarnings({"UnusedDeclaration"})
public class DefaultFileSystem implements FileSystem {
    private final SystemConfiguration sysCfg;
    private final FileSystemExt ext;

    // Both collaborators come from the global Environment. Only the SystemConfiguration lookup
    // warns, because every directory method dereferences it; a missing extension is allowed and
    // open() handles null.
    public DefaultFileSystem() {
        this(fromEnv(SystemConfiguration.class, true),
                fromEnv(FileSystemExt.class, false)
        );
    }

    /**
     * Creates file system access object using the specified system configuration/environment
     *
     * @param sysCfg - system configuration provided
     * @param ext    - file system extensions
     */
    @Inject
    public DefaultFileSystem(SystemConfiguration sysCfg, FileSystemExt ext) {
        this.sysCfg = sysCfg;
        this.ext = ext;
    }

    /**
     * Creates file system access object using the specified system configuration/environment. The
     * file system extension is taken from the environment.
     *
     * @param sysCfg - system configuration provided
     */
    @Inject
    public DefaultFileSystem(SystemConfiguration sysCfg) {
        // The extension may resolve to null. open() then falls back to an aggregate source and the
        // default URL handlers.
        this(sysCfg, fromEnv(FileSystemExt.class, false));
    }

    /**
     * Static helper to retrieve one of the modules. To allow this class
     * having a default constructor we are falling back on the global accessor
     *
     * @param <T>            type of the object
     * @param sysProviderClass type of the object
     * @param warn           whether the environment should warn about a missing provider
     * @return auto-resolved object
     */
    private static <T extends SystemProvider> T fromEnv(Class<T> sysProviderClass, boolean warn) {
        return Environment.getInstance().getSystemProvider(sysProviderClass, warn);
    }

    @Override
    public FileInfo getDataDirectory() {
        // Each call builds a fresh FileInfo tree over the configured directory; nothing is cached
        // between calls.
        return openDir(sysCfg.getDataDirectory(), "data.dir");
    }

    @Override
    public FileInfo getConfigDirectory() {
        return openDir(sysCfg.getConfigurationDirectory(), "config.dir");
    }

    @Override
    public FileInfo getBinDirectory() {
        return openDir(sysCfg.getBinDirectory(), "bin.dir");
    }

    @Override
    public FileInfo getTempDirectory() {
        return openDir(sysCfg.getTempDirectory(), "tmp.dir");
    }

    @Override
    public FileInfo getMetaDirectory() {
        return openDir(sysCfg.getMetaDirectory(), "meta.dir");
    }

    @Override
    public FileInfo getPublicDirectory() {
        return openDir(sysCfg.getPublicDirectory(), "public.dir");
    }

    @Override
    public FileInfo openDir(File directory, String tag) {
        return open(Collections.singletonList(directory), tag);
    }

    /**
     * Opens directory as file information object with an empty tag
     * @param directory directory
     * @return constructed file info object for the directory
     */
    public FileInfo openDir(File directory) {
        return open(Collections.singletonList(directory), "");
    }

    /**
     * Opens fileName as file object
     *
     * @param fileName file name
     * @return the file information object
     */
    public FileInfo openFile(String fileName) {
        return openFile(new File(fileName));
    }

    /**
     * Opens file as file object
     *
     * @param file actual file object
     * @return the file information object
     */
    @SuppressWarnings("WeakerAccess")
    public FileInfo openFile(File file) {
        assert file.exists();
        assert !file.isDirectory();
        // The tree is rooted at the parent directory with an empty tag, and the file is then
        // looked up by its name. The asserts run only with -ea.
        return open(Collections.singletonList(file.getParentFile()), "").getFile(file.getName());
    }
    /**
     * Builts a file info tree from a set of directories
     *
     * @param directories list of directories
     * @return the file info object doing derived search in the directories
     */
    private FileInfo open(List<File> directories, String tag) {
        // Directory sources are added ahead of the classpath source for the tag. Handlers are
        // added in order: plain file URLs first, then jar URLs.
        List<FileInfoSource> providers = new LinkedList<>();
        for (File directory : directories)
            providers.add(new FileSystemFileInfoSource(directory));
        providers.add(new ClasspathFileInfoSource(tag));

        List<URLHandler> handlers = new LinkedList<>();
        handlers.add(new FileURLHandler());
        handlers.add(new JarURLHandler(true));

        return open(directories, tag, providers, handlers);
    }

    @SuppressWarnings("WeakerAccess")
    public FileInfo open(List<File> directories, String tag, List<FileInfoSource> providers, List<URLHandler> handlers) {
        // The extension gets a read-only view, so it cannot change the caller's directory list.
        directories = Collections.unmodifiableList(directories);
        FileInfoSource source = null;
        if (null != ext) {
            // The extension may return a null source, which falls back to the aggregate below. It
            // must always return a non-null handler list.
            source = ext.buildSource(sysCfg, directories, tag, providers);
            handlers = ext.buildUrlHandlers(sysCfg, directories, tag, handlers);
            assert null != handlers;
        }
        if (null == source)
            source = new AggregateFileInfoSource(providers);
        FileInfoProvider provider = new DefaultFileInfoProvider(source, handlers);
        // An empty relative path makes this FileInfo the root of the combined sources.
        return new FileInfo(tag, provider, "");
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
        // Temporary files go into the configured temp directory, not java.io.tmpdir.
        return File.createTempFile(prefix, suffix, sysCfg.getTempDirectory());
    }

    @Override
    public File createTempDirectory() throws IOException {
        // A unique temp file is created to reserve the name, then replaced by a directory of the
        // same name. The empty suffix, unlike null, stops ".tmp" from being appended.
        File file = File.createTempFile("magnet-", "", sysCfg.getTempDirectory());
        file.delete();
        file.mkdir();
        return file;
    }

    @Override
    public boolean isAbsolutePath(String path) {
        // accept both separator styles as well as the current OS separator
        if (path.startsWith("/") || path.startsWith("\\") || path.startsWith(File.separator))
            return true;
        // Drive-letter paths such as "C:\x" and URLs with a scheme return false here.
        return false;
    }
}
