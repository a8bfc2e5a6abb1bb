/*
 * Abstract base holding three mutable string identifiers with plain getters and setters. The
 * protected constructor limits creation to subclasses, and every field stays null until its setter
 * is called.
 */
package net.sollatro.validator.data.models;

public abstract class DatasetJsonData
{
	/**
	 * These constants give the JSON key names for the fields below; the item group data key has no
	 * matching field in this class.
	 */
	public static final String STUDY_OID_FIELD_NAME = "studyOID";
	public static final String METADATA_VERSION_OID_FIELD_NAME = "metaDataVersionOID";
	public static final String METADATA_REF_FIELD_NAME = "metaDataRef";
	public static final String ITEM_GROUP_DATA_FIELD_NAME = "itemGroupData";

	private String studyOid;
	private String metadataVersionOid;
	private String metadataRef;

	protected DatasetJsonData()
	{
	}

	public String getStudyOid()
	{
		return this.studyOid;
	}

	public void setStudyOid(String oid)
	{
		this.studyOid = oid;
	}

	public String getMetadataVersionOid()
	{
		return this.metadataVersionOid;
	}

	public void setMetadataVersionOid(String oid)
	{
		this.metadataVersionOid = oid;
	}

	public String getMetadataRef()
	{
		return this.metadataRef;
	}

	public void setMetadataRef(String ref)
	{
		this.metadataRef = ref;
	}
}
