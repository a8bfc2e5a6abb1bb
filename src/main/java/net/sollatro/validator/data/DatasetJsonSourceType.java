/*
 * Matches the "json" extension case-insensitively, so "JSON" is accepted, and leaves the builder
 * unchanged.
 */
package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

import org.apache.commons.lang3.StringUtils;

public final class DatasetJsonSourceType implements SourceOptions.Type{
    private static final String EXTENSION = "json";

    @Override
    public boolean tryModify(final String extension, final SourceOptions.Builder builder) {
        return StringUtils.equalsIgnoreCase(extension, EXTENSION);
    }
}
