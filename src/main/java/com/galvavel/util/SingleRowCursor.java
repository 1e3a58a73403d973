package com.galvavel.util;

import android.database.MatrixCursor;

/** A cursor holding exactly one row: values[i] under columns[i]. */
public class SingleRowCursor extends MatrixCursor {

	public SingleRowCursor(String[] columns, Object[] values) {
		super(columns, 1);
		addRow(values);
	}
}
