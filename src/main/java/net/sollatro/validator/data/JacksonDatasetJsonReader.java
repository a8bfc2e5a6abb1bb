/*
 * Reads a Dataset-JSON document as a stream with a Jackson parser, driven by a chain of small
 * states. Each state consumes the tokens for one level of nesting and returns the state to
 * continue from, or null when a token does not fit there. The outer reader holds the one current
 * state, and the item group readers it hands out advance that same state and parser. They must be
 * used in order: document metadata first, then one item group at a time, then that group's
 * records. Document fields are collected up to the first item group, and each group's columns up
 * to its item data array. Records are then returned one inner array at a time.
 */
package net.sollatro.validator.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sollatro.validator.data.models.ClinicalData;
import net.sollatro.validator.data.models.DatasetJsonData;
import net.sollatro.validator.data.models.Document;
import net.sollatro.validator.data.models.Item;
import net.sollatro.validator.data.models.ItemGroup;
import net.sollatro.validator.data.models.ReferenceData;

/**
 * Provide access to the contents of a Dataset-JSON file.
 * 
 * <b>Note:</b> The reader must be closed to automatically close the Dataset-JSON file. 
 */
public final class JacksonDatasetJsonReader implements DatasetJsonReader {

    /**
     * Shared by every state and every item group reader, so there is only ever one position in the
     * file.
     */
    private final JsonParser parser;
    /**
     * Kept in its own field so the Document it builds can be fetched after the state has moved on;
     * the machine also comes back to it after the top-level object closes.
     */
    private final RootState rootState = new RootState();
    /**
     * The state last reached. It is set to null when a token does not fit, after which
     * parseMetadata and read both return false.
     */
    private State state = rootState;
    
    /**
     * Set by the first successful metadata parse. DocumentState keeps filling this same instance,
     * so top-level scalar fields that come after the data sections are added as reading goes on.
     */
    private Document document;
    /**
     * Reader for the item group last returned by read; null before the first group and after the
     * last.
     */
    private ItemGroupReader current;
    /**
     * Counts item groups returned by read, not rows; rows are counted separately by each
     * DefaultItemGroupReader.
     */
    private long recordNumber;

    /**
     * Create a new instance of a Dataset-JSON file reader for the given input stream.
     * 
     * @param inputStream the input stream to read the Dataset-JSON file from.
     * 
     * @return the Dataset-JSON file reader.
     * 
     * @throws DatasetJsonException if the Dataset-JSON file cannot be opened.
     */
    public static JacksonDatasetJsonReader newInstance(InputStream inputStream) throws DatasetJsonException {
        try {
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(inputStream);
            // With this feature, closing the parser in close also closes the given stream, so the
            // reader takes over the stream.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            return new JacksonDatasetJsonReader(parser);
        }
        catch (IOException e) {
            throw new DatasetJsonException("Failed to open the Dataset-JSON file.", e);
        }
    }

    private JacksonDatasetJsonReader(JsonParser parser) {
        this.parser = parser;
    }
    
    /**
     * Gets the results of the last read metadata operation.
     * 
     * @return the Dataset-JSON file metadata.
     */
    @Override
    public Document getDocument() {
        return document;
    }
    
    @Override
    public boolean readMetadata() throws DatasetJsonException {
        // Returns false without reading when no Document was kept and the state has left the root,
        // as after an invalid first token.
        return parseMetadata();
    }
    
    @Override
    public boolean read() throws DatasetJsonException {
        // parseMetadata runs first, so read works without an earlier readMetadata call. A null
        // state means an earlier token did not fit, and the root state means the top-level object
        // has closed.
        if (!parseMetadata() || state == null || state instanceof RootState) {
            return false;
        }
        
        try {
            // Any records the caller did not read are skipped here, so the parser ends up past the
            // previous item group's itemData array before looking for the next group. That group's
            // own state is kept, so fields that follow its itemData array are passed over.
            State previous = null;
            if (current != null) {
                while (current.read());
                current = null;
                // Remembering this group's state lets the search below pass over its remaining
                // scalar fields, which return the same state object, without taking them for a new
                // group.
                previous = state;
            }
            
            boolean isDone = false;
            // The loop stops on either the ItemGroupState of a new group or on the RootState, which
            // is the end of the document.
            while (!isDone) {
                // The loop always advances at least once. On the first call previous is null, so
                // it stops at the first group-terminal state after one step. For example, if the
                // group's next field is a scalar, that step returns the same ItemGroupState and
                // ends the loop at once.
                advanceState();
                isDone = state.isItemGroupTerminal() && state != previous;
            }
                    
            // Reached when the top-level object closed without another item group; clearing
            // current makes getCurrent report no group.
            if (state instanceof RootState) {
                current = null;
                return false;
            }
            
            // The cast holds because RootState and ItemGroupState are the only states whose
            // isItemGroupTerminal returns true.
            ItemGroupState dataState = (ItemGroupState)state;
            // The group reader gets a back reference, so its reads move this reader's shared state
            // forward.
            current = new DefaultItemGroupReader(this, dataState.getData(), dataState.getItemGroupOid(), dataState.getItemGroup());
            
            recordNumber++;
            return true;
        }
        catch (IOException e) {
            throw new DatasetJsonException("Failed to read the next Dataset-JSON dataset.", e);
        }
    }
    
    /**
     * Once a Document exists this returns true at once, so repeated calls consume no tokens.
     * Otherwise it only starts from the root; any other state, null included, gives false.
     */
    private boolean parseMetadata() {
        if (document != null) {
            return true;
        }
        
        if (!(state instanceof RootState)) {
            return false;
        }
        
        try {
            boolean isDone = false;
            // Moves from the root into the top-level object and stops at the first item group's
            // state, or back at the root if the object closes without one. Empty input, or a
            // top-level value that is not an object, makes RootState return null and throws.
            while (!isDone) {
                advanceState();
                isDone = state.isItemGroupTerminal();
            }
            
            document = rootState.getDocument();
            return true;
        }
        catch (IOException e) {
            throw new DatasetJsonException("Failed to read the Dataset-JSON metadata.", e);
        }
    }
    
    private void advanceState() throws IOException {
        // Each state consumes only the tokens it needs to choose the next one, so a call moves
        // past about one field, array element or closing token.
        state = state.next(parser);
        // state is already null when this throws, so later calls treat the reader as having no
        // more data.
        if (state == null) {
            handleInvalidState();
        }
    }
    
    private void handleInvalidState() {
        // The message reports the parser's current position, near the token that was rejected.
        JsonLocation location = parser.getCurrentLocation();
        String message = "Encountered an unknown token (Line: " + location.getLineNr() + ", Column: " + location.getColumnNr() + ").";
        throw new DatasetJsonException(message);
    }
    
    @Override
    public ItemGroupReader getCurrent() {
        return current;
    }
    
    @Override
    public void close() throws DatasetJsonException {
        try {
            // Also closes the input stream because of the auto-close feature set in newInstance.
            parser.close();
        }
        catch (IOException e) {
            throw new DatasetJsonException("Failed to close the Dataset-JSON file.", e);
        }
    }
    
    @Override
    public long getRecordNumber() {
        return recordNumber;
    }
    
    /**
     * Maps a scalar token to a Java value: String, Integer or Long, Double, or Boolean. JSON null
     * and any other token type give null.
     */
    private static Object getCurrentValue(JsonParser parser, JsonToken token) throws IOException {
        switch (token) {
            case VALUE_STRING: return parser.getValueAsString();
            case VALUE_NUMBER_INT: 
                // Integers that fit in an int are boxed as Integer, and larger ones as Long. For
                // example, 42 gives Integer 42, and 3000000000 gives Long 3000000000 because the
                // int cast does not equal it.
                long longValue = parser.getValueAsLong();
                int intValue = (int) longValue;
                if (intValue == longValue) {
                    return intValue;
                }
                
                return longValue;
            // Every non-integer number becomes a Double, so 1.5 and 1e3 both come back as Double
            // values.
            case VALUE_NUMBER_FLOAT: return parser.getValueAsDouble();
            case VALUE_TRUE: return true;
            case VALUE_FALSE: return false;                
        }
        
        return null;
    }
    
    /**
     * Walks the records of one item group by moving the outer reader's shared state; it has no
     * parser or state of its own.
     */
    private static final class DefaultItemGroupReader implements ItemGroupReader {

        private final JacksonDatasetJsonReader reader;
        private final DatasetJsonData data;
        private final String itemGroupOid;
        /**
         * This is the object that ItemGroupState fills, so it gains items and fields as the parser
         * passes them.
         */
        private final ItemGroup itemGroup;
        
        /**
         * Values of the record last read; null before the first read and after the group ends.
         */
        private Object[] current;
        /**
         * Counts records returned for this group only, starting from zero.
         */
        private long recordNumber;
        /**
         * Set once the shared state has entered this group's item data array; until then the OID
         * and ItemGroup getters return null.
         */
        private boolean metadataRead;
        /**
         * Set when the item data array closes, so later reads return false without moving a shared
         * state that may by then belong to another part of the file.
         */
        private boolean done;
        
        public DefaultItemGroupReader(JacksonDatasetJsonReader reader, DatasetJsonData data, String itemGroupOid, ItemGroup itemGroup) {
            this.reader = reader;
            this.data = data;
            this.itemGroupOid = itemGroupOid;
            this.itemGroup = itemGroup;
        }
        
        @Override
        public DatasetJsonData getData() {
            return data;
        }

        @Override
        public String getItemGroupOid() {
            return metadataRead ? itemGroupOid : null;
        }
        
        @Override
        public ItemGroup getItemGroup() {
            return metadataRead ? itemGroup : null;
        }
        
        @Override
        public boolean readMetadata() {
            return parseMetadata();
        }

        @Override
        public boolean read() throws DatasetJsonException {
            // parseMetadata runs first and moves the shared state into the item data array, so
            // reading works without an earlier readMetadata call.
            if (!parseMetadata() || done || reader.state == null || reader.state instanceof RootState) {
                return false;
            }
            
            try {                
                boolean isDone = false;
                // Stops when one inner array has closed and control is back at the item data
                // state, or when the item data array itself closes and the group's own state is
                // reached.
                while (!isDone) {
                    reader.advanceState();
                    isDone = reader.state.isRecordTerminal() || reader.state.isItemGroupTerminal();
                }
                
                // Reaching the group's state means the item data array has closed; marking done
                // keeps later reads from moving into the rest of the file.
                if (reader.state instanceof ItemGroupState) {
                    current = null;
                    done = true;
                    return false;
                }
                
                ItemDataState dataState = (ItemDataState)reader.state;
                // Copies the values of the inner array just read into a new array; for example
                // ["A", 1, null] becomes a three-element Object[] with a String, an Integer and
                // null.
                current = dataState.getCurrent().toArray(new Object[0]);
                
                recordNumber++;

                return true;
            }
            catch (IOException e) {
                throw new DatasetJsonException("Failed to read the next Dataset-JSON record.", e);
            }
        }
        
        /**
         * Runs only while the shared state is an item group state, which is where the outer read
         * leaves it when it creates this reader.
         */
        private boolean parseMetadata() {
            if (metadataRead) {
                return true;
            }
            
            if (!(reader.state instanceof ItemGroupState)) {
                return false;
            }
            
            try {
                boolean isDone = false;
                // Passes over the group's fields that come before its item data, so the name,
                // label, record count and items found there are filled in. It stops at the item
                // data state, just inside that array.
                while (!isDone) {                                        
                    reader.advanceState();
                    isDone = reader.state.isRecordTerminal();
                }
                
                metadataRead = true;
                return true;
            }
            catch (IOException e) {
                throw new DatasetJsonException("Failed to read the Dataset-JSON item group metadata.", e);
            }
        }

        @Override
        public Object[] getCurrent() {
            return current;
        }

        @Override
        public void close() throws DatasetJsonException {
            // Closing a group reader closes the whole outer reader and its stream, not just this
            // group.
            reader.close();
        }

        @Override
        public long getRecordNumber() {
            return recordNumber;
        }
    }
    

    /**
     * Uses toString and keeps null as null; for example Integer 8 becomes "8".
     */
    private static String asString(Object value) {
        return Objects.toString(value, null);
    }
    
    /**
     * Parses the string form, so Integer 8 and the string "8" both give 8. A Double 8.0, whose
     * string is "8.0", or a Boolean give null rather than an error.
     */
    private static Integer asInteger(Object value) {
        if (value == null) {
            return null;
        }
        
        try {
            return Integer.parseInt(asString(value));
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }
    
    /**
     * Same as asInteger but for long, so a count of 3000000000, which getCurrentValue boxed as a
     * Long, parses back to the same value.
     */
    private static Long asLong(Object value) {
        if (value == null) {
            return null;
        }
        
        try {
            return Long.parseLong(asString(value));
        }
        catch (NumberFormatException ignored) {
            return null;
        }
    }
    
    /**
     * One level of the document's nesting. next consumes tokens and returns the state to go on
     * from (itself, a child or its parent), or null when the token found is not allowed there.
     */
    private static interface State {
        
        State next(JsonParser parser) throws IOException;
        
        /**
         * Marks the states where a search for the next item group stops.
         */
        boolean isItemGroupTerminal();
        /**
         * Marks the state reached when a whole record array has been read.
         */
        boolean isRecordTerminal();
    }
    
    /**
     * Stands before the top-level object and again after it closes.
     */
    private static final class RootState implements State {
        
        private Document document = null;
        
        public Document getDocument() {
            return document;
        }

        @Override
        public State next(JsonParser parser) throws IOException {            
            JsonToken token = parser.nextToken(); // Need to advance to the object
            // Any other first token is rejected, including the null returned at end of input.
            if (token != JsonToken.START_OBJECT) {
                return null;
            }
            
            document = new Document();
            return new DocumentState(this, document);
        }

        @Override
        public boolean isItemGroupTerminal() {
            // Returning to the root ends the search for further item groups.
            return true;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * Reads the top-level object's fields: the two data sections open child states, and other
     * scalar fields go to the Document.
     */
    private static final class DocumentState implements State {
        
        private final RootState parent;
        private final Document document;

        public DocumentState(RootState parent, Document document) {
            this.parent = parent;
            this.document = document;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_OBJECT) {
                return parent;
            }
            
            if (token != JsonToken.FIELD_NAME) {
                return null;
            }

            String fieldName = parser.getCurrentName();
            switch (fieldName) {
            case Document.CLINICAL_DATA_FIELD_NAME:
                token = parser.nextToken(); // Need to advance to the object                
                if (token != JsonToken.START_OBJECT) {
                    return null;
                }
                
                ClinicalData data = new ClinicalData();
                document.setClinicalData(data);
                return new DatasetJsonDataState(this, data);
            case Document.REFERENCE_DATA_FIELD_NAME:
                token = parser.nextToken(); // Need to advance to the object
                if (token != JsonToken.START_OBJECT) {
                    return null;
                }
                
                ReferenceData refData = new ReferenceData();
                document.setReferenceData(refData);
                return new DatasetJsonDataState(this, refData);
            default:
                token = parser.nextToken(); // Need to advance to the value
                // Only scalar values are accepted here; a field not listed above whose value is an
                // object or array makes next return null, and reading stops with an error.
                if (!token.isScalarValue()) {
                    return null;
                }
                
                setField(document, fieldName, getCurrentValue(parser, token));
            }
            
            return this; // Ignore unknown fields
        }
        
        /**
         * Fields not listed are dropped. Each value goes through asString, so a numeric value such
         * as 1 is stored as "1".
         */
        private void setField(Document document, String fieldName, Object value) {
            switch (fieldName) {
            case Document.FILE_OID_FIELD_NAME: document.setFileOid(asString(value)); break;
            case Document.CREATION_DATE_TIME_FIELD_NAME: document.setCreationDateTime(asString(value)); break;
            case Document.AS_OF_DATE_TIME_FIELD_NAME: document.setAsOfDateTime(asString(value)); break;
            case Document.DATASET_JSON_VERSION_FIELD_NAME: document.setDatasetJsonVersion(asString(value)); break;
            case Document.ORIGINATOR_FIELD_NAME: document.setOriginator(asString(value)); break;
            case Document.SOURCE_SYSTEM_FIELD_NAME: document.setSourceSystem(asString(value)); break;
            case Document.SOURCE_SYSTEM_VERSION_FIELD_NAME: document.setSourceSystemVersion(asString(value)); break;
            }
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from the document will never create an item group dataset.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * Used for both the clinical and the reference data sections. Its data object is passed down
     * to each item group, so a group reader's getData tells which section the group belongs to.
     */
    private static final class DatasetJsonDataState implements State {
        
        private final State parent;
        private final DatasetJsonData data;
        
        public DatasetJsonDataState(State parent, DatasetJsonData data) {
            this.parent = parent;
            this.data = data;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_OBJECT) {
                return parent;
            }
            
            if (token != JsonToken.FIELD_NAME) {
                return null;
            }

            String fieldName = parser.getCurrentName();
            if (DatasetJsonData.ITEM_GROUP_DATA_FIELD_NAME.equals(fieldName)) {
                token = parser.nextToken(); // Need to advance to the object                
                if (token != JsonToken.START_OBJECT) {
                    return null;
                }
                
                return new ItemGroupDataState(this, data);
            }
            
            token = parser.nextToken(); // Need to advance to the value
            // As in DocumentState, a non-scalar value under any field other than the item group
            // data field is rejected.
            if (!token.isScalarValue()) {
                return null;
            }
            
            setField(data, fieldName, getCurrentValue(parser, token));
            return this; // Ignore unknown fields
        }
        
        private static void setField(DatasetJsonData data, String fieldName, Object value) {
            switch (fieldName) {
            case DatasetJsonData.STUDY_OID_FIELD_NAME: data.setStudyOid(asString(value)); break;
            case DatasetJsonData.METADATA_VERSION_OID_FIELD_NAME: data.setMetadataVersionOid(asString(value)); break;
            case DatasetJsonData.METADATA_REF_FIELD_NAME: data.setMetadataRef(asString(value)); break;
            }
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from a data class will never create an item group dataset.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * Each field of this object is one item group, keyed by its OID, and its value must be an
     * object.
     */
    private static final class ItemGroupDataState implements State {
        
        private final State parent;
        private final DatasetJsonData data;
        
        public ItemGroupDataState(State parent, DatasetJsonData data) {
            this.parent = parent;
            this.data = data;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_OBJECT) {
                return parent;
            }
            
            if (token != JsonToken.FIELD_NAME) {
                return null;
            }

            String oid = parser.getCurrentName();
            
            token = parser.nextToken(); // Need to advance to the object                
            if (token != JsonToken.START_OBJECT) {
                return null;
            }
            
            // Each group gets a new ItemGroup, which its state fills and the group reader later
            // returns.
            ItemGroup itemGroup = new ItemGroup();          
            return new ItemGroupState(this, data, oid, itemGroup);
        }
         
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from an item group data object will never create an item group.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * Ends item group searches, so the outer reader stops here both on entering a new group and
     * after each scalar field of the current one, since those return this same object.
     */
    private static final class ItemGroupState implements State {
        
        private final State parent;
        private final DatasetJsonData data;
        private final String itemGroupOid;
        private final ItemGroup itemGroup;
        
        public ItemGroupState(State parent, DatasetJsonData data, String itemGroupOid, ItemGroup itemGroup) {
            this.parent = parent;
            this.data = data;
            this.itemGroupOid = itemGroupOid;
            this.itemGroup = itemGroup;
        }
        
        public DatasetJsonData getData() {
            return data;
        }

        public String getItemGroupOid() {
            return itemGroupOid;
        }
        
        public ItemGroup getItemGroup() {
            return itemGroup;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_OBJECT) {
                return parent;
            }
            
            if (token != JsonToken.FIELD_NAME) {
                return null;
            }

            String fieldName = parser.getCurrentName();
            switch (fieldName) {
            case ItemGroup.ITEMS_FIELD_NAME:
                token = parser.nextToken(); // Need to advance to the array                
                if (token != JsonToken.START_ARRAY) {
                    return null;
                }
                
                return new ItemArrayState(this, itemGroup);
            case ItemGroup.ITEM_DATA_FIELD_NAME:
                token = parser.nextToken(); // Need to advance to the array
                if (token != JsonToken.START_ARRAY) {
                    return null;
                }
                
                // Entering the item data array ends a group reader's metadata step, because
                // ItemDataState is the record-terminal state.
                return new ItemDataState(this);
            default:
                token = parser.nextToken(); // Need to advance to the value
                if (!token.isScalarValue()) {
                    return null;
                }
                
                setField(itemGroup, fieldName, getCurrentValue(parser, token));
            }
            
            return this; // Ignore unknown fields
        }
        
        private static void setField(ItemGroup itemGroup, String fieldName, Object value) {
            switch (fieldName) {
            // Stored through asLong, so a count given as the string "120" also gives 120, while a
            // non-numeric value gives null.
            case ItemGroup.RECORDS_FIELD_NAME: itemGroup.setRecordCount(asLong(value)); break;
            case ItemGroup.NAME_FIELD_NAME: itemGroup.setName(asString(value)); break;
            case ItemGroup.LABEL_FIELD_NAME: itemGroup.setLabel(asString(value)); break;
            }
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            return true;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * Each element must be an object, which becomes one Item added to the group in file order.
     */
    private static final class ItemArrayState implements State {
        
        private final State parent;
        private final ItemGroup itemGroup;
        
        public ItemArrayState(State parent, ItemGroup itemGroup) {
            this.parent = parent;
            this.itemGroup = itemGroup;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_ARRAY) {
                return parent;
            }
            
            if (token != JsonToken.START_OBJECT) {
                return null;
            }
            
            Item item = new Item();    
            // Added before its fields are read, so the Item is already in the group if reading
            // stops partway through it.
            itemGroup.addItem(item);
            return new ItemState(this, item);
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from an item array will never create an item group.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    private static final class ItemState implements State {
        
        private final State parent;
        private final Item item;  
        
        public ItemState(State parent, Item item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public State next(JsonParser parser) throws IOException {            
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_OBJECT) {
                return parent;
            }
            
            if (token != JsonToken.FIELD_NAME) {
                return null;
            }

            String fieldName = parser.getCurrentName();                
            token = parser.nextToken(); // Need to advance to the value
            // Item field values must be scalars; a nested object or array stops reading with an
            // error.
            if (!token.isScalarValue()) {
                return null;
            }
            
            setField(item, fieldName, getCurrentValue(parser, token));
            return this; // Ignore unknown fields
        }
        
        /**
         * length and keySequence go through asInteger, so 200 or "200" give 200 and 1.5 gives
         * null; names not listed are dropped.
         */
        private static void setField(Item item, String fieldName, Object value) {
            switch (fieldName) {
            case "OID": item.setOid(asString(value)); break;
            case "name": item.setName(asString(value)); break;
            case "label": item.setLabel(asString(value)); break;
            case "type": item.setType(asString(value)); break;
            case "length": item.setLength(asInteger(value)); break;
            case "displayFormat": item.setDisplayFormat(asString(value)); break;
            case "keySequence": item.setKeySequence(asInteger(value)); break;
            }
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from an item object will never create an item group.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }
    
    /**
     * The item data array; each element must itself be an array, read as one record.
     */
    private static final class ItemDataState implements State {
        
        private final State parent;
        /**
         * The inner array last entered. Each record gets a new one, so a list from getCurrent is
         * not refilled by the next record.
         */
        private ItemDataArrayState current;
        
        public ItemDataState(State parent) {
            this.parent = parent;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_ARRAY) {
                return parent;
            }
            
            if (token != JsonToken.START_ARRAY) {
                return null;
            }
            
            current = new ItemDataArrayState(this);
            return current;
        }
        
        /**
         * Needs at least one inner array to have started; before that current is null.
         */
        public List<Object> getCurrent() {
            return current.getValues();
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from an item data array will never create an item group.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            // True so a group reader stops each time an inner array closes and control returns
            // here, and also just after the item data array opens.
            return true;
        }
        
    }
    
    /**
     * Collects one record's scalar values in order; a nested object or array inside a record is
     * rejected.
     */
    private static final class ItemDataArrayState implements State {
        
        private final State parent;
        private final List<Object> values = new ArrayList<>();
        
        public ItemDataArrayState(State parent) {
            this.parent = parent;
        }
        
        public List<Object> getValues() {
            return values;
        }

        @Override
        public State next(JsonParser parser) throws IOException {
            JsonToken token = parser.nextToken(); 
            if (token == JsonToken.END_ARRAY) {
                return parent;
            }
            
            if (!token.isScalarValue()) {
                return null;
            }
            
            Object value = getCurrentValue(parser, token);
            // A JSON null is added as a null entry, so each later value keeps its index in the
            // record.
            values.add(value);
            return this;
        }
        
        @Override
        public boolean isItemGroupTerminal() {
            // Advancing from a data array will never create an item group.
            return false;
        }

        @Override
        public boolean isRecordTerminal() {
            return false;
        }
        
    }

}
