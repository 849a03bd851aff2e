/*
 * Base activity that hides the title bar and finds views and layouts by resource name within the
 * app's own package. That lets shared code name resources as strings instead of generated R ids.
 * Resource lookups only work after onCreate, because that is where the package name is set.
 */
package com.zaldelio.sdk.componets;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

/**   
 * <b>简要描述：</br></b>     
 * <p>
 * 公共activity
 * </p>  
 */
public class TBLBaseActivity extends FragmentActivity {
	private String packName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, which is why this runs
		// in the base onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		packName = this.getPackageName();
	}

	public View getViewbyId(String viewName) {
		return this.findViewById(this.getViewId(viewName));
	}

	public int getViewId(String viewname) {
		// getIdentifier returns 0 when no resource has that name, and findViewById(0) then finds
		// nothing.
		return getResources().getIdentifier(viewname, "id", this.packName);
	}

	public int getLayoutId(String layoutName) {
		return getResources().getIdentifier(layoutName, "layout",
				this.packName);
	}

	public void setContent(String name) {
		this.setContentView(getLayoutId(name));
	}

}
