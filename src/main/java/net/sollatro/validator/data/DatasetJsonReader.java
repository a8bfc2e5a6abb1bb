package net.sollatro.validator.data;

import net.sollatro.validator.data.models.Document;

/**
 * Walks a Dataset-JSON document one item group at a time. read() advances to the next group, after
 * which getCurrent() gives its reader; the reader owns the stream and releases it on close().
 */
public interface DatasetJsonReader extends AutoCloseable {
    /**
     * Gets the document that was read during the {@link #read()} operation.
     *
     * @return the document, or null if {@link #read()} hasn't been called.
     */
    Document getDocument();

    /**
     * Reads only the metadata and not the data values.
     *
     * @throws DatasetJsonException if there is an issue reading the data.
     */
    boolean readMetadata() throws DatasetJsonException;

    /**
     * Reads the current item group or metadata section of the current item group.
     *
     * @return {@code true} if the current item group has data otherwise {@code false}.
     * @throws DatasetJsonException if there is an issue reading the data.
     */
    boolean read() throws DatasetJsonException;

    /**
     * Gets the current item group. This is not initialized until {@link #read()} is called.
     *
     * @return the item group or null if {@link #read()} was never called.
     */
    ItemGroupReader getCurrent();

    /**
     * Closes the current reader.
     *
     * @throws DatasetJsonException if closing the reader fails.
     */
    @Override
    void close() throws DatasetJsonException;

    /**
     * Gets the current record number.
     *
     * @return the record number.
     */
    long getRecordNumber();
}
