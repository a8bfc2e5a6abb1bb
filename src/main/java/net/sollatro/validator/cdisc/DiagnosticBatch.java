package net.sollatro.validator.cdisc;

import java.util.List;

import net.sollatro.validator.api.model.Diagnostic;

/**
 * One batch of diagnostics from a DiagnosticGenerator. It holds the generator's own list, which
 * the next batch refills.
 */
public final class DiagnosticBatch {
    private final List<Diagnostic> diagnostics;

    DiagnosticBatch(List<Diagnostic> diagnostics) {
        this.diagnostics = diagnostics;
    }

    /**
     * This is the generator's own list, which its next call to next clears; copy it to keep it.
     */
    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }
}
