/*
 * Settings screen loaded from the safewallet_preferences XML, with click handlers on seven keyed
 * entries. Four of them open another activity (sync login, about, desktop companion,
 * subscription), two open social pages in a browser through openLink, and one clears the sync
 * cache through WalletLib. Each handler returns false, which tells the framework the click was not
 * consumed. Every key looked up here must exist in the XML, since the findPreference results are
 * used without a null check.
 */
package net.allenia.safewallet.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import net.allenia.safewallet.WalletLib;
import net.allenia.safewallet.st.R;

public class PreferenceView extends PreferenceActivity 
{

	/**
	 * Kept as fields so listeners can change their own entry later, as the cache entry does.
	 */
	private Preference btnClearDb = null;
	private Preference btnSync = null;
	private Preference btnFacebook = null;
	private Preference btnTwitter = null;
	private Preference btnAbout = null;
	private Preference btnCompanion = null;
	private Preference btnSubscribe = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    addPreferencesFromResource(R.xml.safewallet_preferences);

	    btnSync = (Preference) findPreference("dropbox_btn");
		btnSync.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
				public boolean onPreferenceClick(Preference preference) 
				{
					Intent intent = new Intent(PreferenceView.this, DropboxLoginView.class);
			    	startActivity(intent);						
			    	return false;
		       }
		   });    
		

	    btnClearDb = (Preference) findPreference("clear_dropbox_btn");
	    btnClearDb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
    		public boolean onPreferenceClick(Preference preference) 
    		{
    			// Disabled before the work starts so it cannot be pressed twice; nothing here
    			// turns it back on, even after a failure.
    			btnClearDb.setEnabled(false);
    			// An IOException is logged and reported with a short toast; other exceptions are
    			// not caught here.
    			try { WalletLib.getWalletLib().clearDropboxCache(PreferenceView.this); }
    			catch(IOException e){ 
    				e.printStackTrace();
    				Log.e("Preferences", "Error clearing dropbox cache", e);	
	                Toast.makeText(PreferenceView.this, "Error clearing cache", Toast.LENGTH_SHORT).show();    				
    			}
    			return false;
  		   }
    	   });
	    
		
	    btnFacebook = (Preference) findPreference("facebook");
	    btnTwitter = (Preference) findPreference("twitter");
	    btnAbout = (Preference) findPreference("about");
	    btnCompanion = (Preference) findPreference("companion");
	    
	    btnFacebook.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
    		public boolean onPreferenceClick(Preference preference) 
    		{
				// Opened in whichever app handles web addresses; openLink covers the case where
				// there is none.
				openLink("http://www.facebook.com/examplesoft");	
    			return false;
  		   }
    	   });
	    
	    btnTwitter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
    		public boolean onPreferenceClick(Preference preference) 
    		{
				openLink("http://twitter.com/#!/examplesoft");	
    			return false;
  		   }
    	   });	    
	    
	    btnAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
    		public boolean onPreferenceClick(Preference preference) 
    		{
    			Intent intent = new Intent(PreferenceView.this, AboutActivity.class);
    	    	startActivity(intent);		
    			return false;
  		   }
    	   });	 
	    
	    btnCompanion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference arg0) {
				
				Intent intent = new Intent( PreferenceView.this, DesktopCompanionView.class );
				startActivity( intent );
				
				return false;
			}
	    	
	    });
	    
	    // Looked up last, and like the others it must exist in the preferences XML.
	    btnSubscribe = (Preference)findPreference("subscribe_btn");
	    btnSubscribe.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference arg0) {
				Intent intent = new Intent( PreferenceView.this, SubscribeActivity.class );
				startActivity(intent);
				return false;
			}
	    });
	}
	
	
    private void openLink(String url)
    {               
        try 
        {
        	// ACTION_VIEW with the parsed address lets the system pick an app. If none can handle
        	// it, the ActivityNotFoundException is only logged and the user sees nothing.
        	Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        	browseIntent.setData(Uri.parse(url));
        	startActivity(browseIntent);
        } 
        catch (ActivityNotFoundException e) 
        { 
        	Log.e("PreferenceView", "Unable to view site, fail", e);      	
        }
    }

}
