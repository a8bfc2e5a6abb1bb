/*
 * Mutable holder for the item groups and prototypes read from one configuration document; the
 * extractor fills it, and the manager and selector merge several of them. Both lists keep
 * insertion order and reject null entries.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Configuration {

    private final List<ItemGroup> itemGroups = new ArrayList<>();
    private final List<Prototype> prototypes = new ArrayList<>();

    public void addItemGroup (ItemGroup itemGroup) {

        Objects.requireNonNull(itemGroup);

        itemGroups.add(itemGroup);

    }

    /**
     * Adds each entry through addItemGroup, so a null element throws only after the earlier
     * elements are already stored.
     */
    public void addItemGroups (Collection<ItemGroup> itemGroups) {

        Objects.requireNonNull(itemGroups);

        for (ItemGroup itemGroup : itemGroups) {
            addItemGroup(itemGroup);
        }

    }

    /**
     * Returns a read-only view over the live list, so groups added later show through it.
     */
    public Collection<ItemGroup> getItemGroups () {
        return Collections.unmodifiableList(itemGroups);
    }

    public void addPrototype (Prototype prototype) {

        Objects.requireNonNull(prototype);

        prototypes.add(prototype);

    }

    public void addPrototypes (Collection<Prototype> prototypes) {

        Objects.requireNonNull(prototypes);

        for (Prototype prototype : prototypes) {
            addPrototype(prototype);
        }

    }

    public Collection<Prototype> getPrototypes () {
        return Collections.unmodifiableList(prototypes);
    }

}
