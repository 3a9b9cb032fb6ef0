/*
 * Kinds of physical file a provider may be asked for; ANY is what getPhysicalFile() passes by
 * default.
 */
package com.priraro.io;

public enum PhysicalFileType {
    CURRENT, SYSTEM_OVERRIDE, ANY
}
