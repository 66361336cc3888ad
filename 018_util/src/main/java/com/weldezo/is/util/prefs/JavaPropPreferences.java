/*
 * Mirrors a properties file into a Preferences tree and back. Given a file, the constructor starts
 * a daemon timer that calls checkForUpdates every SYNC_INTERVAL, then loads the file with sync()
 * and registers a shutdown hook. The inherited notifyUpdated hook sets needsFlush under lock. The
 * next tick then writes the whole tree with flush(), or, with nothing pending, reloads the file
 * when the FileWatcher reports a change. dispose() and the shutdown hook both end in cleanup(),
 * which stops the timer and writes the tree once more.
 */
package com.weldezo.is.util.prefs;

import com.weldezo.is.util.Disposable;
import com.weldezo.is.util.resource.FileWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Preferences implementation backed by a single properties file.
 *
 * Explicit flush() calls are not required; a timer writes changed preferences to disk, and changes made to the file
 * from outside are picked up and reflected in the Preferences tree on the same schedule.
 *
 * - The user config file defaults to ".scene7/userPrefs.properties" and can be overridden by system property
 *   "java.util.prefs.userRoot"; a relative path is resolved against the "user.home" system property.
 * - The system config file is given by system property "java.util.prefs.systemRoot"; without it there is no system
 *   config file.
 */
public class JavaPropPreferences extends JavaPropPreferencesNode implements Disposable {

    private static final Logger LOGGER = Logger.getLogger(JavaPropPreferences.class.getName());
    
    private static final File defaultSystemConfigFile = getSystemRootFile();
    private static final File defaultUserConfigFile = getUserRootFile();

    private final Timer timer;
    private final File configFile;
    private final FileWatcher configFileWatcher;
    /**
     * Guarded by lock; set by notifyUpdated and cleared by the timer after it flushes.
     */
    private boolean needsFlush;

    private final Thread shutdownHook = new Thread() {
        @Override
        public void run() {
            cleanup();
        }
    };
    private static JavaPropPreferences systemRoot;
    private static JavaPropPreferences userRoot;

    /**
     * Seconds converted to milliseconds and floored at one second: a property of 0 or -5 gives
     * 1000 ms, and the default 30 gives 30000 ms. An unparsable value falls back to the default.
     */
    private static final int SYNC_INTERVAL = Math.max(1, getSystemProperty("java.util.prefs.syncInterval", 30)) * 1000;
    /**
     * Not floored; the default 1 gives 1000 ms, handed to the watcher on each tick.
     */
    private static final int QUIET_PERIOD = getSystemProperty("java.util.prefs.quietPeriod", 1) * 1000;

    /**
     * Created once on first call; without a system root property the file is null, so the tree has
     * no timer and is never read or written.
     */
    public static synchronized Preferences systemRoot() {
        if (systemRoot == null)
            systemRoot = new JavaPropPreferences(defaultSystemConfigFile);
        return systemRoot;
    }

    public static synchronized Preferences userRoot() {
        if (userRoot == null)
            userRoot = new JavaPropPreferences(defaultUserConfigFile);
        return userRoot;
    }

    public JavaPropPreferences(File configFile) {
        super(null, "");
        this.configFile = configFile;
        if (configFile != null) {
            configFileWatcher = new FileWatcher(configFile);
            // A daemon timer doesn't keep the JVM alive; the first check runs one interval after
            // construction.
            timer = new Timer("Preference watcher [" + configFile + "]", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkForUpdates();
                }
            }, SYNC_INTERVAL, SYNC_INTERVAL);
        } else {
            configFileWatcher = null;
            timer = null;
        }
        try {
            sync();
            addShutdownHook(shutdownHook);
        }
        catch (BackingStoreException e) {
            // Turns the checked exception into an unchecked error so construction needs no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    public void sync() throws BackingStoreException {
        // readConfig returns null only on a read failure, which leaves the tree untouched. A
        // missing file yields empty Properties, which synch treats as deleting every preference.
        Properties props = readConfig(configFile);
        if (props == null)
            return;
        synchronized (lock) {
            synch(props);
        }
    }

    public void flush() throws BackingStoreException {
        Properties props = new Properties();
        // The tree is copied under lock; writeConfig itself takes no lock.
        synchronized (lock) {
            collectProps(props);
        }
        writeConfig(configFile, props);
    }

    @NotNull
    public String toString() {
        return configFile + "@";
    }

    /**
     * Makes the tree equal to props: it sets every file entry, then removes names the tree has but
     * the file lacks. Example: tree {a=1, n.b=2} and file {a=3} end as {a=3}.
     */
    private void synch(Properties props) {
        Properties currentProps = new Properties();
        collectProps(currentProps);

        // first, modify any changed/new properties
        for (Map.Entry entry : props.entrySet()) {
            String name = (String)entry.getKey();
            String value = (String)entry.getValue();
            setPref(name, value);
            currentProps.remove(name);
        }

        // then delete any that remain
        for (Map.Entry entry : currentProps.entrySet()) {
            String name = (String)entry.getKey();
            setPref(name, null);
        }
    }

    private void setPref(String propName, String value) {
        // look up proper node if necessary
        Preferences node = this;
        String key = propName;
        // Splits at the first dot only: net.proxy.host goes to child node net under key
        // proxy.host, while a dotless name stays on this node.
        int endOfPath = propName.indexOf('.');
        if (endOfPath != -1) {
            String path = propName.substring(0, endOfPath);
            node = node(path);
            key = propName.substring(endOfPath+1);
        }
        String currentValue = node.get(key, null);
        // Removes only a present key and puts only a changed value, so reloading an unchanged file
        // leaves the tree as it is.
        if (value == null && currentValue != null)
            node.remove(key);
        else if (value != null && !value.equals(currentValue))
            node.put(key, value);
    }

    @Override
    protected void notifyUpdated() {
        synchronized (lock) {
            needsFlush=true;
        }
    }

    private static Properties readConfig(File configFile) {
        Properties result = new Properties();
        if (configFile == null)
            return result;

        // Serialises reads that share this File instance.
        synchronized (configFile) {
            if (configFile.exists()) {
                LOGGER.log(Level.INFO, "Loading config file: " + configFile.getAbsolutePath());

                try {
                    InputStream in = new FileInputStream(configFile);
                    try {
                        result.load(in);
                    }
                    finally {
                        in.close();
                    }
                }
                catch (IOException e) {
                    // On a read error, null is returned so the tree is left as it is.
                    LOGGER.log(Level.SEVERE, "Unable to read config file '" + configFile + "'", e);
                    return null;
                }
            }
        }
        return result;
    }

    private static void writeConfig(File configFile, Properties props) {
        if (configFile == null)
            return;

        // A read-only file is left alone, and the changes then live only in memory.
        if (configFile.exists() && !configFile.canWrite()) {
            LOGGER.log(Level.WARNING, "Unable to save config file: " + configFile.getAbsolutePath() + ", file is read only");
            return;
        }

        LOGGER.log(Level.INFO, "Saving config file: " + configFile.getAbsolutePath());
        File dir = configFile.getParentFile();
        // A failed mkdirs surfaces as the IOException logged below.
        if (dir != null && ! dir.exists())
            dir.mkdirs();   // ignore error

        try {
            OutputStream out = new FileOutputStream(configFile);
            try {
                props.store(out, "Copyright (c) 2008 Example Corp");
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to write config file '" + configFile.getAbsolutePath() + "'", e);
        }
    }

    private static File getUserRootFile() {
        File home = new File(System.getProperty("user.home"), "/");
        String path = System.getProperty("java.util.prefs.userRoot", ".scene7/userPrefs.properties");
        File file = new File(path);
        if (file.isAbsolute())
            return file;
        else
            return new File(home, path);
    }

    @Nullable
    private static File getSystemRootFile() {
        String path = System.getProperty("java.util.prefs.systemRoot");
        if (path == null)
            return null;

        return new File(path);
    }

    /**
     * Called by the timer to decide whether pending changes are written to disk or the file is reloaded from disk.
     */
    private void checkForUpdates() {
        try {
            // Pending local changes take precedence: the file is overwritten with the tree and its
            // new timestamp recorded, so the watcher doesn't report this write as an outside
            // change.
            synchronized (lock) {
                if (needsFlush) {
                    flush();
                    configFileWatcher.updateTrackedTimeStamp(configFile.lastModified());
                    needsFlush = false;
                }
                else if (configFileWatcher.isModified(QUIET_PERIOD)) {
                    // Reloads only when nothing is pending; recording the timestamp keeps the same
                    // change from being loaded twice.
                    sync();
                    configFileWatcher.updateTrackedTimeStamp(configFile.lastModified());
                }
            }
        }
        catch (BackingStoreException e) {
            JavaPropPreferences.LOGGER.log(Level.SEVERE, "Error synchronizing configuration file", e);
        }
    }

    /**
     * A missing value gives defaultValue; an unparsable one does too, with a warning.
     */
    private static int getSystemProperty(String name, int defaultValue) {
        String prop = System.getProperty(name);
        if (prop == null)
            return defaultValue;

        try {
            return Integer.parseInt(prop);
        }
        catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Error parsing property " + name + ", using default (" + defaultValue + ")", e);
            return defaultValue;
        }
    }

    /**
     * IllegalStateException means shutdown is already under way; ThreadDeath is rethrown and
     * anything else is logged. cleanup() runs in every case.
     */
    public void dispose() {
        try {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        catch (IllegalStateException ignored) {
        }
        catch (ThreadDeath e) {
            throw e;
        }
        catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to remove shutdown hook (ignored)." , e );
        }

        cleanup();
    }

    /**
     * Writes the whole tree whether or not needsFlush is set, after cancelling the timer so no
     * further tick is scheduled.
     */
    private void cleanup() {
        if (configFile == null) // nothing to save without a config file
            return;

        timer.cancel();
        try {
            LOGGER.log(Level.INFO, "saving config: " + configFile);
            flush();
            LOGGER.log(Level.INFO, "done");
        }
        catch (BackingStoreException e) {
            LOGGER.log(Level.SEVERE, "Failed to save config file: " + configFile, e);
        }
    }

    /**
     * Registration during JVM shutdown throws IllegalStateException, which is ignored.
     */
    private static void addShutdownHook(Thread hook) {
        try {
            Runtime.getRuntime().addShutdownHook(hook);
        }
        catch (IllegalStateException ignored) {
        }
    }
}
