package net.sollatro.validator.data;

import net.sollatro.validator.data.models.DatasetJsonData;
import net.sollatro.validator.data.models.ItemGroup;

/**
 * Reads the data values and metadata of an item group.
 */
public interface ItemGroupReader extends AutoCloseable {
    /**
     * Gets the datasets data, the actual values.
     *
     * @return the items datasets data.
     */
    DatasetJsonData getData();

    /**
     * Gets the document's reference for link between item groups and data.
     *
     * @return the item group OID.
     */
    String getItemGroupOid();

    /**
     * Gets the items group, which is the metadata about the item group.
     *
     * @return the item group.
     */
    ItemGroup getItemGroup();

    /**
     * Reads the metadata but not the data values.
     *
     * @return {@code true} if there is metadata (and item group), otherwise {@code false}.
     */
    boolean readMetadata();

    /**
     * Reads the metadata and the data.
     *
     * @return {@code true} if there is any metadata and data to be read, otherwise {@code false}.
     * @throws DatasetJsonException if there is an issue reading the data.
     */
    boolean read() throws DatasetJsonException;

    /**
     * Gets the current record data values.
     *
     * @return the entries in the order they appear in the {@link #getItemGroup()}.
     */
    Object[] getCurrent();

    /**
     * Closes the reader.
     *
     * @throws DatasetJsonException if there is an I/O error.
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
