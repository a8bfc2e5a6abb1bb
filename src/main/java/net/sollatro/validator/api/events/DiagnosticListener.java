package net.sollatro.validator.api.events;

import java.util.List;
import java.util.function.Consumer;

import net.sollatro.validator.api.model.Diagnostic;
import net.sollatro.validator.api.model.SourceDetails;

/**
 * Receives diagnostics in batches, then complete once for each source whose rules have all run.
 */
public interface DiagnosticListener extends Consumer<List<Diagnostic>> {

    /**
     * Sent after a domain's rules finish, failed or not. It is never sent for an unreadable
     * source.
     */
    void complete(SourceDetails sourceDetails);
}
