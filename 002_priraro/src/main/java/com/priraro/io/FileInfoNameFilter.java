/*
 * Predicate on an entry's parent directory and name, used when enumerating names.
 */
package com.priraro.io;

public interface FileInfoNameFilter {
    boolean accept(FileInfo parent, String name);
}
