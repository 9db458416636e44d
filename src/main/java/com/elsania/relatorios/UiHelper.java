/*
 * Screen helpers. isTabletLayout counts large or bigger screens as tablets, and normal screens
 * only in landscape. setButtonDescription sets an ImageButton's accessibility text from a string
 * resource.
 */
package com.elsania.relatorios;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageButton;

@TargetApi(Build.VERSION_CODES.DONUT)
public class UiHelper {

	public static boolean isTabletLayout(Context contexto) {
		final Configuration configuration = contexto.getResources()
				.getConfiguration();
		final int screenLayout = configuration.screenLayout;
		boolean result = false;

		// Masking keeps only the size bits. A normal screen in portrait returns false, and a small
		// screen always returns false.
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			result = true;
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
				>= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				result = true;
			}
		}

		return result;
	}

	public static void setButtonDescription(Context contexto, 
			ImageButton imageButton, int detailId) {
		imageButton.setContentDescription(contexto.getString(detailId));
	}

}
