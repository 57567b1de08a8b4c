package com.valnonia.aide.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.valnonia.aide.Preferences;
import com.valnonia.aide.R;
import com.valnonia.aide.State;
import com.valnonia.aide.Utils;
import com.valnonia.aide.db.DbAdapter;
import com.valnonia.aide.net.types.AuthorizationData;
import com.valnonia.aide.types.LicenseData;
import com.valnonia.aide.types.ServiceType;

import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ekran powitalny
 */
public class SplashActivity extends Activity {
	 private boolean ready;
	 private boolean success;
	 private Timer timer;
	 public final static String ACTION_START_FROM_SERVICE = "StartFromService";
	 
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Intent i = getIntent();
	        if (i != null)
	        {
	        	
	        	// A start from the service skips the splash and opens the scan screen directly,
	        	// using the communication type kept in State.
	        	if (ACTION_START_FROM_SERVICE.equals(i.getAction()))
		        {

		        	Utils.openScanActivity(
		        			SplashActivity.this,
		        			State.getInstance().getCommunicationType() == State.CommunicationType.BT);
		        	finish();
		        	return;
		        }
	        }
	        
	        setContentView(R.layout.activity_splash);
	        
	        /* zaraz po uruchomieniu aplikacji zainicjalizowanie aplikacji */

	        Handler handler = new Handler();
	        // Runs after onCreate returns. The timer starts before initialisation, and
	        // showNextView is called twice: once here and once by the timer. Only the second call
	        // navigates, so the switch happens when both 3 s have passed and init has finished.
	        // For example, an init of 5 s gives a switch at 5 s, and an init of 1 s gives one at 3
	        // s.
	        handler.post(new Runnable() {
				
				public void run() {
			        /* uruchomienie timera, który po 3 sekundach spowoduje przejście do następnego ekranu */
					startChangeViewDelayTimer();
					
					/* zainicjalizowanie aplikacji */
					initApplication();
					
					/* przejście do następnego ekranu, jeśli timer już upłynął */
					showNextView();
				}
	        });
	        	        
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // a splash left before its time opens nothing, and the timer's thread ends
	        if (timer != null) {
	        	timer.cancel();
	        }
	    }
	    
    /**
     * Metoda inicjalizująca aplikację po uruchomieniu. Odczytuje z bazy danych dane
     * ostatnio zalogowanego użytkownika i wstawia je do pamięci, dzięki temu wiadomo,
     * czy jest potrzeba pominąć ekran logowania
     */
    private void initApplication() {
        Preferences preferences = new Preferences(this);

		/* pobranie ostatnio zalogowanego użytkownika */
		String userEmail = preferences.getLoggedIn();
		
		/* odczytanie nazwy urządzenia bluetooth */
		String bluetoothDeviceName = preferences.getBluetoothDeviceName();
		
		/* ustawienie dzwonka, jeśli nie jest ustawiony */
		String ringtone = preferences.getRingtone();
		
		// A missing or empty ringtone is replaced by the default notification sound; if there is
		// no default, it stays unset.
		if (ringtone == null || ringtone.length() == 0){

			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			if (uri != null){
				preferences.setRingtone(uri.toString());
			}
		}
		

		/* pobranie obiektu stanu (singleton) */
		State state = State.getInstance(); 
		// Without a remembered user, the database is not opened and the offers path is taken.
		if (null == userEmail) {
			success = false;
			return;
		}

		/* otwarcie bazy danych */
		DbAdapter dbAdapter = new DbAdapter(this);
		SQLiteDatabase database = dbAdapter.getReadableDatabase();
		
		String jsonLicenseData = dbAdapter.readLicenseData(userEmail, database);
		Date adsValidDate = dbAdapter.getAdsValidDate(userEmail, database);
		
		state.setAdsValidDate(adsValidDate);
		
		if (bluetoothDeviceName != null){
			state.setBluetoothDeviceName(bluetoothDeviceName);
		}
		
		AuthorizationData authorizationData = dbAdapter.getAuthorizationData(userEmail, database);
		database.close();
		
		try{
			// Missing authorization data goes to the same failure path as a license JSON that
			// cannot be parsed.
			if (authorizationData == null){
				throw new Exception();
			}
			
			LicenseData licenseData = LicenseData.createFromJSON(jsonLicenseData);
			
			state.setLicenseData(licenseData);
			state.setAuthorizationData(authorizationData);
			state.setLoggedIn(true);
			state.setLanguage(new Preferences(this).getLanguage()); 

			success = true;
		}
		catch (Exception e) {
			success = false;
		}
	}
    
    /**
     * Uruchomienie timera, którego zadaniem jest sprawdzić czy zawartość został załadowana w ciągu 3 sekund
     */
    private void startChangeViewDelayTimer(){

    	/* ustawienie flagi, ma to na celu pilnowanie aby zawartość została wczytana zanim zmienimy widok */
    	ready = false;

    	timer = new Timer();
    	timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				showNextView();
			}
		}, 3000);
    }

    /**
     * Metoda decydująca o wyświetleniu następnego ekranu: ekranu skanowania lub ekranu ofert.
     * Wywoływana po inicjalizacji i po upływie timera; przejście następuje przy drugim wywołaniu.
     * Jeśli automatyczne logowanie się nie powiodło, wyświetla ekran ofert.
     */
    private void showNextView() {
    	if (checkReady()){
    		
    		LicenseData licenseData = makeFakeLicenseData();
	        if (success){
	        	Utils.openScanActivity(this, true);
	        } else{
	        	State.getInstance().setLoggedIn(false);
	        	// On failure the user is logged out, the language is fixed to Polish, and only a
	        	// basic set of services is available.
	        	State.getInstance().setLanguage((String) getText(R.string.polish));
	        	
	        	State.getInstance().setLicenseData(licenseData);
	        			
	        	startActivity(new Intent(this, OffersActivity.class));
	        }

	        finish();
    	} 
    }
    
    /**
     * Tworzy dane licencji z podstawowym zestawem usług dla niezalogowanego użytkownika
     */
    private LicenseData makeFakeLicenseData(){
		LicenseData licenseData = new LicenseData();
		Set<ServiceType> services = licenseData.getActiveServices();
		
		services.add(ServiceType.BARCODE);
		services.add(ServiceType.HOTNEWS);
		services.add(ServiceType.OFFERS);
		
		return licenseData;
    }

    /**
     * Synchronizowana metoda sprawdzająca czy zawartość została załadowana
     * @return czy zawartość została załadowana
     */
    private synchronized boolean checkReady(){
		// Returns the previous flag and then sets it, so only the first caller sees false. Being
		// synchronized, the timer thread and the posted runnable cannot both get false.
		boolean r = ready;
		ready = true;
    	return r;
    }
}
