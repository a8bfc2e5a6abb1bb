package net.sollatro.validator.data;

import com.zaxxer.sparsebits.SparseBitSet;

public interface RecordSet {
    //Returns the set to use from now on, so small sets can be replaced by a larger one when needed
    public RecordSet mark(int i);
    
    /**
     * The intersection is left in other, and this set is not changed.
     */
    public void andAgainst(SparseBitSet other);
    
    public void orAgainst(SparseBitSet other);
}
