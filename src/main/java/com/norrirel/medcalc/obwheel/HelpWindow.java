/*
 * Shows bundled HTML help in a WebView, choosing the quick help page or the full index from the
 * boolean "quickhelp" extra. The back key steps back through the WebView's history before leaving,
 * and the options menu offers a Back item that closes the screen.
 */
package com.norrirel.medcalc.obwheel;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpWindow extends Activity {
	WebView webView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.helpwindow);
		
		// Expects the launching intent to carry extras; a missing "quickhelp" key reads as false
		// and loads the full index.
		boolean quickhelp = this.getIntent().getExtras().getBoolean("quickhelp");

		webView = (WebView)this.findViewById(R.id.wv1);
		if(quickhelp)
			webView.loadUrl("file:///android_asset/quickhelp.html");
		else
			webView.loadUrl("file:///android_asset/index.html");
	}
	
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Back");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key falls through to its default action only when the WebView has no earlier
        // page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:   // back
            finish();
            return true;
        }
        return false;
    }
}
