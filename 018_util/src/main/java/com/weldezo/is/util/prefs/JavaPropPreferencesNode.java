package com.weldezo.is.util.prefs;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A preferences node held in memory. Its root (JavaPropPreferences) stores the whole tree as one
 * properties file, where "a.key" names key of child node a; every change is reported to the root
 * through notifyUpdated(). The maps are concurrent because the root reads the tree holding only its
 * own lock.
 */
public class JavaPropPreferencesNode extends AbstractPreferences {

    @Nullable
    private final JavaPropPreferencesNode parent;
    @NotNull
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    @NotNull
    private final Map<String, JavaPropPreferencesNode> children = new ConcurrentHashMap<String, JavaPropPreferencesNode>();

    protected JavaPropPreferencesNode(@Nullable JavaPropPreferencesNode parent, @NotNull String name) {
        super(parent, name);
        this.parent = parent;
    }

    /**
     * Adds the entries of this node and its descendants to props.
     */
    protected void collectProps(@NotNull Properties props) {
        collectProps(props, "");
    }

    private void collectProps(@NotNull Properties props, @NotNull String prefix) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            props.setProperty(prefix + entry.getKey(), entry.getValue());
        }
        for (JavaPropPreferencesNode child : children.values()) {
            child.collectProps(props, prefix + child.name() + ".");
        }
    }

    /**
     * Called after a value or a node changed; the root overrides it.
     */
    protected void notifyUpdated() {
        if (parent != null) {
            parent.notifyUpdated();
        }
    }

    // Changes are reported after the node's lock is released: the root takes its own lock in
    // notifyUpdated(), and holds it while it puts values read from the file into the nodes.
    @Override
    public void put(String key, String value) {
        super.put(key, value);
        notifyUpdated();
    }

    @Override
    public void remove(String key) {
        super.remove(key);
        notifyUpdated();
    }

    @Override
    public void removeNode() throws BackingStoreException {
        super.removeNode();
        notifyUpdated();
    }

    @Override
    protected void putSpi(String key, String value) {
        values.put(key, value);
    }

    @Override
    protected String getSpi(String key) {
        return values.get(key);
    }

    @Override
    protected void removeSpi(String key) {
        values.remove(key);
    }

    @Override
    protected void removeNodeSpi() {
        if (parent != null) {
            parent.children.remove(name());
        }
    }

    @Override
    protected String[] keysSpi() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    protected String[] childrenNamesSpi() {
        return children.keySet().toArray(new String[0]);
    }

    @Override
    protected AbstractPreferences childSpi(String name) {
        final JavaPropPreferencesNode child = new JavaPropPreferencesNode(this, name);
        children.put(name, child);
        return child;
    }

    /**
     * The root reads and writes the file for the whole tree.
     */
    @Override
    protected void syncSpi() {
    }

    @Override
    protected void flushSpi() {
    }
}
