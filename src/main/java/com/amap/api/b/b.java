/*
 * Abstract base for a screen driven by an OfflineMapActivity: the activity is injected through
 * a(OfflineMapActivity), a(Bundle) asks it to showScr(), and a(float) converts dp to pixels with
 * its display metrics.
 */
package com.amap.api.b;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.offlinemap.OfflineMapActivity;

public abstract class b{
	protected OfflineMapActivity a = null;
	
	public abstract void a();
	
	public abstract RelativeLayout b();

	public abstract void a(View v);
	
	public abstract void c();

	
	/**   -----------------------------------------下面的操作最好不要去改动------------------------------------------
	 * 回退按钮开关
	 */
	public boolean e(){
		return true;
	}

	public b(){
	}
	
	public void a(Bundle savedInstanceState){
		// The activity must already be set through a(OfflineMapActivity).
		a.showScr();
	}
	
	public void f(){
	}
	
	public void g(){
	}
	
	public void h(){
	}
	
	public void i(){
	}
	
	/* dp 转 px，未设置界面时原样返回 */
	public int a(float dip){
		if(a==null)
			return (int)dip;
		DisplayMetrics displayMetrics = a.getResources().getDisplayMetrics();
		// densityDpi/160 is the dp scale, and adding 0.5 before the cast rounds to nearest: 3 dp
		// at 240 dpi gives 3*1.5+0.5 = 5.0, which becomes 5.
		return (int)((dip * ((float)displayMetrics.densityDpi/160)) + 0.5f);
	}
	
	public void a(OfflineMapActivity activity){
		this.a = activity;
	}
}
