/*
 * Pixel sizing helpers: the status-bar height is read through reflection on the platform's
 * internal dimension class, and any failure in those steps falls back to 25 dp.
 */
package cn.peldanor.quickswitch;

import android.content.Context;

import java.lang.reflect.Field;

public class DisplayUtil {
	public static int getStatusBarHeight(Context c) {
		int result = 0;
		try {
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
			Object obj = dimenClass.newInstance();
			Field heightField = dimenClass.getField("status_bar_height");
			int resourceId = Integer.parseInt(heightField.get(obj).toString());
			result = c.getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			// dp -> px
			result = dpToPx(c, 25);
		}
		return result;
	}
	public static int dpToPx(Context c, int dp) {
		// Rounds up, so 25 dp at density 1.5 becomes ceil(37.5) = 38 px.
		return (int)Math.ceil( dp * c.getResources().getDisplayMetrics().density);
	}

}
