package net.sollatro.validator.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import net.sollatro.validator.api.model.SourceOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens each source through the first provider that accepts its type and keeps it by name. A
 * source that no provider accepts, that cannot be opened or that fails its test is logged and left
 * out.
 */
public final class SourceProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceProvider.class);

    private final DataEntryFactory factory;
    /**
     * Insertion order is kept, so names list in the order sources were added. A later source with
     * the same name replaces the earlier one but keeps its position.
     */
    private final Map<String, DataSource> sources = new LinkedHashMap<>();

    public SourceProvider(DataEntryFactory factory) {
        this.factory = factory;
    }

    public void add(List<SourceOptions> options) {
        for (SourceOptions option : options) {
            DataSource source = open(option);
            if (source != null) {
                sources.put(source.getName(), source);
            }
        }
    }

    private DataSource open(SourceOptions options) {
        // A null type finds no provider and is logged as not accepted.
        DataSourceProvider provider = findProvider(options.getType());
        if (provider == null) {
            LOGGER.warn("No data source provider accepts the source: " + options.getSource());
            return null;
        }
        try {
            DataSource source = provider.provide(options, factory);
            // A source that passes stays open in the map. One that fails is closed before being
            // dropped.
            if (source.test()) {
                return source;
            }
            LOGGER.warn("The source could not be read: " + options.getSource());
            source.close();
        } catch (InvalidDataException ex) {
            LOGGER.warn("The source could not be opened: " + options.getSource(), ex);
        }
        return null;
    }

    private static DataSourceProvider findProvider(SourceOptions.Type type) {
        if (type == null) {
            return null;
        }
        // Providers are loaded anew on each lookup, and the first one that accepts the type wins.
        for (DataSourceProvider provider : ServiceLoader.load(DataSourceProvider.class)) {
            if (provider.accepts(type)) {
                return provider;
            }
        }
        return null;
    }

    public Set<String> getSourceNames() {
        // The returned set is a read-only view, so it reflects sources added later.
        return Collections.unmodifiableSet(sources.keySet());
    }

    public boolean containsSource(String name) {
        return sources.containsKey(name);
    }

    /**
     * The one kept instance, whose details carry the domain class; null for an unknown name.
     */
    public DataSource getSource(String name) {
        return sources.get(name);
    }

    /**
     * With replicate set, a fresh source over the same file that reads from its start.
     */
    public DataSource getSource(String name, boolean replicate) {
        DataSource source = sources.get(name);
        if (!replicate || source == null) {
            return source;
        }
        try {
            return source.replicate();
        } catch (InvalidDataException ex) {
            // A failed reopen becomes unchecked, since this method declares no checked exception.
            throw new IllegalStateException("The source could not be opened again: " + name, ex);
        }
    }
}
