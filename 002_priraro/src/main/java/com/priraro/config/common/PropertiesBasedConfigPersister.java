/*
 * Reads and writes provider configurations as Java properties files named from a config type, an
 * optional name and an instance id, inside one configuration directory. Storing flattens a
 * configuration's attributes into Properties and writes them to a file, except that a target named
 * configuration.ini is routed to PropertyOverrides under a "name-instanceId" key. Loading lists
 * the ".cproperties" files in sorted order, parses each file name with parse, reads its
 * properties, resolves the type through classOf and builds a BasicProviderConfiguration. Override
 * keys that no loaded file covered are then loaded from configuration.ini. Store, remove and
 * loadAll all require the directory to be set first.
 */
package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.Utils;
import com.priraro.config.api.ConfigBean;
import com.priraro.config.api.Configuration;
import com.priraro.config.spi.ConfigurationProblemHandler;
import com.priraro.config.spi.PropertyOverrides;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.inject.Optional;
import com.priraro.io.FileInfo;
import com.priraro.io.FileInfoFilter;
import com.priraro.io.PhysicalFileType;
import com.priraro.sysprop.SysProp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public class PropertiesBasedConfigPersister implements ConfigPersister {
    /**
     * Suffix that marks a file as a configuration file both when listing in loadAll and when
     * generating names in fileOf.
     */
    public static final String CPROPERTIES = ".cproperties";
    /**
     * Property key written only when a configuration is disabled; a file without it counts as
     * enabled in isEnabled.
     */
    public static final String ENABLED = "enabled";
    
    /**
     * Root of all configuration files; while it is null, store and remove throw IOException and
     * loadAll returns an empty list.
     */
    private FileInfo directory;
    /**
     * Fallback used by classOf when Class.forName cannot find a config type.
     */
    private ClassResolver resolver;
    /**
     * May be null; when set it adjusts loaded properties in pcOf and receives configuration.ini
     * writes from store.
     */
    protected PropertyOverrides propertyOverrides;
    /**
     * Optional; when set, loadAll also reports here each config ignored because its provider was
     * not found.
     */
    private ConfigurationProblemHandler probHandler;
    
    /**
     * Leaves every collaborator null, so the persister cannot store or load until a directory is
     * injected.
     */
    public PropertiesBasedConfigPersister() {
        this(null, null, null);
    }
    
    @Inject
    public PropertiesBasedConfigPersister(FileInfo directory, ClassResolver resolver, PropertyOverrides overrides, @Optional ConfigurationProblemHandler probHandler) {
        this.directory = directory;
        this.resolver = resolver;
        this.propertyOverrides = overrides;
        this.probHandler = probHandler;
    }
    
    @Inject
    public PropertiesBasedConfigPersister(FileInfo directory, ClassResolver resolver, PropertyOverrides overrides) {
        this(directory, resolver, overrides, null);
    }
    
    @Inject
    public PropertiesBasedConfigPersister(FileInfo directory, ClassResolver resolver) {
        this(directory, resolver, null, null);
    }
    
    @Inject
    public synchronized void setDirectory(FileInfo directory) {
        // Throws IllegalStateException when a directory is already set, so the directory can be
        // assigned only while it is null.
        assertNotReadOnly();
        this.directory = directory;
    }
    
    @Inject
    public synchronized void setResolver(ClassResolver resolver) {
        this.resolver = resolver;
    }
    
    @Inject
    public synchronized void setPropertyOverrides(PropertyOverrides overrides) {
        this.propertyOverrides = overrides;
    }
    
    @Optional
    @Inject
    public synchronized void setProblemHandler(ConfigurationProblemHandler probHandler) {
        this.probHandler = probHandler;
    }

    public PropertiesBasedConfigPersister directory(FileInfo directory) {
        setDirectory(directory);
        return this;
    }

    public FileInfo getDirectory() {
        return directory;
    }

    public PropertiesBasedConfigPersister resolver(ClassResolver resolver) {
        setResolver(resolver);
        return this;
    }

    public ClassResolver getResolver() {
        return resolver;
    }

    /**
     * Stores this configuration to a filename that is auto-generated via {@link #fileOf(ProviderConfiguration)}
     * @param config The configuration to store
     * @throws IOException if something goes wrong
     */
    @Override
    public void store(ProviderConfiguration<?> config) throws IOException {
        // A null file name makes the two-argument store derive the target through fileOf.
        store(config, null);
    }
    
    @Override
    public void store(ProviderConfiguration<?> config, String fileName) throws IOException {
        if(!assertReady()) {
            throw new IOException("no config system available");
        }
        // Values are stored as their toString form and null values are dropped, so a null
        // attribute is simply absent when the file is read back.
        Properties props = new Properties();
        for(Map.Entry<String, Object> entry : config.getConfiguration().getAttributes().entrySet()) {
            if(null != entry.getValue()) {
                props.put(entry.getKey(), entry.getValue().toString());
            }
        }
        String module = config.getModuleName();
        if(null != module) {
            props.put("module", module);
        }
        //no reason to add this property if the default is set
        boolean enabled = config.isEnabled();
        if(!enabled) {
            // Only false is written; loading treats a missing key as true.
            props.put(ENABLED, "false");
        }
        FileInfo file;
        if(null == fileName) {
            file = fileOf(config);
        } else {
            // An explicit file name is taken relative to the configuration directory and is not
            // checked against the naming scheme that parse expects.
            file = directory.getFile(fileName);
        }
        // The SYSTEM_OVERRIDE physical file is written, and its parent directories are created
        // first so the stream can open.
        File target = file.getPhysicalFile(PhysicalFileType.SYSTEM_OVERRIDE);
        target.getParentFile().mkdirs();
        // Writes aimed at configuration.ini go to the overrides under baseName-instanceId, the
        // same key form that loadAll compares against, and no file is written or recorded in this
        // branch.
        if(target.getName().equals("configuration.ini")) {
            Configuration configuration = config.getConfiguration();
            String baseName = configuration.getName();
            String instanceId = configuration.getInstanceId();
            // propertyOverrides is dereferenced here without a null check, unlike in loadAll and
            // pcOf.
            propertyOverrides.store(baseName + "-" + instanceId, props);
            
        } else {
            FileOutputStream fos = new FileOutputStream(target);
            // Records the file path on the configuration so a later fileOf call returns this same
            // file.
            config.setFileNamePath(file.getPath());
            try {
                // The output stream is closed in the finally block even when writing the
                // properties fails.
                props.store(fos, null);
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Removes the file of this config (based on {@link #fileOf(ProviderConfiguration)})
     * @param config The configuration to remove
     * @return true if it successfully removed
     * @throws IOException if something went wrong while searching/removing
     */
    @Override
    public boolean remove(ProviderConfiguration<?> config) throws IOException {
        if(!assertReady()) {
            throw new IOException("no config system available");
        }
        FileInfo file = fileOf(config);
        return remove(config, file);
    }
    
    @Override
    public boolean remove(String fileName) throws IOException {
        if(!assertReady()) {
            throw new IOException("no config system available");
        }
        FileInfo file = directory.getFile(fileName);
        return remove(fileName, file);
    }

    protected boolean remove(Object config, FileInfo file) {
        // Uses the CURRENT physical file, whereas store writes the SYSTEM_OVERRIDE one.
        File target = file.getPhysicalFile(PhysicalFileType.CURRENT);
        // configuration.ini is never deleted, and a missing file is logged as unremovable instead
        // of throwing; the result is false in both cases.
        if(null != target && target.exists() && !target.getName().equals("configuration.ini")) {
            return target.delete();
        }
        BasicProvider.LAZY.log.unableToRemoveConfig(config);
        return false;
    }
    
    @Override
    public List<ProviderConfiguration<?>> loadAll() throws IOException {
        if(!assertReady()) {
            return Collections.emptyList();
        }
        // The set first removes duplicate file names during listing, then is cleared and reused to
        // collect the name-instanceId keys of loaded configurations.
        final Set<String> processed = new HashSet<String>();
        List<FileInfo> files = getDirectory().listFiles(new FileInfoFilter() {
            public boolean accept(FileInfo file) {
                String name = file.getName();
                //do not process the same file more than once
                if(name.endsWith(CPROPERTIES) && !processed.contains(name)) {
                    // The filter accepts the first file seen under each name and rejects later
                    // ones, so each file name is loaded once.
                    processed.add(name);
                    return true;
                }
                return false;
            }
        });
        if(files == null) {
            // A null listing is treated as an empty directory.
            files = new ArrayList<FileInfo>();
        }
        // Sorting gives a repeatable load order.
        Collections.sort(files);
        processed.clear();

        // If in tool mode, do not raise an error if config files refer to absent providers.
        boolean isToolMode = Environment.getInstance().isToolMode();

        ArrayList<ProviderConfiguration<?>> result = new ArrayList<ProviderConfiguration<?>>();
        for(FileInfo file : files) {
            // A PlatformRuntimeException from pcOf, raised by an unknown class, a badly formed
            // file name or a read failure, skips only this file and the loop moves on.
            try {
                ProviderConfiguration<?> pc = pcOf(file);
                pc.setFileNamePath(file.getPath());
                if(null != pc) {
                    result.add(pc);
                }
                Configuration cfg = pc.getConfiguration();
                String baseName = cfg.getName();
                String instanceId = cfg.getInstanceId();
                // Example: a config named "foo" with instance "1" records "foo-1", which keeps the
                // same override key from being loaded again from the ini file.
                processed.add(baseName + "-" + instanceId);
            } catch(PlatformRuntimeException e) {
                // Files that disable themselves with enabled=false are skipped silently, and tool
                // mode suppresses the report for every file.
                if (!isToolMode && isEnabled(file))  {
                    // if a config has no provider and is marked as not enabled, then ignore it
                    BasicProvider.LAZY.log.configIgnoredNoProviderFound(file.getName() + " (" + e.getMessage() + ")");
                    if(null != probHandler) {
                        probHandler.configIgnoredNoProviderFound(BasicProvider.LAZY.log, file.getName(), e);
                    }
                }
            }
        }
        if(null != propertyOverrides) {
            Set<String> keys = propertyOverrides.getKeySet();
            if(!keys.isEmpty()) {
                //NOTE: if there were INI-only entries, then remove any
                //that had previously been written out
                keys = new LinkedHashSet<String>(keys);
                // The copy keeps the override key order and leaves the overrides' own key set
                // unchanged while removing keys already loaded from files.
                keys.removeAll(processed);
                loadFromIni(result, keys);
            }
        }
        return Collections.unmodifiableList(result);
    }
    
    protected void loadFromIni(List<ProviderConfiguration<?>> result, Set<String> keys) {
        // The overrides are read only when configuration.ini exists in the directory's physical
        // folder.
        File file = new File(directory.getPhysicalFile(), "configuration.ini");
        if(file.exists()) {
            SimpleReferenceWriteable<String> configTypeRef = new SimpleReferenceWriteable<String>();
            SimpleReferenceWriteable<String> nameRef = new SimpleReferenceWriteable<String>();
            SimpleReferenceWriteable<String> instanceRef = new SimpleReferenceWriteable<String>();
            for(String key : keys) {
                boolean enabled = SysProp.isSet(key, Boolean.TRUE);
                if(enabled) {
                    BasicProvider.LAZY.log.loadingConfig(key);
                    // Each key is parsed like a file name; for example "foo-1" has two parts,
                    // giving type "foo", name "foo" and instance "1".
                    parse(key, configTypeRef, nameRef, instanceRef);
                    String configType = configTypeRef.get();
                    String instanceId = instanceRef.get();
                    // Starts empty, so every value for this configuration comes from the overrides
                    // applied in pcOf.
                    Properties props = new Properties();
                    try {
                        ProviderConfiguration<?> pc = pcOf(props, configType, nameRef, instanceId);
                        pc.setFileNamePath(directory.getFile(file.getName()).getPath());
                        if(null != pc) {
                            result.add(pc);
                        }
                    } catch(Exception e) {
                        if(!Environment.getInstance().isToolMode()) {
                            BasicProvider.LAZY.log.unableToLoadConfig(key, e);
                        }
                    }
                }
            }
        }
    }
    
    protected boolean isEnabled(FileInfo file) {
        // Reads the whole file again; a read failure throws PlatformRuntimeException out of this
        // method.
        Properties props = propertiesOf(configResourceOf(file));
        String enabled = props.getProperty(ENABLED, "true");
        return Boolean.valueOf(enabled);
    }
    
    public ProviderConfiguration<?> pcOf(FileInfo file) {
        return pcOf(configResourceOf(file));
    }
    
    /**
     * The resource opens a new stream on each call, so the file can be read more than once.
     */
    protected ConfigResource configResourceOf(final FileInfo file) {
        return new ConfigResource() {
            @Override
            public String getName() {
                return file.getName();
            }
            
            @Override
            public InputStream openStream() throws IOException {
                InputStream is = file.openStream();
                // A missing stream is turned into FileNotFoundException, which propertiesOf wraps
                // in PlatformRuntimeException.
                if(is == null)
                {
                    throw new FileNotFoundException(file.getPath());
                }
                return is;
            }
        };
    }
    
    /**
     * The stream is closed even when loading fails, and any IOException comes out unchecked as
     * PlatformRuntimeException.
     */
    protected Properties propertiesOf(ConfigResource resource) {
        Properties props = new Properties();
        try {
            InputStream is = resource.openStream();
            try {
                props.load(is);
            } finally {
                is.close();
            }
            return props;
        } catch(IOException e) {
            throw new PlatformRuntimeException(e);
        }
    }
    
    public ProviderConfiguration<?> pcOf(ConfigResource resource) {
        BasicProvider.LAZY.log.loadingConfig(resource.getName());
        SimpleReferenceWriteable<String> configTypeRef = new SimpleReferenceWriteable<String>();
        SimpleReferenceWriteable<String> nameRef = new SimpleReferenceWriteable<String>();
        SimpleReferenceWriteable<String> instanceRef = new SimpleReferenceWriteable<String>();
        // The name is parsed before the file is read, so a badly named file fails without being
        // opened.
        parse(resource.getName(), configTypeRef, nameRef, instanceRef);
        Properties props = propertiesOf(resource);
        String configType = configTypeRef.get();
        String instanceId = instanceRef.get();
        return pcOf(props, configType, nameRef, instanceId);
    }
    
    /**
     * Works out the configuration's final name in up to three steps and applies overrides between
     * the first and the last; nameRef is updated only by the first step.
     */
    public ProviderConfiguration<?> pcOf(Properties props, String configType, SimpleReferenceWriteable<String> nameRef, String instanceId) {
        boolean hasAltName = false;
        Class<?> classOf = classOf(configType);
        String name = nameRef.get();
        // The name equals the class name only for two-part file names, where parse uses the type
        // as the name; only then is a bean name looked up from the properties.
        if(classOf.getName().equals(name)) {
            String altName = ProviderHelper.getInstance().configBeanNameOf(null, props, classOf);
            if(null != altName) {
                hasAltName = true;
                name = altName;
                nameRef.set(altName);
            }
        }
        if(null != propertyOverrides) {
            // Overrides are keyed on the name after the first step, e.g. "foo-1", so an
            // alternative name taken from props changes which override entry applies.
            String configName = name + "-" + instanceId;
            props = propertyOverrides.override(configName, props);
        }
        // When no alternative name was found, a @ConfigBean class whose @Named value differs from
        // the name takes that value as its name.
        if(!hasAltName) {
            ConfigBean cb = classOf.getAnnotation(ConfigBean.class);
            if(null != cb) {
                Named named = classOf.getAnnotation(Named.class);
                String realName = null == named ? null : named.value();
                if(null != realName && !realName.equals(name)) {
                    hasAltName = true;
                    name = realName;
                }
            }
        }
        BasicProviderConfiguration<Object> pc = new BasicProviderConfiguration<Object>(name, null, props, classOf, instanceId);
        return pc;
    }
    
    /**
     * Example: "com.x.Foo-bar-2.cproperties" gives type com.x.Foo, name bar and instance 2;
     * "com.x.Foo-3.cproperties" gives type and name com.x.Foo and instance 3;
     * "com.x.Foo-null.cproperties" gives a null instance. Any other number of pieces throws
     * PlatformRuntimeException.
     */
    public void parse(String fileName, SimpleReferenceWriteable<String> configTypeRef, SimpleReferenceWriteable<String> nameRef, SimpleReferenceWriteable<String> instanceRef) {
        String[] split = Utils.simpleSplit(fileName, "-");
        configTypeRef.set(split[0]);
        if(3 == split.length) {
            nameRef.set(split[1]);
            // Only the text before the first dot is kept, dropping the suffix.
            String[] split2 = split[2].split("\\.");
            instanceRef.set(split2[0]);
        } else if(2 == split.length) {
            nameRef.set(split[0]);
            String[] split2 = split[1].split("\\."); //accept -[instanceId].cproperties
            if("null".equals(split2[0])) {
                instanceRef.set(null);
            } else {
                instanceRef.set(split2[0]);
            }
        } else {
            throw new PlatformRuntimeException("improperly formatted config file: " + fileName);
        }
    }
    
    protected Class<?> classOf(String str) {
        try {
            return Class.forName(str);
        } catch(ClassNotFoundException e) {
            //fall back to the configured resolver when Class.forName() cannot find the class
            ClassResolver resolver = getResolver();
            if(null != resolver) {
                try {
                    Class<?> clazz = resolver.forName(str);
                    return clazz;
                } catch(ClassNotFoundException e1) {
                    // When both lookups fail, the exception wrapped is the one from Class.forName,
                    // not the resolver's.
                    throw new PlatformRuntimeException(e);
                }
            }
            throw new PlatformRuntimeException(e);
        }
    }
    
    /**
     * <p>This method creates a file name to associate with a
     * specified configuration.</p>
     * 
     * If <code>getFileNamePath()</code> is not null, then that file name
     * is returned relative to the configuration directory.
     * 
     * If <code>getFileNamePath()</code> is null, then the file is constructed as follows:
     * <code>configType + '-' + name + '-' + instanceId + ".cproperties"</code>
     * (the name part is left out if the configuration has no name). If the
     * configuration has no instance id yet, the next free number is assigned.
     * 
     * If no such file exists and the name equals the config bean name of a
     * config type annotated with {@link ConfigBean}, it is named as follows:
     * <code>name + '-' + instanceId + ".cproperties"</code>
     * @param config the config to create a file for
     * @return the file
     */
    protected FileInfo fileOf(ProviderConfiguration<?> config)
        throws IOException
    {
        String fileName = config.getFileNamePath();
        // A path recorded earlier by store or loadAll wins, so a file is rewritten where it was
        // loaded from.
        if(null != fileName) {
            return getDirectory().getFile(fileName);
        }
        Set<Class> types = config.getConfigTypes();
        // Exactly one config type is needed to build the name; any other count throws
        // IllegalStateException.
        if(1 != types.size()) {
            throw new IllegalStateException();
        }
        Class type = types.iterator().next();
        String name = config.getConfiguration().getName();
        String instance = config.getConfiguration().getInstanceId();
        if(null == instance) {
            instance = newInstanceId(type, name);
            // The new instance id is written back to the configuration, so later calls produce the
            // same file name.
            config.getConfiguration().setInstanceId(instance);
        }
        StringBuilder result = new StringBuilder();
        result.append(type.getName());
        if(null != name) {
            result.append("-").append(name);
        }
        result.append("-").append(instance);
        result.append(CPROPERTIES);
        FileInfo file = getDirectory().getFile(result.toString());
        // An existing file under the full type-name-instance form is always kept, even when the
        // shorter bean form would also apply.
        if(file.exists()) {
            return file;
        }
        if(null == name) {
            return file;
        }
        ProviderHelper helper = ProviderHelper.getInstance();
        String beanName = helper.configBeanNameOf(null, config.getConfigBean(), type);
        // Example: type com.x.Foo with bean name "bar", name "bar" and instance 2 gives
        // "bar-2.cproperties", but only when some config type carries @ConfigBean.
        if(Utils.eq(beanName, name)) {
            boolean gotOne = false;
            Set<Class> set = config.getConfigTypes();
            for(Class<?> c : set) {
                if(null != c.getAnnotation(ConfigBean.class)) {
                    gotOne = true;
                    break;
                }
            }
            if(gotOne) {
                file = getDirectory().getFile(name + "-" + instance + CPROPERTIES);
            }
        }
        return file;
    }
    
    protected String newInstanceId(Class type, String name)
        throws IOException
    {
        // Starts at zero, so a directory without matching files yields instance "1".
        final SimpleReferenceWriteable<Integer> max = new SimpleReferenceWriteable<Integer>(0);
        // Example: type com.x.Foo with name bar matches "com.x.Foo-bar-"; with no name it matches
        // "com.x.Foo-".
        final String matchTo = type.getName() + "-" + (null == name ? "" : name + "-");
        // Example: "bar-5.cproperties" is matched through "bar-", so ids in the short bean form
        // are also counted.
        final String beanMatchTo = null == name ? matchTo : name + "-"; // fileOf's <name>-<n> form
        // The filter always rejects, so the listing is used only to visit each file and record the
        // highest id.
        getDirectory().listFiles(new FileInfoFilter() {
            @Override
            public boolean accept(FileInfo file) {
                String name = file.getName();
                if(name.startsWith(matchTo) || name.startsWith(beanMatchTo)) {
                    String[] split = name.split("-");
                    // A matching name with other than two or three hyphen-separated parts throws
                    // IllegalStateException, and a non-numeric id makes Integer.valueOf throw
                    // NumberFormatException.
                    if(3 == split.length) {
                        split = split[2].split("\\.");
                    } else if(2 == split.length) {
                        split = split[1].split("\\.");
                    } else {
                        throw new IllegalStateException();
                    }
                    max.set(Math.max(max.get(), Integer.valueOf(split[0])));
                }
                return false;
            }
        });
        // Example: existing ids 2 and 5 give "6"; gaps left by removed files are not reused.
        return String.valueOf(max.get() + 1);
    }

    private void assertNotReadOnly() {
        if(isReadOnly()) {
            throw new IllegalStateException();
        }
    }
    
    private boolean assertReady() {
        // isReadOnly is true exactly when a directory is set, so this passes only after a
        // directory has been supplied and otherwise logs that no config system is available.
        if(!isReadOnly()) {
            BasicProvider.LAZY.log.noConfigSystem();
            return false;
        }
        return true;
    }
    
    public boolean isReadOnly() {
        // True whenever the directory is non-null; the same check lets store, remove and loadAll
        // run and makes setDirectory throw.
        return null != directory;
    }
}
