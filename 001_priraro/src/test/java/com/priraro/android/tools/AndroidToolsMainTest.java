/*
 * Exercises the Android asset tool end to end. Each test builds its inputs in a temporary folder,
 * mostly through fixture(), and runs AndroidToolsMain.main or MetaServicesGenerate.generate on
 * them. It then reads back what was written to the output or merge folder. The file strategy is
 * expected to write merged asset files. The java strategy, used when no -strategy is given,
 * generates RegisteredServices1, compiles it into magnet-service-mappings.jar and still writes
 * config.dir assets as files.
 */
package com.priraro.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidToolsMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry path of the contract that both the jar and the class folder use; sharing it is what
     * makes their lines merge into one file.
     */
    private static final String CONTRACT = "META-INF/services/com.a.Contract";

    /** lib/in.jar: a services file of two classes, an empty one, a configured-services file, a config.dir file;
     *  cls/: a services file of the same contract. */
    private File[] fixture() throws IOException {
        // newFolder fails if the name already exists, so fixture may be called only once per test.
        File lib = tmp.newFolder("lib"), cls = tmp.newFolder("cls");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "in.jar")))) {
            // Each pair is an entry path and its content; the empty services entry checks that a
            // contract with no lines still yields an output file.
            String[][] entries = {{CONTRACT, "com.a.Impl1\ncom.a.Impl2\n"}, {"META-INF/services/com.a.Empty", ""},
                {"META-INF/configured-services/com.b.Conf", "com.b.Conf1\n"}, {"config.dir/app.properties", "k=v\n"}};
            for (String[] e : entries) {
                jar.putNextEntry(new ZipEntry(e[0]));
                jar.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Written as a loose file, not into a jar, so the class folder is read as a tree of files.
        write(new File(cls, CONTRACT), "com.c.Impl3");
        return new File[]{lib, cls};
    }

    private static void write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    /**
     * Reads the file as UTF-8 and drops the line separators, so expected values compare as plain
     * lists.
     */
    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static final String SOURCE = "com/priraro/mobile/android/bootstrap/assets/RegisteredServices1.java";

    @Test
    public void fileStrategyWritesMergedAssetFiles() throws Exception {
        File[] in = fixture();
        File out = new File(tmp.getRoot(), "out");
        AndroidToolsMain.main(new String[]{"-libdir", in[0].getPath(), "-classdir", in[1].getPath(),
            "-outdir", out.getPath(), "-strategy", "file"});
        // Expected order: both jar lines as they stand in the jar, then the class-folder line.
        assertEquals(Arrays.asList("com.a.Impl1", "com.a.Impl2", "com.c.Impl3"), lines(new File(out, CONTRACT)));
        // The empty entry is written as a file with no content at all.
        assertEquals("", read(new File(out, "META-INF/services/com.a.Empty")));
        assertEquals(Arrays.asList("com.b.Conf1"), lines(new File(out, "META-INF/configured-services/com.b.Conf")));
        assertEquals(Arrays.asList("k=v"), lines(new File(out, "config.dir/app.properties")));
    }

    @Test
    public void javaStrategyJarsACompiledRegisteredServicesClass() throws Exception {
        File[] in = fixture();
        File out = new File(tmp.getRoot(), "out");
        AndroidToolsMain.main(new String[]{"-libdir", in[0].getPath(), "-classdir", in[1].getPath(),
            "-outdir", out.getPath(), "-projectname", "demo"});
        assertTrue(read(new File(out, SOURCE)).contains("\"demo\""));
        Set<List<String>> services = new HashSet<>(), configured = new HashSet<>();
        // The null parent means only bootstrap classes and the jar are searched, so the class must
        // come from the written jar and not from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(
                new URL[]{new File(out, "magnet-service-mappings.jar").toURI().toURL()}, null)) {
            Class<?> c = loader.loadClass("com.priraro.mobile.android.bootstrap.assets.RegisteredServices1");
            // SERVICES is a public static field of String rows; rows are gathered into a set so
            // that their order is not asserted.
            for (String[] row : (String[][]) c.getField("SERVICES").get(null)) services.add(Arrays.asList(row));
            for (String[] row : (String[][]) c.getField("CONFIGURED_SERVICES").get(null)) configured.add(Arrays.asList(row));
        }
        // Each row starts with the asset path fully lowercased, while the class names keep their
        // case; the empty contract gives a row holding only its key.
        assertEquals(new HashSet<>(Arrays.asList(
            Arrays.asList("meta-inf/services/com.a.contract", "com.a.Impl1", "com.a.Impl2", "com.c.Impl3"),
            Arrays.asList("meta-inf/services/com.a.empty"))), services);
        assertEquals(new HashSet<>(Arrays.asList(
            Arrays.asList("meta-inf/configured-services/com.b.conf", "com.b.Conf1"))), configured);
        // assets the class does not hold are still written as files
        assertEquals(Arrays.asList("k=v"), lines(new File(out, "config.dir/app.properties")));
    }

    @Test
    public void mergeDirIsReadAndWrittenAndCleaned() throws Exception {
        File lib = fixture()[0], merge = tmp.newFolder("merge");
        // Moving the jar empties lib, so the merged lines can only come from the jar now lying in
        // the merge folder.
        assertTrue(new File(lib, "in.jar").renameTo(new File(merge, "in.jar")));
        write(new File(merge, "META-INF/services/old.Contract"), "old.Impl");
        write(new File(merge, "data.dir/old.txt"), "old");
        AndroidToolsMain.main(new String[]{"-libdir", lib.getPath(), "-mergedir", merge.getPath(),
            "-strategy", "file", "-clean"});
        assertEquals(Arrays.asList("com.a.Impl1", "com.a.Impl2"), lines(new File(merge, CONTRACT)));
        // With -clean, the services file from a previous run is gone, and so is data.dir.
        assertFalse(new File(merge, "META-INF/services/old.Contract").exists());
        assertFalse(new File(merge, "data.dir").exists());
    }

    @Test
    public void noneStrategyAndStrategiesByClassName() throws Exception {
        File lib = fixture()[0], none = new File(tmp.getRoot(), "none"), named = new File(tmp.getRoot(), "named");
        AndroidToolsMain.main(new String[]{"-libdir", lib.getPath(), "-outdir", none.getPath(), "-strategy", "none"});
        // The none strategy writes no META-INF tree, yet the mapping jar is still produced.
        assertFalse(new File(none, "META-INF").exists());
        assertTrue(new File(none, "magnet-service-mappings.jar").exists());
        // A strategy may also be named by its fully qualified class name; the generated source
        // then lists both implementations in one row, comma separated.
        AndroidToolsMain.main(new String[]{"-libdir", lib.getPath(), "-outdir", named.getPath(),
            "-strategy", AndroidAssetsJavaStrategy.class.getName()});
        assertTrue(read(new File(named, SOURCE)).contains("\"com.a.Impl1\", \"com.a.Impl2\""));
        try {
            AndroidToolsMain.main(new String[]{"-libdir", lib.getPath(), "-outdir", named.getPath(),
                "-strategy", "no.such.Strategy"});
            fail();
        } catch (RuntimeException e) {
            assertEquals("unable to initialize androidAssetsStrategyClass: no.such.Strategy", e.getMessage());
        }
    }

    @Test
    public void usageOnTooFewArgumentsUnknownOptionOrNoOutput() {
        PrintStream err = System.err, out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Both streams share one buffer, since the assertions do not depend on which of them the
        // tool prints to.
        System.setErr(new PrintStream(buf, true));
        System.setOut(new PrintStream(buf, true));
        try {
            // The three runs are libdir alone, libdir and classdir with no -outdir or -mergedir,
            // and an unknown option.
            String[][] runs = {{"-libdir", "x"}, {"-libdir", "x", "-classdir", "y"}, {"-libdir", "x", "-bogus", "y"}};
            for (String[] args : runs) {
                buf.reset();
                AndroidToolsMain.main(args);
                assertTrue(buf.toString().contains("Usage: java -jar <this-jar-file> -libdir"));
            }
            // After the loop the buffer holds only the -bogus run, whose output starts with the
            // unknown option ahead of the usage.
            assertTrue(buf.toString().startsWith("Unknown option:-bogus"));
        } finally {
            System.setErr(err);
            System.setOut(out);
        }
    }

    @Test
    public void generateMergesIntoMergeDirInPlace() throws Exception {
        File lib = fixture()[0], merge = tmp.newFolder("merge"), classes = tmp.newFolder("classdir");
        write(new File(merge, CONTRACT), "old.Impl0");
        // Here the class file lies under a classes subfolder of the folder handed to generate, and
        // it is still expected in the merge.
        write(new File(classes, "classes/" + CONTRACT), "com.c.Impl3");
        // A null output folder makes generate rewrite the merge folder in place; the expected
        // order is the merge folder's line, then the jar's, then the class folder's.
        assertTrue(new MetaServicesGenerate().generate(lib.getPath(), merge.getPath(), classes.getPath(), null));
        assertEquals(Arrays.asList("old.Impl0", "com.a.Impl1", "com.a.Impl2", "com.c.Impl3"),
            lines(new File(merge, CONTRACT)));
        assertEquals(Arrays.asList("com.b.Conf1"), lines(new File(merge, "META-INF/configured-services/com.b.Conf")));
    }

    @Test
    public void generateIntoAnOutDirMergesAndCopiesTheMergeDirsOtherFiles() throws Exception {
        File lib = fixture()[0], merge = tmp.newFolder("merge"), out = new File(tmp.getRoot(), "out");
        write(new File(merge, CONTRACT), "old.Impl0");
        write(new File(merge, "other/notes.txt"), "kept");
        // With a separate output folder, the merge folder is read but left unchanged, and its
        // other files are copied to out.
        assertTrue(new MetaServicesGenerate().generate(lib.getPath(), merge.getPath(), null, out.getPath()));
        assertEquals(Arrays.asList("old.Impl0", "com.a.Impl1", "com.a.Impl2"), lines(new File(out, CONTRACT)));
        assertEquals(Arrays.asList("kept"), lines(new File(out, "other/notes.txt")));
        assertEquals(Arrays.asList("old.Impl0"), lines(new File(merge, CONTRACT)));
    }

    @Test
    public void qualifierOfAnAssetPath() {
        AndroidBuildTool tool = new AndroidBuildTool();
        // The qualifier is the asset folder taken from the file's parent path, lowercased and with
        // a trailing slash.
        assertEquals("meta-inf/services/", tool.qualifierOf(new File("/a/META-INF/services/x.Y")));
        assertEquals("meta-inf/configured-services/", tool.qualifierOf(new File("/a/META-INF/configured-services/x.Y")));
        assertEquals("config.dir/", tool.qualifierOf(new File("/a/config.dir/x")));
        try {
            tool.qualifierOf(new File("/a/other/x"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("unknown qualifier for: "));
        }
    }

    @Test
    public void annotationProcessorContractIsBlackListed() throws Exception {
        File assets = tmp.newFolder("assets"), src = tmp.newFolder("src");
        AndroidAssetsJavaStrategy strategy = new AndroidAssetsJavaStrategy();
        // Sets up generation by hand: assets receives the files and src the generated source,
        // which close writes out.
        strategy.initialize("p", strategy, assets, src);
        File processor = new File(assets, "META-INF/services/javax.annotation.processing.Processor");
        strategy.generateOutputAsset("meta-inf/services/", processor, Arrays.asList("x.Proc"));
        strategy.generateOutputAsset("meta-inf/services/", new File(assets, CONTRACT), Arrays.asList("com.a.Impl1"));
        strategy.close();
        String source = read(new File(src, SOURCE));
        assertTrue(source.contains("\"meta-inf/services/com.a.contract\", \"com.a.Impl1\""));
        // The processor contract is left out of the generated class but is still written as a
        // file, as the next assertion shows.
        assertFalse(source.contains("x.Proc"));
        assertEquals(Arrays.asList("x.Proc"), lines(processor));
    }

    @Test
    public void nestedClassFoldersAreTakenIntoANewMergeDir() throws Exception {
        File[] in = fixture();
        File merge = new File(tmp.getRoot(), "new");
        // A file two folders deep in the class folder; the merge folder does not exist yet.
        write(new File(in[1], "config.dir/sub/deep.properties"), "d=1");
        AndroidToolsMain.main(new String[]{"-libdir", in[0].getPath(), "-classdir", in[1].getPath(),
            "-mergedir", merge.getPath(), "-strategy", "file"});
        // Nested folders are copied with their structure into the newly made merge folder.
        assertEquals(Arrays.asList("d=1"), lines(new File(merge, "config.dir/sub/deep.properties")));
        assertEquals(Arrays.asList("com.a.Impl1", "com.a.Impl2", "com.c.Impl3"), lines(new File(merge, CONTRACT)));
    }

    @Test
    public void javaStrategyCompilesIntoAFolderWithASpace() throws Exception {
        // The space in the folder name must survive the compile and jar steps.
        File out = new File(tmp.getRoot(), "out dir");
        AndroidToolsMain.main(new String[]{"-libdir", fixture()[0].getPath(), "-outdir", out.getPath()});
        assertTrue(new File(out, "magnet-service-mappings.jar").exists());
    }

    @Test
    public void generateWithTheMergeDirAsOutDirKeepsAndMergesItsNestedFiles() throws Exception {
        File lib = fixture()[0], merge = tmp.newFolder("merge");
        write(new File(merge, CONTRACT), "old.Impl0");
        write(new File(merge, "config.dir/sub/app.properties"), "x=y");
        // Here the merge and output folders are the same; its nested file must survive, and the
        // contract gains the jar's lines after its own.
        assertTrue(new MetaServicesGenerate().generate(lib.getPath(), merge.getPath(), null, merge.getPath()));
        assertEquals(Arrays.asList("old.Impl0", "com.a.Impl1", "com.a.Impl2"), lines(new File(merge, CONTRACT)));
        assertEquals(Arrays.asList("x=y"), lines(new File(merge, "config.dir/sub/app.properties")));
    }
}
