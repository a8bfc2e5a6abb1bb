/*
 * Mutable description of one item group: its name, label, optional record count and a list of
 * items kept in insertion order.
 */
package net.sollatro.validator.data.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ItemGroup
{
	public static final String RECORDS_FIELD_NAME = "records";
	public static final String NAME_FIELD_NAME = "name";
	public static final String LABEL_FIELD_NAME = "label";
	public static final String ITEMS_FIELD_NAME = "items";
	public static final String ITEM_DATA_FIELD_NAME = "itemData";

	/**
	 * Boxed Long so an unset count stays null, distinct from a count of zero.
	 */
	private Long recordCount;
	private String name;
	private String label;

	private final List<Item> items = new ArrayList<>();

	public Long getRecordCount()
	{
		return this.recordCount;
	}

	public void setRecordCount(Long count)
	{
		this.recordCount = count;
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

	public void addItem(Item item)
	{
		// A null item throws NullPointerException before the list is touched, so addItem never
		// stores null.
		Objects.requireNonNull(item);

		this.items.add(item);
	}

	/**
	 * Returns the live backing list, not a copy, so edits by callers change this group's items.
	 */
	public List<Item> getItems()
	{
		return this.items;
	}
}
