/*
 * Lets the user pick the interface language, the minimum compatibility the scan list starts from
 * and a notification ringtone, and shows how complete the user's own profile is. onCreate builds
 * the eight-entry language spinner and the ringtone button and links the seek bar to its label. It
 * then calls read(), which loads the saved threshold and maps the saved language name back to a
 * spinner position. The ringtone is written to preferences as soon as the system picker returns.
 * Language and threshold are written only when the user confirms the restart warning shown by
 * save(), which also marks the shared state as needing a restart and closes the screen.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ustawienia programu (wybór języka i zgodności użytkowników)
 */
public class SettingsActivity extends BaseActivity {

	/* (non-Javadoc)
	 * @see BaseActivity#getModule()
	 */
	@Override
	protected Module getModule() {
		return Module.SETTINGS;
	}
    
	/* kody zdarzeń */
	protected static final int REQUEST_RINGTONE = 5;
	
	/* zmienne instancji */
	private Spinner chooseLanguageSpinner;
	private TextView compatibilityLevelTextView;
	private SeekBar compatibilityLevelSeekBar;
	private TextView profileFillLevelTextView;
	private ProgressBar profileFillLevelProgressBar;
	private TextView address;
	
	/* nazwy/stałe */
	private static final String KEY_LANGUAGE_ID = "lang";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null.
        setContentLayout(R.layout.activity_settings);
        
        /* anuluj */
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
        
        /* wybór języka */
        initLanguageSpinner();
        
        /* dzwonki */
        initRingtonesSpinner();
        
        /* zapisz */
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				save();
			}
		});
        
        /* seek bary */
        compatibilityLevelTextView = (TextView) findViewById(R.id.compatibilityLevelTextView);
        compatibilityLevelSeekBar = (SeekBar) findViewById(R.id.compatibilityLevelSeekBar);
        profileFillLevelProgressBar = (ProgressBar) findViewById(R.id.profileFillLevelProgressBar);
        profileFillLevelTextView = (TextView) findViewById(R.id.profileFillLevelTextView);
        
        // Profile completion comes from the user card inside the shared state's license data and
        // is shown both as a number and as the fill of the progress bar.
        int profileFillLevel = getState().getLicenseData().getUserCard().getProfileCompletion();
        profileFillLevelTextView.setText(String.valueOf(profileFillLevel));
        profileFillLevelProgressBar.setProgress(profileFillLevel);
        
        // The listener only mirrors the value in the label; nothing is stored until the save
        // dialog is confirmed.
        compatibilityLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				compatibilityLevelTextView.setText(String.valueOf(progress));
			}
		});

        // read() runs last because setSelection needs the spinner adapter from
        // initLanguageSpinner, and setProgress can only update the label through onProgressChanged
        // once the listener is attached.
        read();
	}

	/**
	 * Metoda ładująca listę Spinnera z listą obsługiwanych przez program języków
	 */
	private void initLanguageSpinner() {
		Spinner chooseLanguageSpinner = (Spinner) findViewById(R.id.chooseLanguageSpinner);
		
		/* ustawienie dostępnych języków */
		List<Map<String, String>> languages = new ArrayList<Map<String, String>>();
		
		/* pobranie list opisów poszczególnych języków ze zdefiniowanego słownika */
		Map<String, String> polish = new HashMap<String, String>();
		// Each entry holds the localized language name under KEY_LANGUAGE_ID, and save() stores
		// that same name. The order of entries here must match the positions 0 to 7 in
		// getLanguageId, or the wrong language is selected when the screen opens.
		polish.put(KEY_LANGUAGE_ID, getString(R.string.polish));
		languages.add(polish);
		
		Map<String, String> english = new HashMap<String, String>();
		english.put(KEY_LANGUAGE_ID, getString(R.string.english));
		languages.add(english);
				
		Map<String, String> russian = new HashMap<String, String>();
		russian.put(KEY_LANGUAGE_ID, getString(R.string.russian));
		languages.add(russian);
				
		Map<String, String> german = new HashMap<String, String>();
		german.put(KEY_LANGUAGE_ID, getString(R.string.german));
		languages.add(german);
				
		Map<String, String> spanish = new HashMap<String, String>();
		spanish.put(KEY_LANGUAGE_ID, getString(R.string.spanish));
		languages.add(spanish);

		Map<String, String> portugal = new HashMap<String, String>();
		portugal.put(KEY_LANGUAGE_ID, getString(R.string.portugal));
		languages.add(portugal);
				
		Map<String, String> french = new HashMap<String, String>();
		french.put(KEY_LANGUAGE_ID, getString(R.string.french));
		languages.add(french);
				
		Map<String, String> italian = new HashMap<String, String>();
		italian.put(KEY_LANGUAGE_ID, getString(R.string.italian));
		languages.add(italian);

		String[] from = { KEY_LANGUAGE_ID };
		// Binds the "lang" value of each map to the text1 view of the built-in spinner item
		// layouts.
		int[] to = {android.R.id.text1 };
		
		SimpleAdapter adapter = new SimpleAdapter(this, languages, android.R.layout.simple_spinner_item, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		/* konfiguracja adaptera */
		SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
			
			// The binder sets the text itself and returns true, so SimpleAdapter skips its own
			// binding for that view.
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				TextView textView = (TextView) view;
				
				textView.setText(textRepresentation);
				return true;
			}
		};


		adapter.setViewBinder(binder);
		chooseLanguageSpinner.setAdapter(adapter);
		
		// The field is assigned only after the adapter is set; read() and save() both read the
		// selection through it.
		this.chooseLanguageSpinner = chooseLanguageSpinner;
	}

	/**
	 * Metoda ustawiająca przycisk otwierający systemowy wybór dzwonka powiadomień
	 */
	private void initRingtonesSpinner() {
		findViewById(R.id.chooseRingtoneButton).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	            // Only notification sounds are offered, and because the existing URI is null, no
	            // current choice is marked in the picker.
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.choose));
	            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
	            startActivityForResult(intent, REQUEST_RINGTONE);			
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled picker leaves the stored ringtone unchanged, and a null URI, as for a silent
		// choice, is ignored as well.
		if (Activity.RESULT_OK == resultCode){
			switch (requestCode){
			case REQUEST_RINGTONE:
				Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null){
					Preferences preferences = new Preferences(this);
					preferences.setRingtone(uri.toString());
				}
				break;
			}
			
		}
	}

	/**
	 * Metoda odczytująca i nastawiająca wraz z rozpoczęciem aktywności elementy widoki
	 */
	private void read() {
        Preferences prefs = new Preferences(this);
        
        /* wczytanie wartości z preferencji */
        this.compatibilityLevelSeekBar.setProgress(prefs.getMinimumCompatibility());
        
        /* języka z preferencji */
        int id = getLanguageId(prefs.getLanguage());
        this.chooseLanguageSpinner.setSelection(id);
	}

	/**
	 * Metoda pomocnicza dla metody <code>read</code> mapująca nazwę języka pobraną z preferencji do 
	 * numeru, który odpowiada numerowi języka na liście wyboru obsługiwanych języków
	 * 
	 * @param language nazwa języka zapisana w preferencjach
	 * @return pozycja języka na liście wyboru (domyślnie 0)
	 */
	private int getLanguageId(String language) {
		// The saved name is compared with the localized strings for the current locale. For
		// example, a value equal to getString(R.string.german) gives 3, while null, an unknown
		// name or a name saved under another locale falls through to 0, the Polish entry.
		int id = 0;
		
		if (getString(R.string.polish).equals(language)){
			id = 0;
		} else if (getString(R.string.english).equals(language)){
			id = 1;
		} else if (getString(R.string.russian).equals(language)){
			id = 2;
		} else if (getString(R.string.german).equals(language)){
			id = 3;
		} else if (getString(R.string.spanish).equals(language)){
			id = 4;
		} else if (getString(R.string.portugal).equals(language)){
			id = 5;
		} else if (getString(R.string.french).equals(language)){
			id = 6;
		} else if (getString(R.string.italian).equals(language)){
			id = 7;
		}
		
		return id;
	}

	/**
	 * Metoda zapisująca ustawienia w preferencjach
	 */
	private void save() {
        
    	// Komunikat dla uzytkownika:
    	AlertDialog alert = new AlertDialog.Builder(this).create();
    	alert.setTitle(getString(R.string.warn));
    	alert.setMessage(getString(R.string.needs_restart));
    	// Preferences are written only from this button, so dismissing the dialog any other way
    	// saves nothing and keeps the screen open.
    	alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    	        Preferences prefs = new Preferences(SettingsActivity.this);
    	        
    	        /* pobranie wartości z widoku i zapisanie w preferencjach */
    	        String lang = ((Map<String, String>) chooseLanguageSpinner.getSelectedItem()).get(KEY_LANGUAGE_ID);
    	        prefs.setLanguage(lang);
    	        prefs.setMinimumCompatibility(compatibilityLevelSeekBar.getProgress());

    	        /* ustawienie języka w stanie */
    	        getState().setLanguage(lang);
    	        // The new language goes both to preferences and to the in-memory state, and the
    	        // restart flag is raised before the screen closes.
    	        getState().setNeedsRestart(true);
    	        
    	        finish();
    		}
		});
    	alert.show();
	}
	
	@Override
	public boolean isShowingScanAdverts() {
		return false;
	}
}
