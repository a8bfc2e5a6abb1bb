/*
 * Runs one validation pass as a chain of CompletableFutures on the supplied executor.
 * Configurations, rule definitions and the source provider load in parallel. Then each source gets
 * its domain class, every rule is announced as a template, and rules are assigned to domains.
 * Domains run one after another while the rule instances of a domain run concurrently: each
 * instance builds its operation checks, imports match datasets into a work table, filters that
 * table with a predicate composed from the rule's check tree, and emits the selected rows as
 * diagnostic batches. Listeners added through the add methods receive events, templates, instances
 * and diagnostics through a shared dispatcher, and one metrics object collects per-domain and
 * per-rule counts for the final result; register listeners before calling runAsync.
 */
package net.sollatro.validator.cdisc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sollatro.validator.api.events.DiagnosticListener;
import net.sollatro.validator.api.events.RuleListener;
import net.sollatro.validator.api.events.ValidationEvent;
import net.sollatro.validator.api.events.util.Dispatcher;
import net.sollatro.validator.api.model.ConfigOptions;
import net.sollatro.validator.api.model.RuleTemplate;
import net.sollatro.validator.api.model.SourceDetails;
import net.sollatro.validator.api.model.SourceOptions;
import net.sollatro.validator.api.model.ValidationOptions;
import net.sollatro.validator.api.model.ValidationResult;
import net.sollatro.validator.cdisc.configuration.Configuration;
import net.sollatro.validator.cdisc.configuration.ConfigurationExtractor;
import net.sollatro.validator.cdisc.configuration.ConfigurationManager;
import net.sollatro.validator.cdisc.report.RuleExecutionScope;
import net.sollatro.validator.cdisc.report.RuleInstanceImpl;
import net.sollatro.validator.cdisc.report.RuleMetadata;
import net.sollatro.validator.cdisc.report.RuleMetricsImpl;
import net.sollatro.validator.cdisc.report.ValidationEventImpl;
import net.sollatro.validator.cdisc.rules.OperationCheck;
import net.sollatro.validator.cdisc.rules.OperationCheckBuilder;
import net.sollatro.validator.cdisc.rules.RuleLoader;
import net.sollatro.validator.cdisc.rules.RuleUtils;
import net.sollatro.validator.cdisc.rules.models.Check;
import net.sollatro.validator.cdisc.rules.models.CheckItem;
import net.sollatro.validator.cdisc.rules.models.MatchDataset;
import net.sollatro.validator.cdisc.rules.models.Operation;
import net.sollatro.validator.cdisc.rules.models.Outcome;
import net.sollatro.validator.cdisc.rules.models.RuleDefinition;
import net.sollatro.validator.cdisc.rules.operators.Rule;
import net.sollatro.validator.cdisc.sources.DatasetImporter;
import net.sollatro.validator.cdisc.sources.MatchDatasetImporter;
import net.sollatro.validator.cdisc.sources.SourceData;
import net.sollatro.validator.cdisc.sources.WorkTableBuilder;
import net.sollatro.validator.data.DataEntryFactory;
import net.sollatro.validator.data.DataSource;
import net.sollatro.validator.data.InternalEntityDetails;
import net.sollatro.validator.data.SourceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.QuerySupport;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.selection.Selection;

/**
 * One runner corresponds to one validation pass, because the metrics object is created once per
 * runner and every call to runAsync keeps recording into it.
 */
public final class RuleRunner {

    // STATIC FIELDS
    private static final Logger LOGGER = LoggerFactory.getLogger(RuleRunner.class);

    /**
     * Shared by all runners; the dispatcher is given a function that maps a class to the error
     * method of that class's logger, which it uses for any errors it reports while calling
     * listeners.
     */
    private static final Dispatcher DISPATCHER = new Dispatcher(c -> LoggerFactory.getLogger(c)::error);

    // INSTANCE FIELDS
    private final List<SourceOptions> sources;
    /**
     * Passed to RuleLoader, and its getConfigs paths are each loaded as a separate configuration.
     */
    private final ConfigOptions config;
    /**
     * Used only to build the DataEntryFactory that backs the source provider.
     */
    private final ValidationOptions options;
    /**
     * Runs every async stage created here; the runner never shuts it down, which is left to its
     * creator.
     */
    private final Executor executor;
    /**
     * Linked sets keep listeners in first-registration order and ignore duplicates, so dispatch
     * order matches the order of addition.
     */
    private final Set<Consumer<ValidationEvent>> eventListeners = new LinkedHashSet<>();
    private final Set<DiagnosticListener> diagnosticListeners = new LinkedHashSet<>();
    private final Set<RuleListener> ruleListeners = new LinkedHashSet<>();
    /**
     * Written from several executor threads, because rule instances within a domain run
     * concurrently and each opens its own execution scope on this object.
     */
    private final RuleMetricsImpl metrics = new RuleMetricsImpl();

    // INITIALIZATION
    public RuleRunner(List<SourceOptions> sources, ConfigOptions config, ValidationOptions options,
            ExecutorService executor) {
        // References are stored as given and not copied, so later changes to the caller's list are
        // seen when the provider stage reads it.
        this.sources = sources;
        this.config = config;
        this.options = options;
        this.executor = executor;

        // Dummy out the global metrics domain.
        this.metrics.recordDomain("GLOBAL");
    }

    // INTERFACE
    public void addEventListeners(Set<Consumer<ValidationEvent>> listeners) {
        // A listener already present is not added twice; passing a null set throws
        // NullPointerException from addAll.
        this.eventListeners.addAll(listeners);
    }

    public void addDiagnosticListeners(Set<DiagnosticListener> listeners) {
        this.diagnosticListeners.addAll(listeners);
    }

    public void addRuleListeners(Set<RuleListener> listeners) {
        this.ruleListeners.addAll(listeners);
    }

    /**
     * The returned future does not complete exceptionally for failures inside the chain, because
     * the final handle stage turns any failure into a result marked unsuccessful that carries the
     * cause and the metrics recorded so far.
     */
    public CompletableFuture<ValidationResult> runAsync() {
        CompletableFuture<ConfigurationManager> configurationFuture = loadConfigurationsAsync();
        CompletableFuture<Collection<RuleDefinition>> ruleFuture = loadRuleDefinitionsAsync();
        // The provider is built on the executor at the same time as configurations and rules,
        // since none of the three depends on the others.
        CompletableFuture<SourceProvider> providerFuture = CompletableFuture.supplyAsync(() -> {
            DataEntryFactory factory = new DataEntryFactory(options);
            SourceProvider provider = new SourceProvider(factory);
            provider.add(sources);
            return provider;
        }, executor);

        // allOf completes only when all three loads are done, so the joins below return
        // immediately; if any load fails, this whole lambda is skipped and the failure goes
        // straight to handle.
        return CompletableFuture.allOf(configurationFuture, ruleFuture, providerFuture).thenCompose(z -> {
            // DATA SETUP
            ConfigurationManager configuration = configurationFuture.join();
            Collection<RuleDefinition> rules = ruleFuture.join();
            SourceProvider provider = providerFuture.join();

            // Done before rule assignment, so every source whose configuration yields a class
            // already carries it in its details; sources with no class are left unchanged.
            for (String sourceName : provider.getSourceNames()) {
                DataSource source = provider.getSource(sourceName);
                String domainClass = configuration.getDomainClass(source);
                if (domainClass != null) {
                    InternalEntityDetails sourceDetails = source.getDetails();
                    sourceDetails.setProperty(SourceDetails.Property.Class, domainClass);
                }
            }

            // Fire rule templates
            for (RuleDefinition rule : rules) {
                // Every loaded rule is announced as a template once, before any rule instance runs
                // or is announced.
                RuleTemplate template = new RuleMetadata(rule);
                DISPATCHER.dispatchTo(this.ruleListeners, d -> d::acceptTemplate, template);
            }

            // RULE ASSIGNMENT
            RuleAssigner assigner = RuleAssigner.newInstance(provider);
            // The lookup groups rule instances by domain; its domain order is the order in which
            // domains are executed below.
            DomainRuleLookup domainRuleLookup = assigner.getDomainRuleLookup(rules);

            // RULE EXECUTION
            return runDomainRulesAsync(provider, domainRuleLookup).thenApply(v -> provider);
        }).thenApply(provider -> {
            // Collected only after all domains have finished, so the details include any
            // properties set during execution.
            Set<SourceDetails> sourceDetails = provider.getSourceNames().stream()
                    .map(provider::getSource)
                    .map(DataSource::getDetails)
                    .collect(Collectors.toSet());

            // Reached only when the whole chain finished without an escaping exception; rule
            // failures caught per domain still count as success.
            return ValidationResult.builder()
                    .withSources(sourceDetails)
                    .withCompletedSuccessfully(true)
                    .withMetrics(this.metrics)
                    .build();
        }).handle((r, ex) -> {
            // ex is normally a CompletionException wrapping the failure raised in an earlier
            // stage.
            if (ex != null) {
                return ValidationResult.builder()
                        .withCause(ex)
                        .withCompletedSuccessfully(false)
                        .withMetrics(this.metrics)
                        .build();
            }
            return r;
        });
    }

    // TASKS
    private CompletableFuture<ConfigurationManager> loadConfigurationsAsync() {
        // An invalid path string makes Paths.get throw here, synchronously inside runAsync, before
        // any future is returned.
        List<CompletableFuture<Configuration>> futures = config.getConfigs().stream()
                .map(path -> Paths.get(path))
                .map(this::loadConfigurationAsync)
                .collect(Collectors.toList());

        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(v -> {
                    // Null configurations from the extractor are dropped; an exception from any
                    // load instead fails the allOf and skips this stage. An empty config list
                    // yields a manager built from an empty list.
                    List<Configuration> configurations = futures.stream()
                            .map(CompletableFuture::join)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    return new ConfigurationManager(configurations);
                });
    }

    private CompletableFuture<Configuration> loadConfigurationAsync(Path configurationPath) {
        // Each path gets its own task, so configurations are extracted in parallel up to the
        // executor's thread count.
        return CompletableFuture.supplyAsync(() -> loadConfiguration(configurationPath), this.executor);
    }

    private static Configuration loadConfiguration(Path configurationPath) {
        // A fresh extractor is created for every path, so no extractor is shared between
        // concurrent loads.
        ConfigurationExtractor extractor = ConfigurationExtractor.newInstance();
        return extractor.extractConfiguration(configurationPath);
    }

    private CompletableFuture<Collection<RuleDefinition>> loadRuleDefinitionsAsync() {
        return CompletableFuture.supplyAsync(() -> {
            // The loader is created on the executor thread, so rule reading does not block the
            // caller of runAsync.
            RuleLoader loader = RuleLoader.newInstance(config);
            // Unreadable rule files load as null entries and are skipped.
            return loader.loadRules().stream().filter(Objects::nonNull).collect(Collectors.toList());
        }, this.executor);
    }

    /**
     * The flags pass through unchanged: a domain's own data is imported with replicate off and
     * record numbers on, while operation datasets use replicate on and record numbers off.
     */
    private CompletableFuture<SourceData> importSourceAsync(SourceProvider provider, String domainName,
            boolean replicate, boolean includeRecordNumber) {
        return CompletableFuture.supplyAsync(() -> {
            DatasetImporter importer = DatasetImporter.newInstance();
            return importer.importSource(provider, domainName, replicate, includeRecordNumber);
        }, this.executor);
    }

    /**
     * Returns a future that completes after the last listed domain's Stop event; with no domains
     * it is already complete.
     */
    private CompletableFuture<Void> runDomainRulesAsync(SourceProvider provider, DomainRuleLookup domainRuleLookup) {
        // Each domain is chained onto the previous one so that progress events and listeners are called in serial
        // rather than parallel.
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        int domainIndex = 0;
        // Counts the provider's sources rather than the lookup's domains, so if the lookup lists 3
        // of 5 sources the events report 1/5, 2/5 and 3/5 and never reach 5/5.
        int totalDomainCount = provider.getSourceNames().size();

        for (String domainName : domainRuleLookup.getDomains()) {
            // One-based index copied into an effectively final local so the lambdas below can
            // capture it while domainIndex keeps changing.
            int currentDomainIndex = domainIndex + 1;
            List<CoreRuleInstance> instances = domainRuleLookup.getRuleInstances(domainName);

            // Because each stage hangs off the previous domain's future, an exception escaping a
            // domain, such as one from importing its source, skips every later domain and reaches
            // runAsync's handler.
            future = future.thenRun(() -> {
                // Recorded before the Start event, so the domain exists in the metrics before any
                // of its rules open a scope.
                this.metrics.recordDomain(domainName);

                // Invoke "Domain Started" event.
                ValidationEvent startEvent = buildDomainStartedEvent(domainName, currentDomainIndex, totalDomainCount);
                DISPATCHER.dispatchTo(this.eventListeners, startEvent);

                // Invoke initial progress event for this domain.
                ValidationEvent startProgressEvent = buildDomainProgressEvent(domainName, 0, instances.size(), currentDomainIndex, totalDomainCount);
                DISPATCHER.dispatchTo(this.eventListeners, startProgressEvent);
            }).thenCompose(v -> {
                // Skip if nothing to run.
                if (instances.isEmpty()) {
                    // An empty domain is not imported at all, but still gets its full progress and
                    // Stop events from the final stage.
                    return CompletableFuture.completedFuture(null);
                }

                // Import domain.
                return importSourceAsync(provider, domainName, false, true).thenCompose(sourceData -> {
                    // This happens if the dataset is unreadable.
                    if (sourceData == null) {
                        // An unreadable source produces no diagnostic completion call, since there
                        // are no source details to send.
                        LOGGER.warn("Skipping domain " + domainName + " because the source file is unreadable.");
                        return CompletableFuture.completedFuture(null);
                    }

                    // Perform all validation checks on this domain.
                    int instanceIndex = 0;
                    List<CompletableFuture<Void>> instanceFutures = new ArrayList<>(instances.size());
                    for (CoreRuleInstance instance : instances) {
                        int currentInstanceNumber = instanceIndex + 1;
                        // Every instance of the domain receives the same imported table object.
                        instance.setTable(sourceData.getTable());

                        // Instances start here without waiting for each other, so they run
                        // concurrently on the executor.
                        CompletableFuture<Void> instanceFuture = runRuleInstanceAsync(instance);
                        instanceFuture = instanceFuture.thenRun(() -> {
                            // The number reflects the instance's position in the list, not its
                            // finishing order, so with four instances the third may report 3 of 4
                            // before the first reports 1 of 4; an instance that fails sends no
                            // progress event.
                            ValidationEvent inProgressEvent = buildDomainProgressEvent(domainName, currentInstanceNumber, instances.size(), currentDomainIndex, totalDomainCount);
                            DISPATCHER.dispatchTo(this.eventListeners, inProgressEvent);
                        });
                        instanceFutures.add(instanceFuture);
                        ++instanceIndex;
                    }

                    // allOf waits for every instance, even after one has failed; handle logs the
                    // failure and returns normally, so one failing rule neither stops later
                    // domains nor fails the run.
                    return CompletableFuture.allOf(instanceFutures.toArray(new CompletableFuture[0])).handle((w, ex) -> {
                        if (ex != null) {
                            LOGGER.error("Rule failed to execute for domain: " + domainName + ".", ex);
                        }

                        // Tell diagnostic listeners that this domain is complete.
                        SourceDetails sourceDetails = sourceData.getSourceDetails();
                        // Sent only after all instances of the domain have finished, so listeners
                        // can treat it as the end of that domain's diagnostics.
                        DISPATCHER.dispatchTo(this.diagnosticListeners, d -> d::complete, sourceDetails);
                        return null;
                    });
                });
            }).thenRun(() -> {
                // Dispatch progress event 100% complete for this domain
                ValidationEvent stopProgressEvent = buildDomainProgressEvent(domainName, instances.size(), instances.size(), currentDomainIndex, totalDomainCount);
                // Runs after a skipped, unreadable or finished domain alike, so each domain that
                // does not throw ends with a progress event showing all its instances done,
                // followed by Stop.
                DISPATCHER.dispatchTo(this.eventListeners, stopProgressEvent);

                // Dispatch "Domain Stopped" event.
                ValidationEvent stopEvent = buildDomainStoppedEvent(domainName, currentDomainIndex, totalDomainCount);
                DISPATCHER.dispatchTo(this.eventListeners, stopEvent);
            });

            // Incremented outside the lambdas, which is why each iteration captures its own copy
            // above.
            ++domainIndex;
        }

        return future;
    }

    /**
     * current and maximum describe the domain's one-based position among all provider sources.
     */
    private ValidationEvent buildDomainStartedEvent(String domainName, int datasetIndex, int totalDatasetCount) {
        ValidationEventImpl.Builder builder = ValidationEventImpl.builder();
        builder.setName(domainName);
        builder.setCurrent(datasetIndex);
        builder.setMaximum(totalDatasetCount);
        builder.setState(ValidationEvent.State.Start);
        builder.setType(ValidationEvent.Type.Processing);

        return builder.build();
    }

    /**
     * Nests rule progress inside dataset progress: for domain 2 of 5 with rule 3 of 8 done, the
     * parent reports 2 of 5 and its sub-event reports 3 of 8.
     */
    private ValidationEvent buildDomainProgressEvent(String domainName, int ruleNumber, int ruleCount, int datasetIndex,
            int totalDatasetCount) {
        // Sub-event
        ValidationEventImpl.Builder subEventBuilder = ValidationEventImpl.builder();
        subEventBuilder.setState(ValidationEvent.State.InProgress);
        subEventBuilder.setType(ValidationEvent.Type.Processing);
        subEventBuilder.setName(domainName);
        subEventBuilder.setCurrent(ruleNumber);
        subEventBuilder.setMaximum(ruleCount);

        // Parent event
        ValidationEventImpl.Builder eventBuilder = ValidationEventImpl.builder();
        eventBuilder.setState(ValidationEvent.State.InProgress);
        eventBuilder.setType(ValidationEvent.Type.Processing);
        eventBuilder.setName(domainName);
        eventBuilder.setCurrent(datasetIndex);
        eventBuilder.setMaximum(totalDatasetCount);
        eventBuilder.setSubEvent(subEventBuilder.build());

        return eventBuilder.build();
    }

    /**
     * Mirrors the Start event with state Stop, using the same index and total.
     */
    private ValidationEvent buildDomainStoppedEvent(String domainName, int datasetIndex, int totalDatasetCount) {
        ValidationEventImpl.Builder builder = ValidationEventImpl.builder();
        builder.setName(domainName);
        builder.setCurrent(datasetIndex);
        builder.setMaximum(totalDatasetCount);
        builder.setState(ValidationEvent.State.Stop);
        builder.setType(ValidationEvent.Type.Processing);

        return builder.build();
    }

    /**
     * The instance is announced synchronously on the calling thread before any work starts, and
     * its scope is opened before operations are built so every outcome is measured.
     */
    private CompletableFuture<Void> runRuleInstanceAsync(CoreRuleInstance instance) {
        // Fire listeners for the given rule instance.
        DISPATCHER.dispatchTo(this.ruleListeners, d -> d::acceptInstance, new RuleInstanceImpl(instance));

        // The execution scope records the number of issues generated by a given rule as well as other key metrics.
        // It is closed once rule processing completes.
        RuleExecutionScope scope = this.metrics.executeRule(instance.getDomainName(), instance.getRule());

        // Build operations before anything else.
        return buildOperationsAsync(instance).thenCompose(success -> {
            // Avoid instances where operations failed to build.
            if (success == null || !success) {
                // A failed operation build ends the instance quietly; the scope still closes, but
                // it is never marked invoked and no issue count is set.
                return CompletableFuture.completedFuture(null);
            }

            // Build work table and generate diagnostics.
            return buildWorkTableAsync(instance).thenCompose(work -> runRuleForDomainAsync(instance, scope, work));
        }).whenComplete((v, ex) -> scope.close());
    }

    /**
     * All operation checks build concurrently; a rule with no operations completes at once with
     * true. An exception from any build fails this future instead of returning false.
     */
    private CompletableFuture<Boolean> buildOperationsAsync(CoreRuleInstance instance) {
        // Fire all operations and wait for them to complete.
        List<CompletableFuture<OperationCheck>> operationFutures = instance.getRule().getOperations().stream()
                .map(o -> buildOperationCheckAsync(instance, o))
                .collect(Collectors.toList());

        return CompletableFuture.allOf(operationFutures.toArray(new CompletableFuture[0])).thenApply(v -> {
            // Collect all operations to ensure none are null.  Null results indicate the operation failed.
            List<OperationCheck> operations = operationFutures.stream()
                    .map(CompletableFuture::join)
                    .collect(Collectors.toList());

            if (operations.stream().anyMatch(Objects::isNull)) {
                // Abort if any operations failed.
                return false;
            }

            // Add all operations to instance.
            for (OperationCheck operation : operations) {
                // Operations are attached only when every one succeeded, so an instance never
                // holds a partial set.
                instance.addOperation(operation);
            }

            return true;
        });
    }

    private CompletableFuture<OperationCheck> buildOperationCheckAsync(CoreRuleInstance instance, Operation operation) {
        // Each operation imports its own domain, which may differ from the domain being validated.
        return importSourceAsync(instance.getSourceProvider(), operation.getDomain(), true, false).thenApply(sourceData -> {
            return buildOperationCheck(operation, sourceData);
        });
    }

    private static OperationCheck buildOperationCheck(Operation operation, SourceData sourceData) {
        OperationCheckBuilder builder = OperationCheckBuilder.newInstance();
        return builder.build(operation, sourceData);
    }

    /**
     * Match datasets are imported in parallel, and the table is then built on the executor rather
     * than on whichever thread finished the last import.
     */
    private CompletableFuture<Table> buildWorkTableAsync(CoreRuleInstance instance) {
        List<CompletableFuture<SourceData>> matchDatasetFutures = instance.getRule().getMatchDatasets().stream()
                .map(d -> importMatchDatasetAsync(instance, d))
                .collect(Collectors.toList());

        return CompletableFuture.allOf(matchDatasetFutures.toArray(new CompletableFuture[0]))
                .thenApplyAsync(v -> {
                    List<SourceData> matchDatasets = matchDatasetFutures.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList());

                    // A null work table makes runRuleForDomain return before marking the scope
                    // invoked.
                    if (matchDatasets.stream().anyMatch(Objects::isNull)) {
                        // Return null (and don't fail) if any matched datasets are missing, so the rule won't fire.
                        return null;
                    }

                    WorkTableBuilder builder = WorkTableBuilder.newInstance();
                    return builder.build(instance, matchDatasets);
                }, this.executor);
    }

    private CompletableFuture<SourceData> importMatchDatasetAsync(CoreRuleInstance instance, MatchDataset matchDataset) {
        return CompletableFuture.supplyAsync(() -> {
            // A new importer is created per match dataset, so concurrent imports share no
            // importer.
            MatchDatasetImporter matchImporter = MatchDatasetImporter.newInstance();
            return matchImporter.importMatchDataset(instance, matchDataset);
        }, this.executor);
    }

    private CompletableFuture<Void> runRuleForDomainAsync(CoreRuleInstance instance, RuleExecutionScope scope, Table work) {
        // Runs the filtering and diagnostic dispatch as a separate executor task once the work
        // table is ready.
        return CompletableFuture.runAsync(() -> runRuleForDomain(instance, scope, work), this.executor);
    }

    private void runRuleForDomain(CoreRuleInstance instance, RuleExecutionScope scope, Table work) {
        // Bail early if there is no work to do.
        if (work == null) {
            // A null work table means a match dataset was missing, so the rule counts as not run.
            return;
        }

        RuleDefinition rule = instance.getRule();
        // A null filter means the check tree had no usable leaf, for example a checklist whose all
        // and any lists are both empty.
        Function<Table, Selection> filter = buildFilter(instance, work, rule.getCheck());

        // Bail early if there are no filters to run.
        if (filter == null) {
            return;
        }

        // Marked only once a filter exists, so skipped rules are distinguishable from rules that
        // found no issues.
        scope.setInvoked();
        Table issues = work.where(filter);
        // Presence rules replace the matched rows with a summary table, so their issue count below
        // is 1 when anything matched and 0 otherwise.
        if (RuleDefinition.VARIABLE_PRESENCE_RULE_TYPE.equals(instance.getRule().getRuleType())) {
            issues = buildVariablePresenceTable(instance, issues);
        } else if (RuleDefinition.DOMAIN_PRESENCE_RULE_TYPE.equals(instance.getRule().getRuleType())) {
            issues = buildDomainPresenceTable(instance, issues);
        }

        scope.setIssueCount(issues.rowCount());

        // Diagnostics are dispatched on this executor thread, so diagnostic listeners may be
        // called by several instances of the same domain at once.
        DiagnosticGenerator generator = DiagnosticGenerator.newInstance(instance, issues);
        while (generator.hasNext()) {
            DiagnosticBatch batch = generator.next();
            // Each diagnostic listener is itself the consumer of the batch's diagnostics.
            DISPATCHER.dispatchTo(this.diagnosticListeners, d -> d, batch.getDiagnostics());
        }
    }

    /**
     * With no matched rows the result has no columns and no rows; otherwise it has one row with
     * record number 0.
     */
    private static Table buildVariablePresenceTable(CoreRuleInstance instance, Table issues) {
        Table table = Table.create("Variable Presence Results");

        // Bail early if no issues occurred.
        if (issues.isEmpty()) {
            return table;
        }

        // A missing outcome or output list yields a row holding only the record number.
        List<String> columnNames = Optional.ofNullable(instance.getRule().getOutcome())
                .map(Outcome::getOutputVariables)
                .orElse(Collections.emptyList());

        // Create record number column.
        table.addColumns(IntColumn.create(DatasetImporter.RECORD_NUMBER_COLUMN, new int[] {0}));

        // Add a Y/N presence column for each output variable.
        for (String columnName : columnNames) {
            columnName = RuleUtils.translateColumnName(instance.getDomainName(), columnName);
            // If the outputs are A and B and only A's translated name is a column of the matched
            // rows, the row reads 0, Y, N.
            String present = issues.containsColumn(columnName) ? "Y" : "N";

            StringColumn column = StringColumn.create(columnName, present);
            table.addColumns(column);
        }

        return table;
    }

    /**
     * Produces a single row with record number 0 when any row matched, and an empty table
     * otherwise.
     */
    private static Table buildDomainPresenceTable(CoreRuleInstance instance, Table issues) {
        Table table = Table.create("Domain Presence Results");

        // Bail early if no issues occurred.
        if (issues.isEmpty()) {
            return table;
        }

        // Create record number column.
        table.addColumns(IntColumn.create(DatasetImporter.RECORD_NUMBER_COLUMN, new int[] {0}));

        return table;
    }

    /**
     * In a checklist, all takes precedence: any is used only when all is empty, and when both are
     * empty this returns null.
     */
    private Function<Table, Selection> buildFilter(CoreRuleInstance instance, Table work, Check check) {
        if (check.isCheckList()) {
            if (!check.getAll().isEmpty()) {
                return buildAllFilter(instance, work, check.getAll());
            } else if (!check.getAny().isEmpty()) {
                return buildAnyFilter(instance, work, check.getAny());
            } else {
                return null;
            }
        } else {
            return buildCheckFilter(instance, work, check);
        }
    }

    /**
     * Null child filters are dropped before combining, and if none remain the null passes up so
     * the parent drops this branch too.
     */
    private Function<Table, Selection> buildAllFilter(CoreRuleInstance instance, Table work, List<Check> all) {
        Function<Table, Selection>[] filters = getChildFilters(instance, work, all);
        return filters.length == 0 ? null : QuerySupport.all(filters);
    }

    private Function<Table, Selection> buildAnyFilter(CoreRuleInstance instance, Table work, List<Check> any) {
        Function<Table, Selection>[] filters = getChildFilters(instance, work, any);
        return filters.length == 0 ? null : QuerySupport.any(filters);
    }

    /**
     * The cast is unchecked because Function[]::new creates a raw array that is returned as a
     * generic one.
     */
    @SuppressWarnings("unchecked")
    private Function<Table, Selection>[] getChildFilters(CoreRuleInstance instance, Table work,
            List<Check> childChecks) {
        return childChecks.stream()
                .map(c -> buildFilter(instance, work, c))
                .filter(Objects::nonNull)
                .toArray(Function[]::new);
    }

    /**
     * Each leaf check becomes its own Rule bound to this instance and work table.
     */
    private Function<Table, Selection> buildCheckFilter(CoreRuleInstance instance, Table work, CheckItem check) {
        Rule rule = Rule.create(instance, work, check);
        return rule.buildFilter();
    }

}
