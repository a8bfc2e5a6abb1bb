package net.sollatro.validator.api.model;

/**
 * Where in a source a diagnostic was found.
 */
public interface DataDetails {

    enum Info {
        Data
    }

    /**
     * The record id within the source.
     */
    int getId();

    Info getInfo();

    String getKey();

    String getName();
}
