/*
 * Static helpers for activities: adding an ad view to a container, turning dp into pixels, showing
 * toasts and alert dialogs, and checking strings for content. They keep no state.
 */
package net.ixnomex.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.kyview.AdViewLayout;

import net.ixnomex.android.R;

/** 统一的一些公用的方法 */
public class ActivityUtils {
	
	/** 将广告添加到广告容器中 */
	public static void showAd(LinearLayout adContainer, Activity activity) {
		// The ad view is built with the SDK key from string resources, then added to the
		// container, which is asked to redraw.
		AdViewLayout adViewLayout = new AdViewLayout(activity,activity.getString(R.string.sdk_key));
		adContainer.addView(adViewLayout);
		adContainer.invalidate();
	}

	/** 将dip或dp值转换为px值 */
	public static int formatDipToPx(Context context, int dip) {
		// The context must be an Activity or the cast below fails; rounding up turns 15 dp at
		// density 1.5 (22.5) into 23 px.
		final DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) Math.ceil(dip * dm.density);
	}
	
	/** 显示提示Dialog */
	public static void showDialog(Context activity, String ok, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNeutralButton(ok, null).create().show();
	}
	
	/** 显示提示Toast */
	public static void showToast(Context activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}
	
	/** 验证字符串是否为空或者null */
	public static boolean validateNull(String value) {
		// True only when the string has content: null and "" give false, "a" gives true.
		return !(value == null || value.equals(""));
	}
	
	/**
	 * Positive button runs ocl; the negative button has no listener and only closes the dialog;
	 * ico adds the app icon.
	 */
	public static void dialog(boolean ico, String title, String message, String o, String c, Context context, DialogInterface.OnClickListener ocl) {
		Resources res = context.getResources(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (ico) {
			builder.setIcon(res.getDrawable(R.drawable.icon));
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(o, ocl);
		builder.setNegativeButton(c, null);
		builder.create().show();
	}
	
	/**
	 * Like dialog, but the negative button runs cel, and the context comes last.
	 */
	public static void dialogA(boolean ico, String title, String message, String o, String c, DialogInterface.OnClickListener ocl, DialogInterface.OnClickListener cel, Context context) {
		Resources res = context.getResources(); 
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (ico) {
			builder.setIcon(res.getDrawable(R.drawable.icon));
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(o, ocl);
		builder.setNegativeButton(c, cel);
		builder.create().show();
	}
}
