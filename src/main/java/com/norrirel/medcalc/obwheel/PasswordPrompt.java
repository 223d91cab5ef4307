package com.norrirel.medcalc.obwheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.Time;
import android.widget.EditText;

import com.norrirel.util.AppUtils;

/**
 * Asks for the password set in Preferences before a patient list shows its rows. The right one
 * returns RESULT_OK with "passtime", the time it was given, which the lists remember for
 * s_passmemory seconds; a wrong one or Cancel returns RESULT_CANCELED.
 */
public class PasswordPrompt extends Activity {

	/**
	 * A set password locks the lists until it has been given within the last passMemory ms.
	 */
	static boolean locked(SharedPreferences prefs, int passMemory) {
		return prefs.getBoolean("s_password", false)
				&& ObWheel.cachedMillis + passMemory <= now();
	}

	/**
	 * The clock that the lists compare "passtime" with.
	 */
	private static long now() {
		Time t = new Time();
		t.setToNow();
		return t.toMillis(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		new AlertDialog.Builder(this)
				.setMessage("Password")
				.setView(input)
				.setPositiveButton(R.string.m_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// the same hashing and check as unticking the password in Preferences
						String passwd = Preferences.pbkdf2Hash(Preferences.pbkdf2Hash(input.getText().toString(), 99), 198);
						if (passwd.endsWith(prefs.getString("passwdhash", ""))) {
							setResult(RESULT_OK, new Intent().putExtra("passtime", now()));
						} else {
							AppUtils.showMessage(PasswordPrompt.this, "incorrect password");
						}
						finish();
					}
				})
				.setNegativeButton(R.string.m_cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
