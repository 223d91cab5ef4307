/*
 * Settings screen that checks edits to list format, text sizes, password memory and locale, and
 * runs a set-and-confirm or remove flow for an app password. Passwords are stored only as a hex
 * string from pbkdf2Hash, applied twice with two salts, in the shared preference "passwdhash". The
 * instance fields passwordHash, passwordConfirmed and passwordDialog carry state between the
 * dialogs and their button handlers. A locale change, or a return from the reorder screen with
 * restartPending set, calls restartApp, which schedules ObWheel.restartIntent through AlarmManager
 * and ends the process.
 */
package com.norrirel.medcalc.obwheel;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.norrirel.util.AppUtils;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

	/**
	 * Static flag read in onActivityResult to decide whether returning from the reorder screen
	 * restarts the app.
	 */
	public static boolean restartPending;

	final Context context = this; 
	
	private boolean passwordConfirmed = false;
	
	private String passwordHash = "";

	private AlertDialog passwordDialog;

	/**
	 * Derives a 160-bit PBKDF2-HMAC-SHA1 key with 2048 iterations and returns it as lower-case
	 * hex.
	 */
	static String pbkdf2Hash(String passwd, int salt) {
		
		SecretKeyFactory f = null;
		
		byte[] pbkdf2 = null;

		int keylen = 160;
		// The int salt becomes its minimal two's-complement bytes, so small salts give very short
		// salt arrays.
		byte[] bytes = BigInteger.valueOf(salt).toByteArray();
		
		PBEKeySpec templ = new PBEKeySpec(passwd.toCharArray(), bytes, 2048, keylen);

		try {
			f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		try {
			pbkdf2 = f.generateSecret(templ).getEncoded();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		// Read as a positive number, so leading zero digits are lost: a key starting with byte
		// 0x0a yields a string starting with "a", shorter than 40 characters.
		return new BigInteger(1, pbkdf2).toString(16);   // -- hex result string
	}

	
	public final void restartApp(){
		
		final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The restart intent is scheduled 10 ms ahead in wall-clock time before exit(2) kills the
		// process, so the alarm is what brings the app back.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+10, ObWheel.restartIntent);
		System.exit(2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs only when the result code is 880; the RESULT_CANCELED comparison then always holds.
		if (resultCode == 880 && resultCode != RESULT_CANCELED){
			AppUtils.showMessage(this, R.string.t_restart);
			if (restartPending) restartApp();
		}
	}
	
	@Override@SuppressWarnings("deprecation")
	protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		// All five keys are routed to onPreferenceChange, which decides whether each new value is
		// stored.
		findPreference("s_listformatter").setOnPreferenceChangeListener(this);
		findPreference("s_textsizeList").setOnPreferenceChangeListener(this);
		findPreference("s_textsize").setOnPreferenceChangeListener(this);
		findPreference("s_locale").setOnPreferenceChangeListener(this);
		findPreference("s_passmemory").setOnPreferenceChangeListener(this);
		
		/*
		 *  Drag 'n Drop the main list order
		 */
		if (!ObWheel.proUnlocked) {
			// Without the unlock the reorder entry is removed from its category, so it never
			// shows.
			PreferenceCategory oCat = (PreferenceCategory) findPreference("pcat_layout");
			oCat.removePreference(findPreference("s_reorder"));
		} else {
			findPreference("s_reorder").setEnabled(ObWheel.proUnlocked);
			findPreference("s_reorder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Request code 880 for the drag-and-drop reorder screen.
					startActivityForResult(new Intent(context, DnDListActivity.class), 
							880);
					return false;
				}});
		}		
		
		/*
		 * Use this so we can either set or unset it, without any confusion
		 */
		findPreference("s_password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			/*
			 * Select or deselect the register password. This involves showing another dialog to confirm
			 * if the user chooses to uncheck the box. 
			 */
			@Override
			public boolean onPreferenceClick(final Preference passwordPref) {
				
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final EditText input = new EditText(context);
				// The unchecked branch below asks for the existing password before removing it,
				// and the checked branch runs the set-and-confirm flow.
				final boolean isChecked = ((CheckBoxPreference) passwordPref).isChecked();
				final AlertDialog.Builder builder;
				
				if ( ! isChecked ) {
					builder = new AlertDialog.Builder(context)
					.setMessage("Confirm password")
					.setView(input)
					.setCancelable(true)
					.setPositiveButton(R.string.m_ok, new DialogInterface.OnClickListener() {

						/*
						 * Check if the password is correct. 
						 */
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Entered text is hashed twice with salts 99 then 198, the same chain
							// used when the password was set.
							String passwd = pbkdf2Hash(pbkdf2Hash(input.getText().toString(),99),198);
							// The stored hash is compared as a suffix of the freshly computed one.
							if ( passwd.endsWith(prefs.getString("passwdhash", ""))) {
								AppUtils.showMessage(context, "password checks out");
								// A match leaves the box unchecked, so the password is off; a
								// mismatch re-checks it.
								passwordConfirmed = false;
							} else {
								AppUtils.showMessage(context, "incorrect password");
								passwordConfirmed = true;
							}
							((CheckBoxPreference) passwordPref).setChecked(passwordConfirmed);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							((CheckBoxPreference) passwordPref).setChecked(true);
						}
					});
				} else {
					/*
					 * Set the password, but confirm first. This requires some setup.
					 * 
					 */
					final LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					final EditText passwordInput = new EditText(context);
					// Shows the entry as a password field, with characters masked by the
					// transformation method.
					passwordInput.setRawInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					
					/*
					 * Embedded button to force the user input to hashing
					 */
					final Button confirmButton = new Button(context);
					confirmButton.setText("Ok");

					confirmButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View sv) {
							String confirmHash, firstHash;
							confirmHash = passwordInput.getText().toString();
							confirmHash = pbkdf2Hash(pbkdf2Hash(confirmHash,99),198);
							firstHash = passwordHash ;
							// The first entry's hash is kept in firstHash before passwordHash is
							// overwritten by the confirming entry.
							passwordHash = confirmHash;
							boolean result;
							if (firstHash.equals(passwordHash))  {
								AppUtils.showMessage(context, "passwords match!");
								result = true;
								passwordConfirmed = true;
								// Committed synchronously, so the hash is in storage before the
								// checkbox updates.
								prefs.edit().putString("passwdhash", passwordHash).commit();
							} else {
								AppUtils.showMessage(context, "passwords do not match");
								result = false;
							}
							((CheckBoxPreference) passwordPref).setChecked(result);
						}});
					
					final Button setButton = new Button(context);
					setButton.setText("Ok");

					setButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View sv) {
							final AlertDialog.Builder dialogBuilder;
							// Stores the first entry's hash in the field that the confirm button
							// later compares against.
							passwordHash = passwordInput.getText().toString();
							passwordHash = pbkdf2Hash(pbkdf2Hash(passwordHash,99),198);

							AppUtils.showMessage(context, "Confirm password");

							// Swaps the set button for the confirm button in the same layout, so
							// the entry field is reused for the second entry.
							layout.removeView(setButton);
							layout.addView(confirmButton);
							// the layout moves from the "Set password" dialog to the confirming one
							passwordDialog.dismiss();
							((ViewGroup) layout.getParent()).removeView(layout);
							// The layout was first detached from the dismissed dialog, since a
							// view can only have one parent before setView attaches it again.
							dialogBuilder = new AlertDialog.Builder(context)
								.setView(layout)
								.setMessage("Confirm password")
								.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface di) {
										// Cancelling before a matching confirmation unchecks the
										// box, so no password is left half set.
										if (!passwordConfirmed) {
											((CheckBoxPreference) passwordPref).setChecked(false);
										}
									}
								})
							;
							dialogBuilder.create().show();
						}});

					layout.addView(passwordInput);
					layout.addView(setButton);
					builder = new AlertDialog.Builder(context)
							.setView(layout)
							.setMessage("Set password")
							.setCancelable(true)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									if (!passwordConfirmed) {
										((CheckBoxPreference) passwordPref).setChecked(false);
									}
								}
							})
							;
					}
				// Kept in a field so the set button's handler can dismiss this dialog when it
				// moves on to confirmation.
				passwordDialog = builder.create();
				passwordDialog.show();
				return false;
			}
		});
		// Result code 303 is what the calling activity receives when this screen finishes.
		setResult(303, new Intent());	
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		String key = preference.getKey();
		boolean result = true;
		if (key.equals("s_textsizeList") || key.equals("s_textsize") || key.equals("s_passmemory")) {
			// Only unsigned digit strings pass: "14" is stored, while "14.5", "-2" and "" are
			// rejected and the old value stays.
			if (!value.toString().matches("[0-9]+")) {
				result = false;
				AppUtils.showMessage(context, "Bad number input");
			}
		} else if (key.equals("s_locale")) {
			/*
			 * Set a different locale
			 */
			String lang = value.toString().toLowerCase();
			// Updates the base context's resources in place with a new Configuration carrying the
			// lower-cased language code.
			Resources resources = getBaseContext().getResources(); 
			DisplayMetrics displayMetrics = resources.getDisplayMetrics(); 
			Configuration config = new Configuration(resources.getConfiguration());
			config.locale = new Locale(lang);
			resources.updateConfiguration(config, displayMetrics);
			/*
			 * The user must restart the app for the locale to take full effect.
			 */
			new AlertDialog.Builder(context)
			.setMessage(R.string.t_restart)
			.setCancelable(true)
			.setNegativeButton(R.string.m_restart, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Restarts through AlarmManager so the new locale applies to every screen.
					restartApp();
					dialog.cancel();
				}})
			.create().show();
		} else if (key.equals("s_listformatter")) {
			String pattern  = value.toString();
			if (pattern == "") pattern = PatientList.datePattern;
			try {
				// applyPattern throws on an invalid pattern, which rejects the value; "yyyy-MM-dd"
				// passes, while an unquoted letter that is not a pattern letter fails.
				new SimpleDateFormat().applyPattern(pattern);
			} catch (Exception e) {
				result = false;
				AppUtils.showMessage(context, "Bad date format");
			}
		} else {
			// Keys not listed above are rejected.
			result = false;
		}
		return result;
	}	
	
}
