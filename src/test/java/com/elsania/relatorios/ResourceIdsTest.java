/*
 * Checks that numeric string ids used as literals still resolve to the same text as their named R
 * constants, one of them with two format arguments, and that the first entry of
 * ResourceIds.drawableIds is the named drawable.
 */
package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void numericIdsInTheCodeKeepTheirStrings() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(context.getString(R.string.ref_MonthSMS), context.getString(2131427499));
		assertEquals(context.getString(R.string.reportSubject, "May", "2026"),
				context.getString(2131427520, "May", "2026"));
		assertEquals(R.drawable.com_ic_app_earth, ResourceIds.drawableIds[0]);
	}
}
