/*
 * Plain mutable record of one prototype element: the OID of the item group it points to, an
 * optional dataset name glob, and a whitespace-separated key variable list that PrototypeSelector
 * parses into inclusions and exclusions.
 */
package net.sollatro.validator.cdisc.configuration;

public final class Prototype {

    private String itemGroupOid;
    private String datasetName;
    private String keyVariables;

    public String getItemGroupOid () {
        return itemGroupOid;
    }

    public void setItemGroupOid (String itemGroupOid) {
        this.itemGroupOid = itemGroupOid;
    }

    public String getDatasetName () {
        return datasetName;
    }

    public void setDatasetName (String datasetName) {
        this.datasetName = datasetName;
    }

    public String getKeyVariables () {
        return keyVariables;
    }

    public void setKeyVariables (String keyVariables) {
        this.keyVariables = keyVariables;
    }

}
