package net.sollatro.validator.data.models;

/**
 * Metadata of one column of an item group; every field starts null and stays null until a setter
 * assigns it.
 */
public final class Item
{
	private String oid;
	private String name;
	private String label;
	/**
	 * The raw type text from the file, such as "string" or "integer".
	 */
	private String type;
	/**
	 * Length and key sequence are Integer so that an absent value stays null rather than becoming
	 * 0.
	 */
	private Integer length;
	private String displayFormat;
	private Integer keySequence;

	public void setOid(String oid)
	{
		this.oid = oid;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLabel()
	{
		return this.label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public Integer getLength()
	{
		return this.length;
	}

	public void setLength(Integer length)
	{
		this.length = length;
	}

	public String getDisplayFormat()
	{
		return this.displayFormat;
	}

	public void setDisplayFormat(String displayFormat)
	{
		this.displayFormat = displayFormat;
	}

	public void setKeySequence(Integer keySequence)
	{
		this.keySequence = keySequence;
	}
}
