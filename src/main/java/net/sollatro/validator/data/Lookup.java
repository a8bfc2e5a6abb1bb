package net.sollatro.validator.data;

import java.util.List;
import java.util.Set;

import net.sollatro.validator.rules.expressions.PreparedQuery;

/**
 * ConcurrentLookupProvider returns its DataCache instances through this type.
 */
public interface Lookup {
	public boolean containsVariable(String name);
	
	public boolean containsVariables(Set<String> names);
	
	public boolean containsStringOnlyVariables(Set<String> names);
	
	public void release(Set<String> names);
	
	/**
	 * Seeks records matching the given key and value mappings
	 * @param key
	 * @param value
	 * @param isStringValue
	 * @return
	 */
	public boolean seek(List<PreparedQuery.Mapping> key, List<PreparedQuery.Mapping> value, boolean isStringValue);
}
