/*
 * Predicate that decides whether a FileInfo entry is kept during enumeration or listing.
 */
package com.priraro.io;

public interface FileInfoFilter {
    boolean accept(FileInfo pathname);
}
