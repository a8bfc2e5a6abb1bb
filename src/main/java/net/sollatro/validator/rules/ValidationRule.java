package net.sollatro.validator.rules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.function.Consumer;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.data.DataRecord;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.report.RuleMetadata;

/**
 * Interface for validation rules.
 */
public interface ValidationRule {
	/**
	 * The target to which the rule applies.
	 * 
	 * This determines the class of record given to the collector.
	 */
	public enum Target {
		/**
		 * This rule runs for each data record.
		 */
		Record,
		
		/**
		 * This rule runs once for a complete data set.
		 */
		Dataset
	}
	
	/**
	 * This marks a class as a member of a particular rule.
	 * 
	 * Many rules are structurally similar and can be represented by a change in configuration.
	 * In framework terms there exists a many-to-one mapping from class to rule definition.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@java.lang.annotation.Target(ElementType.TYPE)
	public @interface RuleAssociation {
		/**
		 * The rule name this class implements; several classes may name the same rule, so the
		 * value need not be unique per class.
		 */
		String value();
	}
	
	/**
	 * Get the unique rule ID.
	 * 
	 * @return the rule ID
	 */
	public String getID();

	/**
	 * The rule target, determines the input parameter for the validation method.
	 * 
	 * @return the target
	 */
	public Target getTarget();
	
	/**
	 * Get metadata for this rule.
	 *
	 * @return the metadata
	 */
	public RuleMetadata getMetadata();

	/**
	 * Prepare a rule for validation on an entity.
	 * 
	 * @param sourceDetails the given entity
	 * @param dataSource an interface to acquire data records
	 */
	public void setup(SourceDetails sourceDetails, DataSource dataSource);
	
	/**
	 * Returns true for rules that must perform a final validation outside of the
	 * initial validation context. Doing this requires a reopened data set.
	 * 
	 * @return true if final validation is needed
	 */
	public default boolean isRevalidationNeeded() {
		// Only rules that override this get the extra pass over a reopened data set; revalidate is
		// still required of every implementation.
		return false;
	}
	
	/**
	 * Validate a record for this rule.
	 * 
	 * @param record the data record
	 * @return true if the record passes the rule
	 * @throws CorruptRuleException for any error within the rule
	 */
	public default boolean validate(DataRecord record) throws CorruptRuleException {
		// A null consumer means no diagnostics are collected for this call.
		return validate(record, null);
	}

	/**
	 * Validate a record for this rule.
	 * 
	 * @param record the data record
	 * @param diagnosticConsumer a consumer to receive any diagnostics 
	 * @return true if the record passes the rule
	 * @throws CorruptRuleException for any error within the rule
	 */
	public boolean validate(DataRecord record, Consumer<Diagnostic> diagnosticConsumer) throws CorruptRuleException;

	/**
	 * Revalidate a record for this rule.
	 * 
	 * @param record the data record
	 * @return true if the record passes the rule
	 * @throws CorruptRuleException for any error within the rule
	 */
	public default boolean revalidate(DataRecord record) throws CorruptRuleException {
		// Passing null here means the caller does not want diagnostics from revalidation.
		return revalidate(record, null);
	}

	/**
	 * Revalidate a record for this rule.
	 * 
	 * @param record the data record
	 * @param diagnosticConsumer a consumer to receive any diagnostics 
	 * @return true if the record passes the rule
	 * @throws CorruptRuleException for any error within the rule
	 */
	public boolean revalidate(DataRecord record, Consumer<Diagnostic> diagnosticConsumer) throws CorruptRuleException;

	/**
	 * Validate a data set for this rule.
	 * 
	 * @param entity the open entity for this data
	 * @return true if the data set passes the rule
	 */
	public default boolean validateDataset(SourceDetails entity) {
		// Passing null here means the caller does not want diagnostics for the data set.
		return validateDataset(entity, null);
	}

	/**
	 * Validate a data set for this rule.
	 * 
	 * @param entity the open entity for this data
	 * @param diagnosticConsumer a consumer to receive any diagnostics 
	 * @return true if the data set passes the rule
	 */
	public boolean validateDataset(SourceDetails entity, Consumer<Diagnostic> diagnosticConsumer);
}
