package net.sollatro.validator.api.model;

/**
 * Passed to a validation run; the engine does not read it yet.
 */
public final class CancellationToken {
}
