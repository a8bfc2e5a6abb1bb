/*
 * Keeps one shared cache of records per source name so that many threads can get lookups from a
 * SourceProvider at the same time. get returns a mapped cache that already covers the requested
 * variables, and waits on that cache's monitor until it has finished loading. If no cache is
 * mapped, it publishes a new one and fills it. If the mapped cache lacks some variables, it builds
 * a wider cache from it and swaps that in. A failed first load marks its cache corrupt and removes
 * it from the map. Progress events go to the listener set after each batch of records.
 */
package net.sollatro.validator.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import net.sollatro.validator.api.events.ValidationEvent;
import net.sollatro.validator.api.events.util.Dispatcher;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.util.ConcurrentCacheMap;
import net.sollatro.validator.util.ValidationEvents;

import org.slf4j.LoggerFactory;

public class ConcurrentLookupProvider implements LookupProvider {
    /**
     * Shared by all instances. The function passed in maps a class to the error method of that
     * class's SLF4J logger.
     */
    private static final Dispatcher DISPATCHER = new Dispatcher(c -> LoggerFactory.getLogger(c)::error);
    
    /**
     * For each source name, counts how often each variable was requested; it is only touched
     * inside the synchronized request method.
     */
    private final Map<String, Map<String, Integer>> requests = new HashMap<>();
    /**
     * Holds the newest cache for each source name. A cache is stored here before it is loaded, so
     * other threads find it and wait on it; remove and replace name the expected cache, so they
     * never drop or overwrite a newer entry.
     */
    private final ConcurrentMap<String, DataCache> caches = new ConcurrentCacheMap<>();

    private final Set<Consumer<ValidationEvent>> eventListeners;
    private final SourceProvider provider;
    private final DataEntryFactory factory;

    public ConcurrentLookupProvider(DataEntryFactory factory, SourceProvider provider, Set<Consumer<ValidationEvent>> eventListeners) {
        this.factory = factory;
        this.provider = provider;
        this.eventListeners = eventListeners;
    }

    @Override
    public Lookup get(String sourceName, Set<String> variables, Set<String> stringOnlyVariables, boolean allowSourceNameParsing) {
        DataCache cache;
        DataCache previousCache;
        // Loops again only after losing the putIfAbsent race, so the cache another thread stored
        // is read afresh.
        while(true) {
            cache = caches.get(sourceName);
            if(cache != null) {
                // A mapped cache that lacks some variables is widened after the loop, but only if
                // the source really has them.
                if(!cache.containsVariables(variables) || !cache.containsStringOnlyVariables(stringOnlyVariables)) {
                    if(!verifyExists(sourceName, variables)) {
                        return null;
                    }
                } else {
                    synchronized(cache) {
                        // Loaders call setComplete and notifyAll while holding this monitor, so
                        // waiting here gives up the lock until loading ends.
                        if(!cache.isComplete())
                            try {
                                cache.wait();
                            } catch(InterruptedException ex) {
                                throw new RuntimeException(ex);
                            }
                        if(cache.isCorrupt())
                            return null;
                        else
                            return cache;
                    }
                }
            }
            
            // With parsing allowed, a name like "Sales2" counts as a plain dataset name. A name
            // such as "a.csv" does not match the pattern, so it may be parsed into source options
            // below.
            boolean isDatasetName = !allowSourceNameParsing || sourceName.matches("[A-Za-z][A-Za-z0-9]*");
            if(cache == null) {
                //Plain dataset names must already exist with all requested variables
                if(isDatasetName && !verifyExists(sourceName, variables))
                    return null;
                if(provider.containsSource(sourceName) && !provider.containsValidSource(sourceName))
                    return null;
                cache = new DataCache(factory, variables, stringOnlyVariables);
                //If we managed to store it, cool; otherwise, try again to get it.
                if(caches.putIfAbsent(sourceName, cache) == null) {
                    synchronized(cache) {
                        // An unknown source is derived from its name; if parseSource returns null,
                        // nothing is added and the validity check below decides.
                        if(!provider.containsSource(sourceName)) {
                            //Try to derive the source options from the source name
                            SourceOptions options = provider.parseSource(sourceName);
                            if(options != null)
                                provider.add(options);
                        }
                        
                        // The cache is marked corrupt, unmapped and completed before returning, so
                        // waiting threads wake up and also return null.
                        if(!provider.containsValidSource(sourceName)) {
                            cache.setCorrupt();
                            caches.remove(sourceName, cache);
                            cache.setComplete();
                            cache.notifyAll();
                            return null;
                        }
                        try(DataSource source = provider.getSource(sourceName, true)) {
                            if(!source.getVariables().containsAll(variables)) {
                                cache.setCorrupt();
                                caches.remove(sourceName, cache);
                                return null;
                            }
                            while(source.hasRecords()) {
                                //Load up the full cache
                                cache.store(source.getRecords(), false);
                                DISPATCHER.dispatchTo(eventListeners, ValidationEvents.subprocessingIncrementEvent(source.getName(), source.getRecordCount()));
                            }
                            return cache;
                        } catch(InvalidDataException ex) {
                            cache.setCorrupt();
                            caches.remove(sourceName, cache);
                            return null;
                        } finally {
                            cache.setComplete();
                            cache.notifyAll();
                        }
                    }
                }
                //Try for the lock again
                continue;
            }
            // The loop ends only here, with previousCache set to the mapped cache that lacks some
            // of the requested variables.
            try {
                break;
            } finally {
                previousCache = cache;
            }
        } //while(true)
        
        if(!verifyExists(sourceName, variables))
            return null;
        
        //This lock on the previous cache prevents streaming another, it's not on the newly created one
        synchronized(previousCache) {
            // While this thread waited for the lock, another may have swapped in a cache that
            // already covers the variables. If so, that cache is reused. The mapping is gone when
            // that other load failed.
            DataCache updatedCache = caches.get(sourceName);
            if(updatedCache != null && updatedCache != previousCache && updatedCache.containsVariables(variables)
            && updatedCache.containsStringOnlyVariables(stringOnlyVariables))
                return updatedCache;
            // The new cache takes previousCache as its base and is filled by reading the whole
            // source again.
            cache = new DataCache(factory, variables, stringOnlyVariables, previousCache);
            try(DataSource source = provider.getSource(sourceName, true)) {
                source.getVariables();
                
                while(source.hasRecords()) {
                    //If the current cache has the variables, they are already loaded, so only the string-only cache is processed
                    boolean onlyProcessStringOnlyCache = updatedCache != null && updatedCache.containsVariables(variables);
                    cache.store(source.getRecords(), onlyProcessStringOnlyCache);
                    DISPATCHER.dispatchTo(eventListeners, ValidationEvents.subprocessingIncrementEvent(source.getName(), source.getRecordCount()));
                }
                
                // Replaces the entry only while previousCache is still mapped; the new cache is
                // returned either way.
                caches.replace(sourceName, previousCache, cache);
                return cache;
            } catch(InvalidDataException ex) {
                return null;
            } finally {
                // Threads that found the published cache wait on its own monitor, not on
                // previousCache's.
                synchronized(cache) {
                    cache.setComplete();
                    cache.notifyAll();
                }
            }
        }
    }

    @Override
    public synchronized void request(String sourceName, Set<String> variables) {
        Map<String, Integer> requestedVariables;
        if(requests.containsKey(sourceName)) {
            requestedVariables = requests.get(sourceName);
        } else {
            requestedVariables = new HashMap<>();
        }
        
        for(String variable: variables) {
            if(requestedVariables.containsKey(variable)) {
                requestedVariables.put(variable, requestedVariables.get(variable) + 1);
            } else {
                requestedVariables.put(variable, 1);
            }
        }

        requests.put(sourceName, requestedVariables);
    }

    @Override
    public boolean verifyExists(String sourceName) {
        return provider.containsSource(sourceName);
    }

    @Override
    public boolean verifyExists(String sourceName, Set<String> variables) {
        // Returns false when the source is unknown or when reading its variables throws
        // InvalidDataException. An empty variable set passes for any known source.
        boolean result = false;
        
        if(verifyExists(sourceName)) {
            DataSource source = provider.getSource(sourceName);
            
            try {
                result = source.getVariables().containsAll(variables);
            } catch(InvalidDataException ex) {
                result = false;
            }
        }
        
        return result;
    }
}
