/*
 * Turns command-line options into settings for an AndroidBuildTool and runs it once. main reads
 * each option into a local, fails with the usage text if the input directory or both output and
 * merge directories are absent, then fills defaults from the directories it has. It adds jars from
 * the merge and input directories and the optional class directory. Any strategy other than "file"
 * also turns on compiled classes and a mappings jar in the output directory. A merge directory
 * also turns on copying the existing assets.
 */
package com.priraro.android.tools;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Entry point to build services file using command line parameters.
 * Example:
 * <code>
 * java -cp <somepath>/MagnetAndroidTools-@version@.jar com.priraro.android.tools.AndroidToolsMain -libdir <input-dir> -mergedir <merge-dir> -outdir <output-dir> -classdir <class-dir> -gensrcdir <generated-source-directory> -genclassdir <generated-compiled-class-directory> -projectname <project-name> -strategy <source-mapping-strategy>
 * </code>
 */
public class AndroidToolsMain {
	
    /**
     * Arguments are lowercased before they are compared with these names, so matching ignores case
     * and the constants must stay lowercase.
     */
    private static final String OPT_INPUT_LIB_DIR = "-libdir";
	private static final String OPT_MERGE_DIR = "-mergedir";
	private static final String OPT_CLASS_DIR = "-classdir";
    private static final String OPT_OUTPUT_DIR = "-outdir";
    private static final String OPT_PROJECT_NAME = "-projectname";
    private static final String OPT_GEN_SRC_DIR = "-gensrcdir";
    private static final String OPT_GEN_CLASS_DIR = "-genclassdir";
    private static final String OPT_CLEAN = "-clean";
    private static final String OPT_STRATEGY = "-strategy";

	public static void main(String[] args) {

		String outDir = null;
		String inputDir = null;
		String classDir = null;
		String mergeDir = null;
        String projectName = null;
        String generatedSourceDir = null;
        String generatedClassDir = null;
        // Default strategy; only the exact value "file", in any case, skips class and jar
        // generation below, so a custom strategy class name is treated like "java".
        String strategy = "java";
        boolean clean = false;
		
		// Fewer than four arguments cannot hold the required pair of options and values, e.g.
		// "-libdir a -outdir b" is exactly four and passes this check.
		if (args.length < 4) {
			showUsage();
			return;
		}
		
		for (int i = 0; i < args.length; i++) {
			// Only the copy used for matching is lowercased; values are read from args as given,
			// so paths keep their case.
			String arg = args[i].toLowerCase();
			
			if (OPT_INPUT_LIB_DIR.equals(arg)) {
				// The pre-increment consumes the next argument as this option's value, so the loop
				// resumes after it; each value option assumes a value follows it.
				inputDir = args[++i];
			} else if (OPT_OUTPUT_DIR.equals(arg)) {
				outDir = args[++i];
			} else if (OPT_MERGE_DIR.equals(arg)) {
				mergeDir = args[++i];
			} else if (OPT_CLASS_DIR.equals(arg)) {
                classDir = args[++i];
            } else if (OPT_PROJECT_NAME.equals(arg)) {
                projectName = args[++i];
            } else if (OPT_GEN_SRC_DIR.equals(arg)) {
                generatedSourceDir = args[++i];
            } else if (OPT_GEN_CLASS_DIR.equals(arg)) {
                generatedClassDir = args[++i];
            } else if (OPT_STRATEGY.equals(arg)) {
                strategy = args[++i];
            } else if (OPT_CLEAN.equals(arg)) {
                clean = true;
            } else {
				// Prints the argument as typed rather than its lowercased form.
				System.out.println("Unknown option:" + args[i]);
				showUsage();
				return;
			}
		}

        // Because && binds tighter than ||, this requires -libdir plus at least one of -outdir or
        // -mergedir; "-libdir a -mergedir m" passes.
        if (null == inputDir || null == outDir && null == mergeDir) {
            showUsage();
            return;
        }
		
		// allow to merge and output in same directory
		if (null != mergeDir && null == outDir) {
			// With only -mergedir given, results are written back into the merge directory.
			outDir = mergeDir;
		}
		if (null == generatedSourceDir) {
		    // From here outDir is non-null, because the check above required either it or
		    // mergeDir.
		    generatedSourceDir = outDir;
        }
        if (null == generatedClassDir) {
            // Compiled generated classes go to -classdir when given, else to the output directory.
            generatedClassDir = null==classDir?outDir:classDir;
        }

        AndroidBuildTool tool = new AndroidBuildTool();

		tool.setProjectName(projectName);
        if (clean) {
		    tool.wantClean();
        }
        tool.wantGeneratedSource();
        tool.setGeneratedSourceStrategy(strategy);
        tool.setGeneratedSourceDirectory(new File(generatedSourceDir));
        // Combined assets go to the merge directory when there is one, otherwise to the output
        // directory.
        tool.setGeneratedSourceCombinedAssetsDirectory(new File(null == mergeDir?outDir:mergeDir));
        // Merge directory is listed first, then the input directory; a null mergeDir is skipped,
        // so jars sitting in the merge directory are processed too.
        addJarsToProcess(tool, mergeDir, inputDir);
		if (null != classDir) {
            tool.addClassesDirectoryToProcess(new File(classDir));
        }
        boolean isJavaStrategy = ! "file".equalsIgnoreCase(strategy);
        if (isJavaStrategy) {
            tool.wantGeneratedClasses();
            tool.setGeneratedClassesTarget(new File(generatedClassDir));
            tool.wantGeneratedJar();
            // The jar always lands in outDir, which may be the merge directory after the
            // defaulting above.
            tool.setGeneratedTargetJarFile(new File(outDir, "magnet-service-mappings.jar"));
        }
        if (null != mergeDir) {
            // Only a merge directory supplies existing assets, so without -mergedir nothing is
            // copied forward.
            tool.wantCopyExistingAssets();
            tool.setExistingAssetsDirectory(new File(mergeDir));
        }
		// Runs only after every setter above, so the tool sees the complete configuration.
		tool.run();
	}

    /**
     * Adds every file whose name ends in ".jar" from each non-null directory, one directory after
     * another; the suffix test is case-sensitive, so "LIB.JAR" is ignored.
     */
    protected static void addJarsToProcess(final AndroidBuildTool tool, final String... dirs) {
        for (String inputLibDir: dirs) {
            if (null != inputLibDir) {
                File inputDirFile = new File(inputLibDir);
                File[] jarFiles = inputDirFile.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jar");

                    }

                });

                // listFiles returns null when the path does not exist or is not a directory, so
                // such a directory adds nothing instead of failing.
                if (null == jarFiles) {
                    continue;
                }
                for (File jarFile : jarFiles) {
                    tool.addJarToProcess(jarFile);
                }
            }
        }
    }

    /**
     * Builds the full help text in one buffer, listing each option with its meaning and defaults,
     * and prints it once.
     */
    public static void showUsage() {
        StringBuffer helpString = new StringBuffer();
        helpString
                .append("Usage: java -jar <this-jar-file> ")
                .append(OPT_INPUT_LIB_DIR).append(" <input-dir> ")
                .append(OPT_OUTPUT_DIR).append(" <output-dir> ")
                .append(OPT_MERGE_DIR).append(" <merge-dir> ")
                .append(OPT_CLASS_DIR).append(" <class-dir> ")
                .append(OPT_GEN_SRC_DIR).append(" <generated-source-directory> ")
                .append(OPT_GEN_CLASS_DIR).append(" <generated-compiled-class-directory> ")
                .append(OPT_PROJECT_NAME).append(" <project-name> ")
                .append(OPT_STRATEGY).append(" <source-mapping-strategy> ")
                .append("\n")
                .append(OPT_INPUT_LIB_DIR).append(" <input-dir>: ")
                .append("Input directory for jar files to extract service files from.\n")
                .append(OPT_MERGE_DIR).append(" <merge-dir>: ")
                .append("Directory for existing service files to merge with. Can be empty if nothing to merge.\n")
                .append(OPT_OUTPUT_DIR).append(" <output-dir>: ")
                .append("Output directory for generated service files. ")
                .append("If option is not specified, service files will be saved in directory specified by ").append(OPT_MERGE_DIR).append("\n")
                .append(OPT_CLASS_DIR).append(" <class-dir>: ")
                .append("Directory where compiled java class files are stored. ")
                .append("Expect to find \"classes/META-INF\" directory in <class-dir>. ")
                .append("This option is used with Magnet apt processor in Maven builds.\n")
                .append(OPT_GEN_SRC_DIR).append(" <generated-source-directory>: ")
                .append("Directory where any generated source files are stored. ")
                .append("Expect to find \"RegisteredService*.java\" in this directory if the 'java' strategy is used. ")
                .append("This option is optional and will default to use -outputDir if not specified.\n")
                .append(OPT_GEN_CLASS_DIR).append(" <generated-compiled-class-directory>: ")
                .append("Directory where any generated source files are compiled into. ")
                .append("This option is optional and will default to first use -classDir followed by -outputDir if not specified.\n")
                .append(OPT_PROJECT_NAME).append(" <project-name>: ")
                .append("Optional project name for informational purposes. ")
                .append("Expect to find this name appear in \"RegisteredService*.java\" if the 'java' strategy is used.\n")
                .append(OPT_CLEAN).append(": ")
                .append("Optionally clean outDir related to Magnet Generated Asset Types.\n")
                .append(OPT_STRATEGY).append(" <source-mapping-strategy>: ")
                .append("Optional mapping strategy to use. Options include 'java' or asset-based 'file' or a class implementing ").append(AndroidAssetsStrategy.class.getName()).append(".\n")
        ;
        // Help goes to standard error, while the unknown-option message in main goes to standard
        // output.
        System.err.println(helpString);
    }
	
}
