package com.priraro.io;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

import java.io.File;
import java.io.IOException;

/**
 * FileSystem presents access to the folders and resources on the file system
 * allowed under the current execution context.
 */
@Contract
public interface FileSystem extends SystemProvider {

    /**
     * Returns directory where the deployment data can be placed.
     *
     * @return file info representing the directory
     */
    FileInfo getDataDirectory();

    /**
     * Returns directory where the deployment-specific configuration and startup
     * files are placed.
     *
     * @return file info representing the directory
     */
    FileInfo getConfigDirectory();

    /**
     * Returns directory where the executables and libraries are located.
     *
     * @return file info representing the directory
     */
    FileInfo getBinDirectory();

    /**
     * Returns directory that should be used for temporary files. It is <b>not</b>
     * a normal system temporary directory.
     *
     * @return file info representing the directory
     */
    FileInfo getTempDirectory();

    /**
     * Returns directory that should be used for storing metadata, such as
     * caches or other information that is used by the platform.
     *
     * @return file info representing the directory
     */
    FileInfo getMetaDirectory();

    /**
     * Returns a publicly available directory that contains the files to be
     * exposed outside of the system.
     *
     * @return file info representing the directory
     */
    FileInfo getPublicDirectory();

    /**
     * Returns a resource to the temporary file under the specified name in the
     * temporary directory.
     *
     * @param prefix the prefix of the temporary file
     * @param suffix the file extension (such as, ".tmp")
     * @return information about the temporary file
     */
    File createTempFile(String prefix, String suffix) throws IOException;

    /**
     * Creates a randomly named temporary directory in the temporary directory.
     *
     * @return information about the temporary directory
     */
    File createTempDirectory() throws IOException;

    /**
     * Returns true if the given path is absolute. At the root level
     * of the file system access this will always be true, but within the
     * internal or external folder subtree it might be only true of
     * paths that start with "/".
     *
     * @param path a vendor-specific path
     * @return true if the path is absolute relative to the root access level
     */
    boolean isAbsolutePath(String path);

    /**
     * Constructs a file information object from an existing folder tied to a tag.
     *
     * @param directory directory to be enclosed in the object
     * @param tag       string tag
     * @return a valid file object
     */
    FileInfo openDir(File directory, String tag);
}
