/*
 * Does nothing: initialize and close are empty, and generateOutputAsset returns false for every
 * asset, so no asset is ever written or recorded and each one is reported as unhandled.
 */
package com.priraro.android.tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

// performs no actions to map the various services
public class AndroidAssetsNopStrategy implements AndroidAssetsStrategy {
    @Override
    public void initialize(String projectName, AndroidAssetsStrategy assetsDefaultStrategy, File combinedAssetsDirectoryFile, File generatedSourcedDirectoryFile) {
    }

    @Override
    public boolean generateOutputAsset(String qualifier, File target, List<String> values) throws IOException {
        return false;
    }

    @Override
    public void close() throws IOException {
    }
}
