/*
 * A Diagnostic that reads its rule fields (id, message, description, category, type, context) from
 * the RuleInstance on each call. It also carries source and data details and a map of variable
 * values. It exposes variables but never any properties.
 */
package net.sollatro.validator.report;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.sollatro.validator.api.model.DataDetails;
import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.RuleInstance;
import net.sollatro.validator.api.model.SourceDetails;

public class DiagnosticImpl implements Diagnostic {
	private final RuleInstance metadata;
	private final SourceDetails sourceDetails;
	private final DataDetails dataDetails;
	private final long creationTimestamp;
	private final Map<String, String> values;
	
	public DiagnosticImpl(RuleInstance metadata, SourceDetails sourceDetails, DataDetails dataDetails, Map<String, String> values) {
		this.metadata = metadata;
		this.sourceDetails = sourceDetails;
		this.dataDetails = dataDetails;
		// Fixed once at construction, in milliseconds since the epoch.
		this.creationTimestamp = System.currentTimeMillis();
		// Collections.unmodifiableMap gives a read-only view, not a copy, so later changes the
		// caller makes to the passed map still show through. A null map throws
		// NullPointerException.
		this.values = Collections.unmodifiableMap(values);
	}

	@Override
	public String getId() {
		return metadata.getId();
	}
	
	@Override
	public String getMessage() {
		return metadata.getMessage();
	}

	@Override
	public String getDescription() {
		return metadata.getDescription();
	}
	
	@Override
	public String getCategory() {
		return metadata.getCategory();
	}

	@Override
	public Type getType() {
		return metadata.getType();
	}
	
	@Override
	public String getContext() {
		return metadata.getContext();
	}

	@Override
	public long getTimestamp() {
		return creationTimestamp;
	}

	@Override
	public SourceDetails getSourceDetails() {
		return sourceDetails;
	}

	@Override
	public DataDetails getDataDetails() {
		return dataDetails;
	}
	
	@Override
	public Set<String> getVariables() {
		return values.keySet();
	}
	
	@Override
	public Map<String, String> getVariableValues() {
		return values;
	}
	
	@Override
	public String getVariable(String name) {
		return values.get(name);
	}
	
	@Override
	public Set<String> getProperties() {
		// No properties are ever held, so getProperty returns null for every name.
		return Collections.emptySet();
	}
	
	@Override
	public String getProperty(String name) {
		return null;
	}
	
	@Override
	public Map<String, String> getPropertyValues() {
		return Collections.emptyMap();
	}
}
