package net.sollatro.validator.cdisc.configuration;

/**
 * Plain holder for one ItemGroupDef element: its OID, dataset name and domain class.
 */
public final class ItemGroup {

    /**
     * All fields start null and stay so until set; PrototypeSelector skips groups whose OID is
     * blank.
     */
    private String oid;
    private String name;
    private String category;

    public String getOid () {
        return oid;
    }

    public void setOid (String oid) {
        this.oid = oid;
    }

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    /**
     * The domain class, such as "EVENTS" or "SPECIAL PURPOSE".
     */
    public String getCategory () {
        return category;
    }

    public void setCategory (String category) {
        this.category = category;
    }

}
