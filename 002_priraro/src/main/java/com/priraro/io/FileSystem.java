package com.priraro.io;

import com.priraro.config.spi.SystemProvider;
import com.priraro.inject.Contract;

import java.io.File;
import java.io.IOException;

/**
 * This service provides access to the necessary virtual file locations to Magnet
 * runtime based files. Among others it provides access to these virtual locations:
 * <ul>
 * <li>data</li>
 * <li>bin</li>
 * <li>config</li>
 * </ul>
 * Most important, with this service, we define the notion of a location—a system
 * specific container for the file.
 */
@Contract
public interface FileSystem extends SystemProvider {
    /**
     * Gets the data directory from the file system. This takes into account if it is
     * remapped on a user by user basis.
     * 
     * @return A {@link com.priraro.io.FileInfo} representing a directory (that may not
     * exist) that may be used to save user relevant data.
     */
    public FileInfo getDataDirectory();
    
    /**
     * Gets a shared data directory, i.e.—a directory that provides a way to share
     * data across multiple users.
     * 
     * @return A {@link com.priraro.io.FileInfo} representing a directory (that may not
     * exist) that may be used to save shared relevant data.
     */
    public FileInfo getSharedDataDirectory();
    
    /**
     * Gets the configuration directory on the file system. This directory provides
     * a way to store persistent configuration, persisted settings for the different
     * components.
     * 
     * @return A {@link com.priraro.io.FileInfo} with a directory that may store
     * persistent configuration data.
     */
    public FileInfo getConfigDirectory();

    /**
     * Gets the bin directory container, a directory that holds the components—and their
     * resources—that is associated with remote addons or native extensions that may
     * be used with one or many components.
     * 
     * @return A {@link com.priraro.io.FileInfo} with the directory that holds native
     * extensions and addons.
     */
    public FileInfo getBinDirectory();
    
    /**
     * Gets the directory where data that is under our notion of lifetime exists. This
     * data can be destroyed on start or close of the system or very other specific moment.
     * 
     * @return A {@link com.priraro.io.FileInfo} with a directory that may store
     * temporary data.
     */
    public FileInfo getTempDirectory();
    
    /**
     * Gets the directory where components can persist their metadata. Example of this
     * data is a components' lock information, used to validate core revisions.
     */
    public FileInfo getMetaDirectory();
    
    /**
     * Gets a directory where a client component can copy its elements
     * into undisputed control of the core process.
     */
    public FileInfo getPublicDirectory();
    
    /**
     * Returns a plain java.io.File rather than a FileInfo. The prefix and suffix shape the name,
     * and failure surfaces as IOException.
     */
    public File createTempFile(String prefix, String suffix)
            throws IOException;
    
    /**
     * Also returns a plain File. IOException is thrown when the directory cannot be created.
     */
    public File createTempDirectory() throws IOException;
    
    /**
     * Determines if the path provided is absolute for this file system.
     * @param path A string that may be a valid path in the context of the file system.
     * @return A boolean value that provides a way to determine if a path is absolute.
     */
    public boolean isAbsolutePath(String path);
    
    /**
     * Gets a FileInfo object that refers to the provided absolute path in folder.
     * 
     * @param absoluteFolder The absolute path to the local folder in the file system.
     * @return A {@link com.priraro.io.FileInfo} object that refers to that folder, or
     * null if the folder does not exist.
     */
    public FileInfo openDir(File absoluteFolder, String path);
}
