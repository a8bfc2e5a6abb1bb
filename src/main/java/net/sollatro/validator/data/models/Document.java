/*
 * Mutable holder for one document's top-level metadata strings and its clinical and reference data
 * sections. Every field starts as null and changes only through its setter, with no validation, so
 * a getter returns null until that field is set. The public constants name the JSON key for each
 * field, one constant per field.
 */
package net.sollatro.validator.data.models;

public final class Document
{
	/**
	 * Key spelling differs from the Java field names, for example fileOID against fileOid and
	 * datasetJSONVersion against datasetJsonVersion, so the constant, not the field name, gives
	 * the JSON spelling.
	 */
	public static final String FILE_OID_FIELD_NAME = "fileOID";
	public static final String CREATION_DATE_TIME_FIELD_NAME = "creationDateTime";
	public static final String AS_OF_DATE_TIME_FIELD_NAME = "asOfDateTime";
	public static final String DATASET_JSON_VERSION_FIELD_NAME = "datasetJSONVersion";
	public static final String ORIGINATOR_FIELD_NAME = "originator";
	public static final String SOURCE_SYSTEM_FIELD_NAME = "sourceSystem";
	public static final String SOURCE_SYSTEM_VERSION_FIELD_NAME = "sourceSystemVersion";
	public static final String CLINICAL_DATA_FIELD_NAME = "clinicalData";
	public static final String REFERENCE_DATA_FIELD_NAME = "referenceData";

	/**
	 * Either section may be null on its own; nothing here requires one when the other is set.
	 */
	private ClinicalData clinicalData;
	private ReferenceData referenceData;
	private String fileOid;
	/**
	 * Date-times are held as raw strings; no parsing or format check happens here, so any text is
	 * accepted.
	 */
	private String creationDateTime;
	private String asOfDateTime;
	private String datasetJsonVersion;
	private String originator;
	private String sourceSystem;
	private String sourceSystemVersion;

	public String getFileOid()
	{
		return this.fileOid;
	}

	public void setFileOid(String oid)
	{
		this.fileOid = oid;
	}

	public String getCreationDateTime()
	{
		return this.creationDateTime;
	}

	public void setCreationDateTime(String value)
	{
		this.creationDateTime = value;
	}

	public String getAsOfDateTime()
	{
		return this.asOfDateTime;
	}

	public void setAsOfDateTime(String value)
	{
		this.asOfDateTime = value;
	}

	public String getDatasetJsonVersion()
	{
		return this.datasetJsonVersion;
	}

	public void setDatasetJsonVersion(String version)
	{
		this.datasetJsonVersion = version;
	}

	public String getOriginator()
	{
		return this.originator;
	}

	public void setOriginator(String originator)
	{
		this.originator = originator;
	}

	public String getSourceSystem()
	{
		return this.sourceSystem;
	}

	public void setSourceSystem(String sourceSystem)
	{
		this.sourceSystem = sourceSystem;
	}

	public String getSourceSystemVersion()
	{
		return this.sourceSystemVersion;
	}

	public void setSourceSystemVersion(String version)
	{
		this.sourceSystemVersion = version;
	}

	public ClinicalData getClinicalData()
	{
		return this.clinicalData;
	}

	/**
	 * The setter stores the reference as given, so later changes to the passed object show through
	 * this document.
	 */
	public void setClinicalData(ClinicalData data)
	{
		this.clinicalData = data;
	}

	public ReferenceData getReferenceData()
	{
		return this.referenceData;
	}

	public void setReferenceData(ReferenceData data)
	{
		this.referenceData = data;
	}
}
