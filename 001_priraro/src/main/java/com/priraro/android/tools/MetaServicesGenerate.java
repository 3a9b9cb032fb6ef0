package com.priraro.android.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 *
 * Given a directory containing a number of jars, and optionally
 * a mergeDir, further supplemented by classes (where apt writes
 * service files by and large), combine individual files relative
 * to a targets and generate an assets/ virtual directory 
 * collecting all these files, each of which contains a list of
 * classes of interest to Magnet.  After generating all these 
 * files (possibly merged), copy all of these files to outputDir.
 *
 */
public class MetaServicesGenerate {
    /**
     * This is a constant true, so every debug call prints to stdout and logs at INFO, and error
     * always logs as well as printing.
     */
    private static final boolean DEBUG = true;
    private static final Collection<String> assetTargets;
    static {
        String assetTargetArray[] = {
                "META-INF/services/",
                "META-INF/configured-services/",
                "META-INF/config-beans/",
                "config.dir/", 
                "data.dir/", 
                "public.dir/", 
                "meta.dir/" };
        // LinkedHashSet keeps this order, which processInput(File) relies on when it takes the
        // first matching prefix. Every target ends in "/", so a match is on a directory boundary.
        assetTargets = new LinkedHashSet<String>(Arrays.asList(assetTargetArray));
    }
    private File outputDirFile;
    private File backupDirFile;
    private File mergeDirFile;
    
    private static final Logger logger = Logger.getLogger(MetaServicesGenerate.class.getSimpleName());
    
    /**
     *   map of output filename to java classnames/service implementations to collect in that file. 
     */
    private HashMap<File, ArrayList<String>> fileToServices = new HashMap<File, ArrayList<String>>();

    /**
     * Process the inputLibDir to extract service files from and merge with to the mergeDir to write to
     * collecting all service files from the classDir/ generated classes directory, if needed.
     * 
     * @param inputLibDir
     *            Input directory for jar files to extract service files from.
     * @param mergeDir
     *            Directory for existing service files to merge with. Can be null if nothing to
     *            merge.
     * @param classDir
     *            Directory where generated class files (typically unpacked jars) are. Expect to
     *            find "classes/META-INF" directory in <code>classDir</code>.
     * @param outputDir
     *            - May be naught if and only if mergeDir is not null, because in this case,
     *            output is in mergeDir.
     * 
     * @return true if successful, else false
     */
    public boolean generate(String inputLibDir, String mergeDir, String classDir, String outputDir)
    {
        //get any pre-existing assets
        if (mergeDir != null && !mergeDir.isEmpty()) {
            mergeDir = stripEndingSlash(mergeDir);
            this.mergeDirFile = new File(mergeDir);
        }
        
        //this whole body is in fact wrapped in a try/rollback block
        //this is because anything going wrong should both report through
        //error and rollback changes to the filesystem(!)
        //this prevents possible side effects of a failed run
        try {
            // The else branch is taken only when a merge dir exists and the output dir is either
            // empty or canonically the same directory. Canonicalisation can throw IOException,
            // which leads to the rollback below.
            if (outputDir != null && !outputDir.isEmpty() && (this.mergeDirFile == null
                    || !new File(stripEndingSlash(outputDir)).getCanonicalFile().equals(this.mergeDirFile.getCanonicalFile()))
                    || this.mergeDirFile == null) {
                // each case of the following requires outputDir to be
                // specified
                if (outputDir == null || outputDir.isEmpty()) {
                    // Reached only when there is no merge dir and no output dir.
                    error("missing -mergedir or -outdir", null);
                    return false;
                }
                // start from an empty output directory
                outputDir = stripEndingSlash(outputDir);
                this.outputDirFile = new File(outputDir);
                // Whatever was in a separate output dir is deleted without a backup, so
                // restoreBackup cannot bring it back.
                FileUtils.deleteQuietly(this.outputDirFile);
                this.outputDirFile.mkdirs();
            }
            else {
                // := outputDir==mergeDir && mergeDir != null
                // back up the merge dir for later rollback if something goes wrong
                if (this.mergeDirFile.exists()) {
                    // The backup is a sibling of the merge dir, for example "assets" becomes
                    // "assets_" plus the current millis. That means its parent already exists,
                    // which the single-level mkdir in copyFile requires.
                    this.backupDirFile = new File(mergeDir + "_" + System.currentTimeMillis());
                    copyFile(this.mergeDirFile, this.backupDirFile);
                }
                else {
                    this.mergeDirFile.mkdirs();
                }
                // This is the same object, not a copy. copyExistingAssets relies on that with a
                // reference comparison to skip copying a directory onto itself.
                this.outputDirFile = this.mergeDirFile;
            }
            debug("Processing libdir:" + inputLibDir);
            debug("Processing mergeDir:" + mergeDir);
            debug("Processing outputDir:" + this.outputDirFile.getAbsolutePath());

            //below request output from prior run from same output directory
            if (this.mergeDirFile != null) {
                // The merge dir is read first, so its lines come first in each file and win the
                // first-occurrence order when duplicates are dropped at write time.
                processExistingDir(this.mergeDirFile);
            }

            // inputLibDir must not be null. A path that is not a directory yields no jars.
            File inputDirFile = new File(inputLibDir);
            File[] jarFiles = inputDirFile.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }

            });

            for (File jarFile : null == jarFiles ? new File[0] : jarFiles) {
                processInput(jarFile);
            }
            
            if (classDir != null && !classDir.isEmpty()) {
                File classesDirFile = new File(classDir);
                processClassesDir(classesDirFile);
            }
            
            copyExistingAssets(); // before the merged files, so that they are not overwritten
            
            generateOutputAssets();

        }
        catch (IOException e) {
            //IO errors should have already been reported through error
            //we need to rollback ops already done
            try {
                restoreBackup();
            }
            catch (IOException x) {
                error("Failed to restore backup", x);
            }
            return false;
        }
        
        return true;
    }

    /**
     * <p>
     * If any assets already existed, the idea is to not to disturb them,
     * merging and making more at will.  This is done by processing
     * the target dir like another jar (or some classes), adding their
     * contents to the results as well as anything generated (above).
     * </p>
     * <p>
     * Up until this moment, the tool insists on no side-effect and great care
     * has been taken to not overwrite any files which aren't clear by intended
     * generation
     * </p>
     */
    private void copyExistingAssets() throws IOException {
        
        // Runs before generateOutputAssets, so every merged file written afterwards replaces its
        // raw copy. Those merged files already include the merge dir's lines.
        if (mergeDirFile != null && outputDirFile != mergeDirFile) {
            copyFile(this.mergeDirFile, this.outputDirFile);
        }
    }

    /**
     * Restore backups of pre-existing stuff if any.
     * This is only for the special case of when (!) something
     * goes wrong (we crash).
     * @throws IOException
     */
    private void restoreBackup() throws IOException {
        // A backup exists only when writing into a pre-existing merge dir. In every other case a
        // failure leaves partial output in place.
        if (this.backupDirFile != null && this.mergeDirFile != null) {
            FileUtils.deleteQuietly(this.mergeDirFile);
            copyFile(this.backupDirFile, this.mergeDirFile);
        }
    }

    /**
     * Only one trailing "/" is removed. "a//" becomes "a/", and backslashes are left alone.
     */
    private String stripEndingSlash(String input) {
        String output;
        if (input == null || !input.endsWith("/")) {
            output = input;
        }
        else {
            output = input.substring(0, input.length() - 1);
        }
        return output;
    }

    /**
     * Process the folder relative to target location such that
     * any classes found by appending any target (in targetSet) 
     * end up in fileToService for eventual output.
     * 
     * @param parentDirFile Directory used as root for looking for targets collecting there contents
     * into the fileToService collection.  This is typically a directory formerly made of 
     * this processor in a previous "pass" 
     * @throws IOException
     */
    protected void processExistingDir(File parentDirFile) throws IOException {

        for (String target : assetTargets) {
            processOneRelativeDir(parentDirFile, target);
        }
    }

    /**
     * process the .jar file inputLibFile and populate fileToService 
     * with classes of interest collected under associated paths in the jar 
     * @param inputLibFile
     * @throws IOException
     */
    protected void processInput(File inputLibFile) throws IOException {
        
        debug("*** WORKING ON: " + inputLibFile);
        JarFile jarFile = null;
        try {
            // A directory whose name ends in ".jar" is skipped.
            if (inputLibFile.isDirectory()) {
                return;
            }
            jarFile = new JarFile(inputLibFile);

            Enumeration<JarEntry> en = jarFile.entries();

            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();

                if (entry.isDirectory() || null == entry) {
                    continue;
                }

                String name = entry.getName();
                for (String target : assetTargets) {
                    debug("*** WORKING ON: " + inputLibFile + " : " + target);
                    // Each entry is taken once, under the first target it starts with.
                    if (name.startsWith(target)) {
                        processInput(jarFile, entry);
                        break;
                    }
                }
            }

        }
        catch (IOException e) {
            error("unable to process " + inputLibFile, e);
            throw e;
        }
        finally {
            if (null != jarFile) {
                try {
                    jarFile.close();
                }
                catch (IOException e) {
                    error("unable to close " + inputLibFile, e);
                }
            }
        }
    }

    
    /**
     * The stream is closed by processInput(String, InputStream).
     */
    protected void processInput(JarFile jarFile, JarEntry entry) throws IOException {
        InputStream is = jarFile.getInputStream(entry);
        processInput(entry.getName(), is);
    }

    /**
     * populate fileToService collection of names to service implementations
     * scraping entry/in for services
     * @param entryName
     * @param is
     * @throws IOException
     */
    protected void processInput(String entryName, InputStream is) throws IOException {

        // Every line, blank ones included, is appended in read order. An empty source adds no map
        // key, so it produces no output file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            // This is resolved before any reading. An entry that escapes the output dir aborts the
            // whole run through an IOException.
            File target = resolveOutputFile(entryName);
            String line;
            while (null != (line = reader.readLine())) {
                ArrayList<String> entryNames;
                if (this.fileToServices.containsKey(target)) {
                    entryNames = this.fileToServices.get(target);
                }
                else {
                    entryNames = new ArrayList<String>();
                    this.fileToServices.put(target, entryNames);
                }

                entryNames.add(line);
            }

        }
        finally {
            is.close();
        }

    }

    /**
     * Maps an entry name to its file under the output dir and rejects names such as
     * "META-INF/services/../../x" that canonicalise outside it.
     */
    private File resolveOutputFile(String entryName) throws IOException {
        File target = new File(this.outputDirFile, entryName);
        String base = this.outputDirFile.getCanonicalPath();
        // Without the trailing separator, a base of "/tmp/out" would also accept "/tmp/outside/x".
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(base)) {
            error("entry is outside of output directory: " + entryName, null);
            throw new IOException("entry is outside of output directory: " + entryName);
        }
        return target;
    }
    
    /**
     * Process the classes in generatedDir for "services" and add to fileToService collection
     * @param generatedDir
     * @throws IOException
     */
    private void processClassesDir(File generatedDir) throws IOException {
        // Service files are expected under a "classes" subdirectory of the given dir.
        File target = new File(generatedDir, "classes");

        for (String relativeDir : assetTargets) {
            processOneRelativeDir(target, relativeDir);
        }
    }

    private void processOneRelativeDir(File parentDirFile, String relativeDir) throws IOException {
        if (!parentDirFile.exists()) {
            debug(parentDirFile.getAbsolutePath() + " does not exist - skipping");
            return;
        }

        File relativeFile = new File(parentDirFile, relativeDir);
        if (!relativeFile.exists()) {
            debug(relativeFile.getAbsolutePath() + " does not exist - skipping");
            return;
        }

        try {
            for (File file : relativeFile.listFiles()) {
                debug("looking at local " + file);
                if (file.isDirectory()) {
                    // The path stays relative to parentDirFile, so nested files keep their full
                    // subpath in the output.
                    processOneRelativeDir(parentDirFile, relativeDir + "/" + file.getName());
                    continue;
                }
                processInput(relativeDir + "/" + file.getName(), new FileInputStream(file));
            }
        }
        catch (IOException e) {
            error("unable to process " + parentDirFile, e);
            throw e;
        }
    }
    
    /**
     * Generate assets from fileToService
     * @throws IOException
     */
    protected void generateOutputAssets() throws IOException {
        //the whole point of the tool is this:
        //we have a collection fileToService that maps from a filename to lines intended
        //to ultimately end up as the content of output file with path outputDir/filename
        // This loop acts as transfer.

        for (Map.Entry<File, ArrayList<String>> e : this.fileToServices.entrySet()) {
            File target = e.getKey();
            debug("writing " + target);
            ArrayList<String> entries = e.getValue();

            try {
                // The parent is never null, because resolveOutputFile placed target inside
                // outputDirFile.
                target.getParentFile().mkdirs();
                FileOutputStream os = new FileOutputStream(target);
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
                try {
                    // Duplicates are dropped while keeping the first occurrence, so the original
                    // order is preserved. Any existing file at this path is overwritten.
                    HashSet<String> lines = new HashSet<String>();
                    for (String value : entries) {
                        if (lines.contains(value)) {
                            continue;
                        }
                        pw.println(value);
                        lines.add(value);
                    }
                }
                finally {
                    pw.close();
                    os.close();
                }

            }
            catch (IOException x) {
                error("unable to process " + target, null);
                throw x;
            }
        }

    }
    
    /**
     * Recursively copy srcPath => dstPath (file or dir)
     * Skip any directories that are named .svn
     * 
     * @param srcPath
     *            what to copy
     * @param dstPath
     *            place to copy it to
     */
    private void copyFile(File srcPath, File dstPath) throws IOException {
        // Check if the directory exists. Recurse and copy if needed.
        if (srcPath.isDirectory()) {
            // ".svn" directories are skipped at every depth, not just the top.
            if (srcPath.getName().equals(".svn")) {
                return;
            }

            // Make the destination path /a/b/c if required
            if (!dstPath.exists()) {
                // This is a single-level mkdir, so dstPath's parent must already exist. The
                // recursion creates each level before descending into it.
                dstPath.mkdir();
            }

            // Now copy the children of this source path
            String[] files = srcPath.list();
            for (int i = 0; i < files.length; i++) {
                copyFile(new File(srcPath, files[i]), new File(dstPath, files[i]));
            }
        }
        else {
            // Copy file
            debug("Copying File: " + srcPath + " to " + dstPath);
            try {
                InputStream is = new FileInputStream(srcPath);
                FileOutputStream os = new FileOutputStream(dstPath);
                try {
                    byte[] inBuffer = new byte[1024];
                    int readBytes;
                    while ((readBytes = is.read(inBuffer)) > 0) {
                        os.write(inBuffer, 0, readBytes);
                    }
                }
                finally {
                    is.close();
                    os.close();
                }

            }
            catch (IOException x) {
                error("unable to process " + srcPath, null);
                throw x;
            }
        }
    }

    protected void debug(String msg) {
        if (DEBUG) {
            System.out.println(msg);
            logger.log(Level.INFO, msg);
        }
    }

    /**
     * Messages always go to stderr. The logger is used only while DEBUG is set.
     */
    protected void error(String msg, Throwable t) {
        System.err.println(msg);
        if (DEBUG) {
            if (null == t) {
                logger.log(Level.SEVERE, msg);
            }
            else {
                logger.log(Level.SEVERE, msg, t);
            }
        }

    }

}
