/*
 * Checks by reflection that each int field in every nested class of R, when getIdentifier finds a
 * resource of that name and type in the app's package, holds that same id, and that more than 150
 * such pairs were compared.
 */
package com.galvavel.photosafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyCompiledResourceHasItsIdInR() throws Exception {
		Resources resources = TestSupport.context().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				if (field.getType() == int.class) {
					int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.galvavel.photosafe");
					if (id != 0) {
						assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
						checked++;
					}
				}
			}
		}
		// Without this lower bound, a run in which almost no resource resolves would pass after
		// checking nothing.
		assertTrue(checked > 150);
	}
}
