/*
 * Sorts assets by qualifier. META-INF/services/ (or a null qualifier) goes into serviceAssets,
 * META-INF/configured-services/ goes into configuredServiceAssets, and META-INF/config-beans/ is
 * dropped. Anything else is handed to the default strategy and to a private file strategy. close
 * renders the RegisteredServices.ftl FreeMarker template with the data map and writes
 * RegisteredServices1.java into the package folder under the generated sources directory.
 * initialize must run first, since it fills data and creates outDir. close must run last, because
 * the template reads the asset lists only at that point.
 */
package com.priraro.android.tools;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Collects service assets and generates a RegisteredServices java source from them.
 */
public class AndroidAssetsJavaStrategy implements AndroidAssetsStrategy {
    public static final boolean FORCE_USE_OF_FILE_STRATEGY_FOR_UNHANDLED_TYPES = true;
    /**
     * package of the generated source
     */
    public static final String TARGET_SRC_DIR = "com.priraro.mobile.android.bootstrap.assets";
    public static final String TARGET_CLASS_PACKAGE = "com/priraro/mobile/android/bootstrap/assets";
    public static final String TARGET_CLASS_FILTER = "com/priraro/mobile/android/bootstrap/assets/RegisteredServices*";

    // contracts that are never recorded as service assets
    private static final HashSet<String> blackListedContracts = new HashSet<String>();
    static {
        // Entries must be lower case, because they are compared with the lower-cased target file
        // name, which makes the match case-insensitive.
        blackListedContracts.add("javax.annotation.processing.processor");
    }
    private File generatedSourcesBase;
    private AndroidAssetsStrategy assetsDefaultStrategy;
    private AndroidAssetsFileStrategy assetsFileStrategy;
    private File outDir;

    @Override
    public void initialize(String projectName, AndroidAssetsStrategy assetsDefaultStrategy, File combinedAssetsDirectoryFile, File generatedSourcedDirectoryFile) {
        this.generatedSourcesBase = generatedSourcedDirectoryFile;
        this.assetsDefaultStrategy = assetsDefaultStrategy;
        // If the default strategy is not a file strategy, a private one is created so unhandled
        // assets are still written to disk. It is passed itself as default, which satisfies its
        // assert.
        if(assetsDefaultStrategy.getClass() != AndroidAssetsFileStrategy.class) {
            // also write the plain asset files for types not handled here
            assetsFileStrategy = new AndroidAssetsFileStrategy();
            assetsFileStrategy.initialize(projectName, assetsFileStrategy, combinedAssetsDirectoryFile, generatedSourcedDirectoryFile);
        }
        data.put("projectname", projectName);
        data.put("packagename", TARGET_SRC_DIR);
        data.put("instance", "1");
        data.put("generator", getClass().getName());
        data.put("generated", new Date());
        // The asset lists are put in by reference, so assets added after initialize are still seen
        // by the template in close.
        data.put("service_assets", serviceAssets);
        data.put("configured_service_assets", configuredServiceAssets);

        // For example, "com.priraro.mobile.android.bootstrap.assets" becomes
        // "com/priraro/mobile/android/bootstrap/assets" where the separator is a slash.
        String dirName = TARGET_SRC_DIR.replace(".", File.separator);
        outDir = new File(generatedSourcesBase, dirName);
        outDir.mkdirs();
    }

    @Override
    public boolean generateOutputAsset(String qualifier, File target, List<String> values) throws IOException {
        // filter black-listed contracts
        String contractName = target.getName();
        boolean blackListedContract = blackListedContracts.contains(contractName.toLowerCase());
        if(blackListedContract) {
            AndroidBuildTool.debug("ignoring black-listed contract: " + contractName + "; " + values);
        }
        // The null test comes before equalsIgnoreCase, so a null qualifier lands here and never
        // reaches the later calls. A black-listed contract under META-INF/services/ is not
        // recorded; it falls through to the delegation below.
        if(!blackListedContract && (null==qualifier || qualifier.equalsIgnoreCase("META-INF/services/"))) {
            // record the details in the asset
            ServiceAsset asset = new ServiceAsset(qualifier, contractName, values);
            serviceAssets.add(asset);
            return true;
        } else if(!blackListedContract && qualifier.equalsIgnoreCase("META-INF/configured-services/")) {
            ConfiguredServiceAsset asset = new ConfiguredServiceAsset(qualifier, contractName, values);
            configuredServiceAssets.add(asset);
            return true;
        } else if (null != qualifier && qualifier.equalsIgnoreCase("META-INF/config-beans/")) {
            // exclude these files
            AndroidBuildTool.debug("excluding: " + target);
            // Returning true marks these files as handled even though nothing is written.
            return true;
        }
        // generated the default assets
        if(assetsDefaultStrategy != this) {
            assetsDefaultStrategy.generateOutputAsset(qualifier, target, values);
        }
        // generate the assets not handled by the java file
        if(null != assetsFileStrategy) {
            // The default strategy's result is ignored. With a file strategy as default,
            // assetsFileStrategy is null, so the default writes the file but this method returns
            // false.
            assetsFileStrategy.generateOutputAsset(qualifier, target, values);
            return true;
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        if(null != assetsFileStrategy) {
            // Closing the private file strategy first logs the paths it wrote.
            assetsFileStrategy.close();
        }
        // generate the source file from the collected assets
        Configuration cfg = new Configuration();
        // Templates are loaded from the class path relative to this class's own package.
        cfg.setClassForTemplateLoading(this.getClass(), "");
        cfg.setAutoFlush(true);
        StringWriter sw = new StringWriter();
        Template tpl = cfg.getTemplate("RegisteredServices.ftl");
        try {
            Environment env = tpl.createProcessingEnvironment(data, sw);
            env.process();
        } catch (TemplateException e) {
            // Template errors are wrapped so callers deal with a single IOException type.
            throw new IOException(e);
        }
        String source = sw.toString();
        AndroidBuildTool.debug("generating: " + generatedSourcesBase + ":\n" + source);
        File fileName = new File(outDir, "RegisteredServices1.java");
        // PrintWriter(File) replaces any existing file and uses the platform default charset.
        PrintWriter writer = new PrintWriter(fileName);
        writer.write(source);
        writer.close();
    }
    // prepared data elements
    private final Map<String, Object> data = new HashMap<String, Object>();
    private final List<ServiceAsset> serviceAssets = new LinkedList<ServiceAsset>();
    private final List<ConfiguredServiceAsset> configuredServiceAssets = new LinkedList<ConfiguredServiceAsset>();

    /**
     * Holds one contract's implementation names; the list is kept as passed in, not copied.
     */
    public static class ServiceAsset {
        private String qualifier;
        private String serviceContractName;
        private List<String> services;
        protected StringBuilder sb = new StringBuilder(128);
        public ServiceAsset(String qualifier, String contractName, List<String> services) {
            this.qualifier = qualifier;
            this.serviceContractName = contractName;
            this.services = services;
        }
        /**
         * Synchronized because every call reuses the instance's shared sb. For example, a null
         * qualifier with contract "com.Foo" gives "meta-inf/services/com.foo".
         */
        public synchronized String getFullContractName() {
            // qualifier plus contract name, lower-cased; a missing qualifier means the services folder
            sb.setLength(0);
            sb.append(qualifier==null ? "META-INF/services/" : qualifier);
            sb.append(serviceContractName);
            return sb.toString().toLowerCase();
        }

        public String getContractName() {
            return serviceContractName;
        }
        public List<String> getServices() {
            return services;
        }
    }
    /**
     * Adds no behaviour; the subtype marks assets that came from the configured-services folder.
     */
    public static class ConfiguredServiceAsset extends ServiceAsset {
        public ConfiguredServiceAsset(String qualifier, String contractName, List<String> services) {
            super(qualifier, contractName, services);
        }
    }
}
