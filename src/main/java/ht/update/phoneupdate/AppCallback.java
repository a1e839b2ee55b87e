/*
 * Host-side callbacks: two notification methods, plus four getters that hand over one ProgressBar
 * and three TextViews.
 */
package ht.update.phoneupdate;

import android.widget.ProgressBar;
import android.widget.TextView;

public interface AppCallback {
	
	public void OnInitLayout();
	public void OnDone();
	public ProgressBar OnGetProgressBar();
	public TextView OnGetTextView();
	public TextView OnGetTextView1();
	public TextView OnGetTextView2();

}
