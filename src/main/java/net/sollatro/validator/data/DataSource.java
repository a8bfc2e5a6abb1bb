package net.sollatro.validator.data;

import java.util.List;
import java.util.Set;

/**
 * One dataset read in batches of records. Variables come first, in file order.
 */
public interface DataSource extends AutoCloseable {

    String getName();

    InternalEntityDetails getDetails();

    Set<String> getVariables() throws InvalidDataException;

    boolean hasRecords();

    /**
     * The next batch of records; empty once the source is complete.
     */
    List<DataRecord> getRecords() throws InvalidDataException;

    /**
     * A new source over the same file that reads from its start.
     */
    DataSource replicate() throws InvalidDataException;

    /**
     * Whether the file can be read as this source's type.
     */
    boolean test();

    /**
     * Narrowed from AutoCloseable.close, which declares Exception, so callers need not catch a
     * checked exception.
     */
    @Override
    void close();
}
