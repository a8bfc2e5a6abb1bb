/*
 * Answers which domain class a dataset belongs to. It first looks for an exact match of the
 * dataset name against the item group names of all configurations, then falls back to the
 * best-scoring prototype. It returns that item group's category, or null when neither step finds a
 * group.
 */
package net.sollatro.validator.cdisc.configuration;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import net.sollatro.validator.data.DataSource;

public final class ConfigurationManager {

    private final Map<String, ItemGroup> itemGroupLookup;
    private final PrototypeSelector prototypeSelector;

    public ConfigurationManager (Collection<Configuration> configurations) {

        // Item groups from every configuration, keyed by name; when two groups share a name, the
        // first one met in configuration order wins.
        itemGroupLookup = configurations.stream()
                .map(Configuration::getItemGroups)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(ItemGroup::getName, (ig) -> ig, (x, y) -> x));

        prototypeSelector = PrototypeSelector.newInstance(configurations);

    }

    public String getDomainClass (DataSource source) {

        String domainName = source.getName();
        ItemGroup itemGroup = itemGroupLookup.get(domainName);

        if (itemGroup == null) {
            itemGroup = getPrototype(source);
        }

        return itemGroup == null ? null : itemGroup.getCategory();

    }

    private ItemGroup getPrototype (DataSource source) {
        return prototypeSelector.find(source);
    }

}
