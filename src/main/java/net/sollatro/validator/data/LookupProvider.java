package net.sollatro.validator.data;

import java.util.Collections;
import java.util.Set;

public interface LookupProvider {
	/**
	 * Gets a lookup with no string-only variables, allowing source name parsing
	 * @param sourceName
	 * @param variables
	 * @return
	 */
	public default Lookup get(String sourceName, Set<String> variables) {
	    // Parsing is allowed here, so a name that is not a plain dataset name may be derived into
	    // source options.
	    return get(sourceName, variables, Collections.emptySet(), true);
	}
	
	public Lookup get(String sourceName, Set<String> variables, Set<String> stringOnlyVariables, boolean allowSourceNameParsing);
	
	public void request(String sourceName, Set<String> variables);
	
	public boolean verifyExists(String sourceName);
	
	public boolean verifyExists(String sourceName, Set<String> variables);
}
