/*
 * Where a file's first URL points: none, a jar, the file system, or another protocol.
 */
package com.priraro.io;

public enum PhysicalFileSource {
    NONE, JAR, FILE_SYSTEM, UNKNOWN
}
