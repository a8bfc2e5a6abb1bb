/*
 * Marks a source as Excel when its extension is xlsx in any letter case; a null extension gives
 * false and the builder is left untouched.
 */
package net.sollatro.validator.data;

import net.sollatro.validator.api.model.SourceOptions;

import org.apache.commons.lang3.StringUtils;

/**
 * Source type for Excel (.xlsx) files.
 */
public final class ExcelSourceType implements SourceOptions.Type {

    private static final String XLSX_EXTENSION = "xlsx";

    @Override
    public boolean tryModify(String extension, SourceOptions.Builder builder) {
    	return StringUtils.equalsIgnoreCase(XLSX_EXTENSION, extension);
    }

}
