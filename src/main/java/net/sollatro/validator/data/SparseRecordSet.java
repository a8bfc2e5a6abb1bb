/*
 * A RecordSet kept directly as a SparseBitSet. mark sets a bit and always returns this same set,
 * and the combine methods change the given set.
 */
package net.sollatro.validator.data;

import com.zaxxer.sparsebits.SparseBitSet;

public class SparseRecordSet extends SparseBitSet implements RecordSet {
    @Override
    public RecordSet mark(int i) {
        set(i);
        return this;
    }
    
    @Override
    public void andAgainst(SparseBitSet other) {
        other.and(this);
    }

    @Override
    public void orAgainst(SparseBitSet other) {
        other.or(this);
    }
}
