/*
 * Builds Android asset support from jars and class directories in a fixed sequence of optional
 * phases. It collects text files under a set of known resource prefixes and merges their non-blank
 * lines per target file in a shared map. It then hands each merged file to a pluggable output
 * strategy, which writes into a combined assets directory and a generated source directory. Later
 * phases compile the generated sources with an external javac, pack the resulting classes into a
 * jar, and copy an existing assets directory into the combined one. Callers set directories and
 * flags through setters; run() then executes whichever phases were requested.
 */
package com.priraro.android.tools;

import com.priraro.common.MVMap;
import com.priraro.sysprop.SysProp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Configured through setters and want* flags, then executed once via run(); fields filled during
 * generateSource (the merged map) are read by no other phase.
 */
public class AndroidBuildTool implements Runnable {
  /**
   * Evaluates to "debug" plus the simple class name; it is both the key DEBUG is read from and the
   * -D name suggested in the generateClass failure message.
   */
  public static final String DEBUG_TAG = "debug" + AndroidBuildTool.class.getSimpleName();

  /**
   * Read once when the class loads, so changing the property later has no effect on this run.
   */
  public static final boolean DEBUG = SysProp.isSet(DEBUG_TAG, false);

  public static final boolean ALWAYS_GENERATE_ASSET_VIA_DEFAULT_STRATEGY = false;

  private static final Logger logger = Logger.getLogger(AndroidBuildTool.class.getSimpleName());

  // asset locations under the classpath to collect; maintained by hand
  private static final Collection<String> assetTargets = new LinkedHashSet<String>(Arrays.asList(
    "META-INF/services/",
    "META-INF/configured-services/",
    "META-INF/config-beans/",
    "config.dir/",
    "data.dir/",
    "public.dir/",
    "meta.dir/"));

  private static final boolean VALIDATE_CLASSES_CREATED = true;

  /**
   * Static, so verbose() on any instance switches console output for every instance in the same
   * class loader.
   */
  private static boolean wantLog = true;

  /**
   * Lower-case aliases accepted by setGeneratedSourceStrategy in place of a fully qualified class
   * name.
   */
  private static final Map<String, Class<?>> shortNames = new HashMap<String, Class<?>>();

  static {
    shortNames.put("java", AndroidAssetsJavaStrategy.class);
    shortNames.put("file", AndroidAssetsFileStrategy.class);
    shortNames.put("none", AndroidAssetsNopStrategy.class);
  }

  /**
   * Off sends log() messages to the logger at FINE instead of standard output.
   */
  public void verbose(boolean verbose) {
    wantLog = verbose;
  }

  boolean wantClean;

  public void wantClean() {
    this.wantClean = true;
  }

  /**
   * Deletes only the known asset subtrees under the combined directory, leaving any other content
   * in it; a missing subtree is skipped, and a failed delete aborts with a RuntimeException.
   */
  public void clean() {
    if (null == combinedAssetsDirectory) {
      throw new IllegalArgumentException("'combinedAssetsDirectoryFile' is expected");
    }

    for (String assetTarget : assetTargets) {
      File path = new File(combinedAssetsDirectory, assetTarget);
      if (path.exists()) {
        log("Cleaning: " + path);

        try {
          FileUtils.deleteDirectory(path);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  boolean wantGeneratedSources;

  public void wantGeneratedSource() {
    this.wantGeneratedSources = true;
  }

  private String projectName = "";

  public void setProjectName(String name) {
    // Null becomes the empty string, so strategies always receive a non-null project name.
    this.projectName = null == name ? "" : name;
  }

  /**
   * Strategy used to generate output for the collected assets; when not set, the default java strategy is used.
   */

  private AndroidAssetsStrategy assetsStrategy;

  // only used if the assetsStrategy is not provided; never set to null
  private final AndroidAssetsStrategy assetsDefaultStrategy = new AndroidAssetsJavaStrategy();

  /**
   * @param androidAssetsStrategyClassName - name of class or short name (java, file, none) that references AndroidAssetStrategy impl
   */

  public void setGeneratedSourceStrategy(String androidAssetsStrategyClassName) {
    // A null argument leaves the current strategy unchanged.
    if (null != androidAssetsStrategyClassName) {
      androidAssetsStrategyClassName = androidAssetsStrategyClassName.trim();
      // Lower-casing only the lookup key means "JAVA" or " File " match an alias, while a class
      // name keeps its case for Class.forName.
      String shortName = androidAssetsStrategyClassName.toLowerCase();
      Class<?> clazz = shortNames.get(shortName);
      try {
        if (null == clazz) {
          clazz = Class.forName(androidAssetsStrategyClassName);
        }

        // Reusing the default instance keeps the identity checks in generateSource true, so the
        // same object is never initialized or closed twice.
        if (clazz.equals(assetsDefaultStrategy.getClass())) {
          assetsStrategy = assetsDefaultStrategy;
        } else {
          // Needs a public no-arg constructor; any failure, including a class that is not a
          // strategy, surfaces as the RuntimeException below.
          assetsStrategy = (AndroidAssetsStrategy)clazz.newInstance();
        }

      } catch (Exception e) {
        throw new RuntimeException("unable to initialize androidAssetsStrategyClass: " + androidAssetsStrategyClassName,
                                   e);
      }


    }
  }

  public boolean isJavaBasedStrategy() {
    // With no strategy set, the third clause compares the default's own class with itself and so
    // yields true.
    return (null != assetsStrategy && assetsStrategy.getClass().isAssignableFrom(AndroidAssetsJavaStrategy.class))
           ||
           (null == assetsStrategy && assetsDefaultStrategy.getClass().isAssignableFrom(
             AndroidAssetsFileStrategy.class))
           ||
           (null == assetsStrategy && assetsDefaultStrategy.getClass().isAssignableFrom(
             AndroidAssetsJavaStrategy.class));
  }

  /**
   * Directory in which to write the generated .java files
   */

  File generatedSourceDirectory;

  /**
   * Required by generateSource, generateClass and generateJar; the last two skip their work when
   * it is not an existing directory.
   */
  public void setGeneratedSourceDirectory(File dir) {
    this.generatedSourceDirectory = dir;
  }

  /**
   * Directory into which to merge or copy all <em>known</em> android assets.
   */

  private File combinedAssetsDirectory;


  public void setGeneratedSourceCombinedAssetsDirectory(File dir) {
    this.combinedAssetsDirectory = dir;
  }

  /**
   * Jars or class directories from which the known asset files are extracted.
   */

  private List<File> jarsOrDirectoriesToProcess = new LinkedList<File>();

  /**
   * The assert runs only with -ea; otherwise a missing file is accepted and processJar later
   * reports it via error().
   */
  public void addJarToProcess(File file) {
    assert file.exists();
    jarsOrDirectoriesToProcess.add(file);
  }

  /**
   * Directories and jars share one ordered list, so processing and the default compile classpath
   * follow call order.
   */
  public void addClassesDirectoryToProcess(File dir) {
    assert dir.exists();
    jarsOrDirectoriesToProcess.add(dir);
  }

  /**
   * Do the work of extracting the assets files we want, and then generating the appropriate java source files via the
   * strategy provided by the user if any.
   */

  public void generateSource() {
    // Both directories are checked before any strategy is initialized, so a missing setting fails
    // before anything is written.
    if (null == combinedAssetsDirectory) {
      throw new IllegalArgumentException("'combinedAssetsDirectoryFile' is expected");
    }

    if (null == generatedSourceDirectory) {
      throw new IllegalArgumentException("'generatedSourceDirectoryFile' is expected");
    }

    // The default is always initialized, even when another strategy is set, because it is passed
    // to every strategy as the second argument.
    assetsDefaultStrategy.initialize(projectName, assetsDefaultStrategy, combinedAssetsDirectory,
                                     generatedSourceDirectory);

    if (null != assetsStrategy && assetsStrategy != assetsDefaultStrategy) {
      assetsStrategy.initialize(projectName, assetsDefaultStrategy, combinedAssetsDirectory, generatedSourceDirectory);
    }

    // Each element is classified by isDirectory() at this point, not by which add method was used.
    for (File jarOrDir : jarsOrDirectoriesToProcess) {
      if (jarOrDir.isDirectory()) {
        processClassesDir(jarOrDir);
      } else {
        processJar(jarOrDir);
      }
    }

    /*
     * Now create the java class - note that since one of the files may have an empty entry for a service interface,
     * that file should _always_ be created, _if_ it's supposed to be created ...
     */

    for (Map.Entry<File, List<String>> e : fileToServices.entrySet()) {
      File target = e.getKey();
      // Must match one of the asset targets or a RuntimeException ends generation.
      String qualifier = qualifierOf(target);

      try {
        // A set strategy receives the lower-cased qualifier, the target file in the combined
        // directory and all merged lines, which may include a single null for an empty source.
        boolean didIt = null == assetsStrategy ? false : assetsStrategy.generateOutputAsset(qualifier, target, e.getValue());

        // The default strategy produces output only when no strategy was set.
        if (null == assetsStrategy && assetsStrategy != assetsDefaultStrategy) {
          assetsDefaultStrategy.generateOutputAsset(qualifier, target, e.getValue());
        }

      } catch (IOException x) {
        // The exception is not printed; the loop continues with the next file.
        error("unable to process " + target, null);
      }
    }

    // Closing happens after all outputs are generated; a close failure aborts with a
    // RuntimeException.
    if (null != assetsStrategy) {
      try {
        assetsStrategy.close();
      } catch (IOException e) {
        throw new RuntimeException("failure to close: " + assetsStrategy, e);
      }
    }
    // When no strategy is set this still closes the default, which has done the generating.
    if (assetsStrategy != assetsDefaultStrategy) {
      try {
        assetsDefaultStrategy.close();
      } catch (IOException e) {
        throw new RuntimeException("failure to close: " + assetsDefaultStrategy, e);
      }
    }

  }

  /**
   * Scans each known asset prefix under a class directory; prefixes absent there are skipped.
   */
  protected void processClassesDir(File target) {
    for (String relativeDir : assetTargets) {
      processOneRelativeDir(target, relativeDir);
    }
  }

  /**
   * Walks a directory recursively, keeping relativeDir relative to baseFile with a trailing "/" so
   * it matches the jar entry names processJar produces.
   */
  protected void processOneRelativeDir(File baseFile, String relativeDir) {
    if (!baseFile.exists()) {
      return;
    }

    File relativeFile = new File(baseFile, relativeDir);
    if (!relativeFile.exists()) {
      return;
    }

    try {
      File[] listFiles = relativeFile.listFiles();

      if (null != listFiles) {
        for (File file : listFiles) {
          String relativeDirName = relativeDir.toString();
          if (!relativeDir.endsWith("/")) {
            relativeDirName += "/";
          }
          if (file.isDirectory()) {
            // Recursion passes the same base so nested files keep their full prefix, e.g.
            // "META-INF/services/sub/x".
            processOneRelativeDir(baseFile, relativeDirName + file.getName() + "/");
            continue;
          }
          // processInput closes the stream when done.
          processInput(baseFile.getName(), relativeDirName + file.getName(), new FileInputStream(file));
        }
      }
      debug("processed: " + Arrays.asList(listFiles));
    } catch (IOException e) {
      error("unable to process " + baseFile, e);
    }
  }

  /**
   * Only entries whose name starts with a known prefix are read; the break stops a name from being
   * processed twice if it matched more than one prefix.
   */
  protected void processJar(File file) {
    JarFile jarFile = null;
    try {
      if ( !file.isDirectory() ) {
        // The jar stays open until every matching entry has been read, since entry streams come
        // from it.
        jarFile = new JarFile(file);
        Enumeration<JarEntry> en = jarFile.entries();

        while (en.hasMoreElements()) {
          JarEntry entry = en.nextElement();
          if (entry.isDirectory()) {
            continue;
          }
          String name = entry.getName();
          for (String assetTarget : assetTargets) {
            if (name.startsWith(assetTarget)) {
              processInput(jarFile, entry);
              break;
            }
          }
        }
      }

    } catch (IOException e) {
      // A read failure stops this jar but leaves lines already merged from it in place.
      error("unable to process " + file, e);
    } finally {
      if (null != jarFile) {
        try {
          jarFile.close();
        } catch (IOException e) {
          error("unable to close " + file, e);
        }
      }
    }

  }

  private void processInput(JarFile jarFile, JarEntry entry) throws IOException {
    InputStream is = jarFile.getInputStream(entry);
    processInput(jarFile.getName(), entry.getName(), is);
  }

  /**
   * Lines are UTF-8, trimmed, and blank ones dropped; the key is the entry's path inside the
   * combined directory, so the same entry name from several jars or directories merges under one
   * key.
   */
  private void processInput(String fileName, String entryName, InputStream is) throws IOException {
    boolean wroteSomething = false;

    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    try {
      File target = new File(combinedAssetsDirectory, entryName);
      String line = null;
      while (null != (line = reader.readLine())) {
        line = line.trim();
        if (line.isEmpty()) {
          continue;
        } else {
          // Lines are appended in read order; duplicate lines from different sources are both kept
          // as MVMap receives them.
          fileToServices.add(target, line);
          wroteSomething = true;
        }
      }
      if (!wroteSomething) {
        // A null marks a file that had no content so it still gets an entry and its output is
        // still generated.
        fileToServices.add(target, null);
      }
    } finally {
      is.close();
    }
  }

  /**
   * Always return a value which is intended to reference a "known" asset location.
   */

  protected String qualifierOf(File target) {
    String path = target.getAbsolutePath().toLowerCase();
    // important: replace with a regular file separator (buildTool is CL)
    path = path.replace("\\", "/");

    for (String qualifier : assetTargets) {
      qualifier = qualifier.toLowerCase();
      if (path.contains(qualifier)) {
        return (qualifier);
      }
    }
    // invariant
    throw new RuntimeException("unknown qualifier for: " + target);
  }

  /**
   * Maps each target file to its merged lines; filled by processInput and consumed by
   * generateSource.
   */
  private MVMap<File, String> fileToServices = new MVMap<File, String>(false);

  private boolean wantGeneratedClasses;

  public void wantGeneratedClasses() {
    this.wantGeneratedClasses = true;
  }

  /**
   * A list of the elements (jars or directories) on the compiler classpath whenever invoking javac by hand (see
   * generateClass()).
   */

  private LinkedHashSet<String> compileClasspath;

  public void setGeneratedClassesCompileClasspath(List<String> compileClasspath) {

    // Copied into an ordered set, which drops duplicate entries while keeping first-seen order.
    this.compileClasspath = null == compileClasspath ? null : new LinkedHashSet<String>(compileClasspath);
  }

  public boolean addJarToJavacClasspath(File file) {
    assert file.exists();

    if (null == compileClasspath) {
      compileClasspath = new LinkedHashSet<String>();
    }
    // Returns false when the path is already present.
    return compileClasspath.add(file.getPath());
  }

  /**
   * Directory in which to write the generated class (non-jar) files
   */

  private File targetClassesDirectory;

  public void setGeneratedClassesTarget(File dir) {
    this.targetClassesDirectory = dir;
  }

  /**
   * Compiles each generated source by running an external javac process, which requires a JDK and not just a JRE.
   */

  public void generateClass() {
    // Without an explicit classpath, the processed jars and directories are used so generated
    // sources can reference their types.
    if (null == compileClasspath) {
      compileClasspath = new LinkedHashSet<String>();
      debug("Using processed jars as the compile classpath.");
      for (File jarOrDir : jarsOrDirectoriesToProcess) {
        compileClasspath.add(jarOrDir.getPath());
      }
    }

    if (null == targetClassesDirectory) {
      throw new IllegalArgumentException("'targetClassesDirectory' is expected");
    }

    if (null == generatedSourceDirectory) {
      throw new IllegalArgumentException("'generatedSourceDirectoryFile' is expected");
    }

    if (!generatedSourceDirectory.isDirectory() || !generatedSourceDirectory.exists()) {
      error("Skipping generateClass phase since directory does not exist: " + generatedSourceDirectory, null);
      return;
    }

    // javac's -d needs the output directory to exist.
    targetClassesDirectory.mkdirs();

    Collection<File> sources = FileUtils.listFiles(generatedSourceDirectory,
                                                   new String[]{"java"},
                                                   true);
    String cp = toPath(compileClasspath);
    for (File source : sources) {
      // Each source is compiled in its own javac process; "javac" is resolved from the system
      // PATH.
      String[] command = {"javac", "-nowarn", "-source", "1.8", "-target", "1.8", "-cp", cp,
                          "-d", targetClassesDirectory.getPath(), source.getPath()};

      int exitCode = runProcess(command);
      if (0 != exitCode) {
        // The first failing source stops the phase; sources after it are not compiled.
        throw new RuntimeException("failed to compile: " + source + " with command:\n" + String.join(" ", command));
      }
    }

    log("Generated: " + targetClassesDirectory + "/" + "com/priraro/mobile/android/bootstrap/assets/RegisteredServices*"
        + " classes");

    // Fails if compilation produced no class files in the bootstrap assets package, even when
    // every javac exit code was zero.
    File expected = new File(targetClassesDirectory, "com/priraro/mobile/android/bootstrap/assets");
    Collection<File> files = expected.exists() && expected.isDirectory()
                           ? FileUtils.listFiles(expected, new String[]{"class"}, true)
                           : Collections.<File>emptyList();
    if (files.isEmpty()) {
      throw new RuntimeException(
        "Expected to find classes under: " + expected + " - use -D" + DEBUG_TAG + " for extended debugging");
    }
  }


  /**
   * Example: ["a.jar", "classes"] becomes "a.jar:classes" on Unix and "a.jar;classes" on Windows.
   */
  protected String toPath(Collection<String> compileClasspath) {
    StringBuilder cp = new StringBuilder();
    for (String elem : compileClasspath) {
      if (cp.length() > 0) {
        cp.append(File.pathSeparator);
      }
      cp.append(elem);
    }
    return cp.toString();
  }

  /**
   * Any exec or wait failure, including a missing javac, is rethrown as a RuntimeException.
   */
  protected static int runProcess(String[] args) throws RuntimeException {
    String command = String.join(" ", args);
    try {
      Process pro = Runtime.getRuntime().exec(args);
      // stderr is read to its end before waiting, so its lines are reported through error() as
      // they arrive.
      printLines(command + " stderr:", pro.getErrorStream(), true);
      pro.waitFor();

      debug(command + " exitValue() " + pro.exitValue());

      return pro.exitValue();

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The error flag routes each line to error(); otherwise lines go to debug().
   */
  protected static void printLines(String name, InputStream ins, boolean error) throws Exception {
    String line = null;
    BufferedReader in = new BufferedReader(new InputStreamReader(ins));
    while ((line = in.readLine()) != null) {
      if (error) {
        error(line, null);
      } else {
        debug(line);
      }
    }
  }

  private boolean wantGeneratedJar;

  /**
   * Want to create a jar from the contents of the generatedClassesTarget directory.
   */

  public void wantGeneratedJar() {
    this.wantGeneratedJar = true;
  }

  /**
   * Name of the jar file to be created.
   */

  private File targetGeneratedJarFile;


  public void setGeneratedTargetJarFile(File fileName) {
    this.targetGeneratedJarFile = fileName;
  }

  /**
   * Path suffix that the parent directory of a compiled class must end with for the class to be included in the
   * generated jar; given with "/" separators, it is converted to the system File.separator.
   */

  private String targetGeneratedJarClassFilter = FilenameUtils.separatorsToSystem(
    "com/priraro/mobile/android/bootstrap/assets");

  /**
   * Separators are converted once here so the comparison in generateJar matches the platform's
   * absolute paths.
   */
  public void setGeneratedTargetJarClassFilter(String filter) {
    this.targetGeneratedJarClassFilter = FilenameUtils.separatorsToSystem(filter);
  }

  /**
   * Create a jar out of the generatedClassesTarget directory.
   */

  public void generateJar() {
    if (null == targetGeneratedJarFile) {
      throw new IllegalArgumentException("'targetGeneratedJarFile' is expected");
    }

    if (null == generatedSourceDirectory) {
      throw new IllegalArgumentException("'generatedSourceDirectoryFile' is expected");
    }

    if (null == targetGeneratedJarClassFilter) {
      throw new IllegalArgumentException("'targetGeneratedJarClassFilter' is expected");
    }

    if (null == targetClassesDirectory) {
      throw new IllegalArgumentException("'targetClassesDirectory' is expected");
    }

    if (!generatedSourceDirectory.isDirectory() || !generatedSourceDirectory.exists()) {
      error("Skipping generateJar phase since directory does not exist: " + generatedSourceDirectory, null);
      return;
    }

    // Creates the jar's parent directories; a jar path with no parent component makes
    // getParentFile() return null here.
    if (!targetGeneratedJarFile.getParentFile().exists()) {
      targetGeneratedJarFile.getParentFile().mkdirs();
    }

    try {
      // Keeps a file only when its parent directory's absolute path ends with the filter, so files
      // in subpackages below the filter are left out; TrueFileFilter makes the search descend into
      // every subdirectory.
      Collection<File> classes = FileUtils.listFiles(targetClassesDirectory, new IOFileFilter() {
        @Override
        public boolean accept(File file) {
          String path = file.getParentFile().getAbsolutePath();
          if (path.endsWith(targetGeneratedJarClassFilter)) {
            debug("including: " + path);
            return true;
          } else {
            debug("skipping: " + path);
          }
          return false;
        }

        @Override
        public boolean accept(File file, String s) {
          return accept(file);
        }
      }, TrueFileFilter.INSTANCE);

      JarOutputStream jos = new JarOutputStream(new FileOutputStream(targetGeneratedJarFile));
      // Class paths from listFiles begin with this path, so cutting its length plus one separator
      // leaves the package-relative name.
      String prefix = targetClassesDirectory.getPath();
      try {
        for (File clazz : classes) {
          // Example: "out/classes/com/priraro/x/A.class" becomes the entry
          // "com/priraro/x/A.class", always with "/" separators as jar entries require.
          String name = FilenameUtils.separatorsToUnix(clazz.getPath().substring(prefix.length() + 1));
          JarEntry entry = new JarEntry(name);
          // The entry keeps the class file's modification time.
          entry.setTime(clazz.lastModified());
          jos.putNextEntry(entry);

          InputStream inclass = new BufferedInputStream(new FileInputStream(clazz));
          try {
            byte[] buf = new byte[1024];
            int count = 0;
            while ((count = inclass.read(buf)) > 0) {
              jos.write(buf, 0, count);
            }
          } finally {
            inclass.close();
          }
          jos.closeEntry();
        }
      } finally {
        // Closing the stream finishes the jar; it runs even when a copy fails.
        jos.close();
      }

      log("Generated: " + targetGeneratedJarFile);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean wantCopyExistingAssets;

  /**
   * Control flag to copy the _existing_ assets directory.
   */

  public void wantCopyExistingAssets() {
    this.wantCopyExistingAssets = true;
  }

  private File existingAssetsDirectory;

  /**
   * Directory from which to pick up existing assets to be copied into the combined assets directory.
   */

  public void setExistingAssetsDirectory(File dir) {
    this.existingAssetsDirectory = dir;
  }

  public void copyExistingAssets() {
    if (null == existingAssetsDirectory) {
      throw new IllegalArgumentException("'existingAssetsDirectory' is expected");
    }

    if (null == combinedAssetsDirectory) {
      throw new IllegalArgumentException("'combinedAssetsDirectoryFile' is expected");
    }

    // Skips silently when the source does not exist or is the combined directory itself.
    if (existingAssetsDirectory.exists() && !existingAssetsDirectory.equals(combinedAssetsDirectory)) {
      copyFile(existingAssetsDirectory, combinedAssetsDirectory);
    }
  }

  /**
   * Recursively copies, overwriting same-named files; directories named ".svn" are skipped with
   * their contents.
   */
  protected void copyFile(File srcPath, File dstPath) {
    if (srcPath.isDirectory()) {
      if (srcPath.getName().equals(".svn")) {
        return;
      }

      if (!dstPath.exists()) {
        // mkdir creates only one level, so the parent of dstPath must already exist.
        dstPath.mkdir();
      }
      String files[] = srcPath.list();
      for (int i = 0; i < files.length; i++) {
        copyFile(new File(srcPath, files[i]), new File(dstPath, files[i]));
      }
    } else {
      debug("Copying File: " + srcPath + " to " + dstPath);
      try {
        InputStream is = new FileInputStream(srcPath);
        FileOutputStream os = new FileOutputStream(dstPath);
        try {
          byte inBuffer[] = new byte[1024];
          int readBytes;
          while ((readBytes = is.read(inBuffer)) > 0) {
            os.write(inBuffer, 0, readBytes);
          }
        } finally {
          is.close();
          os.close();
        }
      } catch (IOException x) {
        // A failed file is reported and copying continues with the rest.
        error("unable to process " + srcPath, null);
      }

    }
  }

  @Override
  public void run() {
    if (this.wantClean) {
      clean();
    }

    if (this.wantGeneratedSources) {
      generateSource();
    }

    if (this.wantGeneratedClasses) {
      generateClass();
    }

    if (this.wantGeneratedJar) {
      generateJar();
    }

    if (this.wantCopyExistingAssets) {
      copyExistingAssets();
    }

  }

  static void log(String msg) {
    if (wantLog) {
      System.out.println(msg);
    } else {
      logger.log(Level.FINE, msg);
    }
  }

  /**
   * Prints to standard output only when DEBUG is set, but always logs at FINER.
   */
  static void debug(String msg) {
    if (DEBUG) {
      System.out.println(msg);
    }
    logger.log(Level.FINER, msg);
  }

  /**
   * Always writes to standard error, regardless of the verbose and debug settings.
   */
  static void error(String msg, Throwable t) {
    System.err.println(msg);
    if (null != t) {
      t.printStackTrace();
    }
  }

}
