/*
 * Holds a few record numbers in a small int array and combines them with a SparseBitSet. mark
 * appends without removing duplicates and grows the array by fixed steps. Past a limit it hands
 * back a SparseRecordSet that holds all the numbers.
 */
package net.sollatro.validator.data;

import com.zaxxer.sparsebits.SparseBitSet;

public class SmallRecordSet implements RecordSet {
    /**
     * Capacity grows 1, 4, 7, 10, 13, 16. The 17th mark finds 16 + 3 = 19, which is above this
     * limit, so the set switches to sparse.
     */
    private static final int MAX_CAPACITY_BEFORE_SWITCH = 16;
    private static final int CAPACITY_STEP_SIZE = 3;
    
    private int[] recordNumbers = new int[1];
    /**
     * Index of the last used slot, -1 when empty. It fits in a byte because it never goes past 16.
     */
    private byte lastPopulated = -1;
    
    @Override
    public RecordSet mark(int i) {
        int length = recordNumbers.length;
        int next = ++lastPopulated;
        int[] values = recordNumbers;
        if(next == length) { //we're full, need to expand the list or bail out into a sparse record set
            if(length + CAPACITY_STEP_SIZE > MAX_CAPACITY_BEFORE_SWITCH) {
                RecordSet replacementSet = new SparseRecordSet();
                for(int val: values)
                    replacementSet.mark(val);
                replacementSet.mark(i);
                // Callers must keep the returned set from now on; this object is left behind with
                // its counter already advanced.
                return replacementSet;
            } else {
                int[] replacementArray = new int[length + CAPACITY_STEP_SIZE];
                System.arraycopy(values, 0, replacementArray, 0, length);
                recordNumbers = values = replacementArray;
            }
        }
        
        values[next] = i;
        return this;
    }

    @Override
    public void andAgainst(SparseBitSet other) {
        // Collects the members that are also set in other, clears other, then sets them back,
        // which leaves only the intersection. On an empty set, other is simply cleared.
        byte totalCardinality = lastPopulated;
        int[] values = recordNumbers;
        
        int[] buf = new int[totalCardinality + 1];
        int cardinality = 0;
        for(int i = 0; i <= totalCardinality; i++) {
            int idx = values[i];
            if(other.get(idx))
                buf[cardinality++] = idx;
        }
        //Clear tracker
        other.clear();
        //Populate remaining items
        for(int i = 0; i < cardinality; i++) {
            other.set(buf[i]);
        }
    }

    @Override
    public void orAgainst(SparseBitSet other) {
        byte totalCardinality = lastPopulated;
        int[] values = recordNumbers;
        for(int i = 0; i <= totalCardinality; i++) {
            int idx = values[i];
            other.set(idx);
        }
    }
}
