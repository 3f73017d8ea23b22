/*
 * Holds one fact as an id, a name and a value, persisted through HardFactValueDao and exposed to
 * filtering code through SSCFilterable, whose name and value getters ignore the Context they
 * receive.
 */
package com.garsavex.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.HardFactValueDao;

import java.io.Serializable;

@DatabaseTable(daoClass = HardFactValueDao.class)
public class HardFactValue implements Serializable, SSCFilterable {

	private static final long serialVersionUID = 8163203587514079640L;
	public static final String COLUMN_ID = "id";

	@DatabaseField
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String value;

	/**
	 * Returns the same number as getFactTypeId, so the stored id doubles as the filterable id.
	 */
	@Override
	public int getId() {
		return getFactTypeId();
	}

	@Override
	public String getName(Context context) {
		return name;
	}

	@Override
	public String getValue(Context context) {
		return value;
	}

	public int getFactTypeId() {
		return id;
	}

	public void setName(String label) {
		this.name = label;
	}

	public void setFactTypeId(int id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Equality uses the id and the value only; two facts with different names but the same id and
	 * value are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HardFactValue))
			return false;

		final HardFactValue fact = (HardFactValue) o;

		if (id != fact.id)
			return false;

		return value.equals(fact.value);
	}

	@Override
	public int hashCode() {
		// Matches equals by using the same two fields; for id 2 and value "ab", 2 * 31 + 3105
		// gives 3167.
		return id * 31 + value.hashCode();
	}

}
