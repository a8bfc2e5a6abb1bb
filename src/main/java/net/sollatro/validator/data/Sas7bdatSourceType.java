/*
 * Recognises the sas7bdat file extension, ignoring case. A null extension never matches, and the
 * builder is never changed.
 */
package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

import org.apache.commons.lang3.StringUtils;

public final class Sas7bdatSourceType implements SourceOptions.Type
{
    private static final String SAS7BDAT_EXTENSION = "sas7bdat";

    @Override
    public boolean tryModify(String extension, SourceOptions.Builder builder)
    {
        return StringUtils.equalsIgnoreCase(extension, SAS7BDAT_EXTENSION);
    }
}
