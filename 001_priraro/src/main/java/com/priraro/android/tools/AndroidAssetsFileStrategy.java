/*
 * Writes each asset as a UTF-8 text file at its target path and returns true for every asset. It
 * keeps the path of each file it writes, and close logs that list. initialize must run first,
 * because it stores the combined assets directory that generateOutputAsset creates.
 */
package com.priraro.android.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

public class AndroidAssetsFileStrategy implements AndroidAssetsStrategy {
    /**
     * Each path is stored with a leading newline and tab, so the logged list shows one path per
     * line.
     */
    private List<String> generated = new LinkedList<String>();
    private File combinedAssetsDirectoryFile;

    @Override
    public void initialize(String projectName, AndroidAssetsStrategy assetsDefaultStrategy, File combinedAssetsDirectoryFile, File generatedSourcedDirectoryFile) {
        // default use of the factory should be this strategy
        assert this==assetsDefaultStrategy;
        this.combinedAssetsDirectoryFile = combinedAssetsDirectoryFile;
    }

    @Override
    public boolean generateOutputAsset(String qualifier, File target, List<String> values) throws IOException {
        // The combined directory is created even when the target lies outside it; the target's own
        // parent folders are made on the next line.
        if(!combinedAssetsDirectoryFile.exists()) {
            combinedAssetsDirectoryFile.mkdirs();
        }
        target.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(target);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        try {
            for(String value : values) {
                // Null entries are skipped rather than written as a "null" line, so an empty or
                // all-null list gives an empty file.
                if(null != value) {
                    pw.println(value);
                }
            }
        } finally {
            // Closing the PrintWriter flushes its buffered text into the stream before the file is
            // released.
            pw.close();
            os.close();
        }
        generated.add("\n\t" + target.getPath());
        // Returning true tells the caller this asset was handled.
        return true;
    }

    @Override
    public void close() throws IOException {
        AndroidBuildTool.log("Generated: " + generated);
    }
}
