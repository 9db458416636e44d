package com.elsania.relatorios;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void opensOnTheCurrentMonthWithNewRecordRowAndZeroTotals() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Calendar now = Calendar.getInstance();
		String month = activity.getResources().getStringArray(R.array.array_Months)[now.get(Calendar.MONTH)];
		assertEquals(month + " " + now.get(Calendar.YEAR),
				((Button) activity.findViewById(R.id.BtnMesAno)).getText().toString());

		ListView list = activity.getListView();
		assertEquals(activity.getString(R.string.menu_insert_s),
				((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		LayoutTotal total = activity.findViewById(R.id.layoutTotal);
		assertEquals("0:00", total.getHoursText());
		assertEquals(0, total.getPlacements() + total.getVideos() + total.getRevisitas() + total.getStudies());
	}
}
