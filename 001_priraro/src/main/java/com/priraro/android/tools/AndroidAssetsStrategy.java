/*
 * Defines a closeable asset strategy. It is set up with a project name, a default strategy and two
 * directories, is given assets one by one, reports whether each was handled, and finishes its work
 * on close.
 */
package com.priraro.android.tools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;

public interface AndroidAssetsStrategy extends Closeable {
    void initialize(String projectName, AndroidAssetsStrategy assetsDefaultStrategy, File combinedAssetsDirectoryFile, File generatedSourcedDirectoryFile);

    boolean generateOutputAsset(String qualifier, File target, List<String> values) throws IOException;
    @Override
    void close() throws IOException;
}
