/*
 * Activity for one website login card that puts three fixed rows, the URL, username and password
 * read from the CCardWebsiteLogin, at the front of the property list the base CardView shows. A
 * flag stops the rows from being inserted twice. The rows are removed in onPause and around the
 * base class's checked-change handling, and put back in onResume and after that handling.
 * getRootCardProperties inserts them into whatever Vector rootCard.getProperties returns.
 */
package net.allenia.safewallet.views;

import android.os.Bundle;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.Vector;

import net.allenia.safewallet.CCardProperty;
import net.allenia.safewallet.CCardWebsiteLogin;
import net.allenia.safewallet.cardprops.CWebsitePasswordProperty;
import net.allenia.safewallet.cardprops.CWebsiteURLProperty;
import net.allenia.safewallet.cardprops.CWebsiteUsernameProperty;
import net.allenia.safewallet.st.R;

public class WebsiteLoginCardView extends CardView implements AdapterView.OnItemClickListener, 
CompoundButton.OnCheckedChangeListener
{
	/**
	 * True only while the three fixed rows sit at indices 0 to 2 of the list; both add and clear
	 * rely on it.
	 */
	protected boolean m_bWebsiteLoginPropertiesCreated = false;
	
	protected final static int WEBSITE_LOGIN_CARD_FIXED_DISPLAYED_FIELDS	=	3;
	
	protected static final int WEBSITE_LOGIN_URL_UI_ORDER = 0;
	protected static final int WEBSITE_LOGIN_USERNAME_UI_ORDER = 0;
	protected static final int WEBSITE_LOGIN_PASSOWRD_UI_ORDER = 0;
	
	
	protected void addWebsiteLoginProperties(Vector<CCardProperty> propData)
	{
		if(!m_bWebsiteLoginPropertiesCreated)
		{
			CWebsiteURLProperty ulrProp = new CWebsiteURLProperty();
			ulrProp.setCaption(getString(R.string.login_url_caption)); 
			ulrProp.setValue(((CCardWebsiteLogin)rootCard).getURL());
			
			CWebsiteUsernameProperty usernameProp = new CWebsiteUsernameProperty();
			usernameProp.setCaption(getString(R.string.login_username_caption)); 
			usernameProp.setValue(((CCardWebsiteLogin)rootCard).getUsername());
			
			CWebsitePasswordProperty passwordProp = new CWebsitePasswordProperty();

			passwordProp.setCaption(getString(R.string.login_password_caption)); 
			passwordProp.setValue(((CCardWebsiteLogin)rootCard).getPassword());
			
			// Inserted in this order so that URL, username and password lead, and every card
			// property shifts down by three.
			propData.insertElementAt(ulrProp,0);
			propData.insertElementAt(usernameProp,1);
			propData.insertElementAt(passwordProp,2);
			
			m_bWebsiteLoginPropertiesCreated = true;
		}
	}
	
	protected void clearWebsiteLoginProperties()
	{
		// With fewer than three elements nothing is removed, but the flag is still reset below, so
		// a later add inserts fresh rows.
		if (_data.size() >= WEBSITE_LOGIN_CARD_FIXED_DISPLAYED_FIELDS)
		{
			if (m_bWebsiteLoginPropertiesCreated)
			{
				// Removal runs from index 2 down to 0 so that no removal shifts a later target;
				// removing index 0 first would move the old element 2 to index 1.
				_data.removeElementAt(2);
				_data.removeElementAt(1);
				_data.removeElementAt(0);
			}
		}
		m_bWebsiteLoginPropertiesCreated = false;
	}

	@Override
	protected Vector<CCardProperty> getRootCardProperties()
	{
		Vector<CCardProperty> propData = rootCard.getProperties();
		addWebsiteLoginProperties(propData);
		return propData;
	}
	
    @Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
        // The fixed rows are removed while the base class saves the toggle, then put back.
        clearWebsiteLoginProperties();
		super.onCheckedChanged(buttonView,isChecked);
		addWebsiteLoginProperties(_data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Returns true without calling super, so the base class adds no menu items.
        return true;
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// The rows are rebuilt with their values read from rootCard again at this point.
		addWebsiteLoginProperties(_data);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs after the base pause, so the fixed rows are out of the list while the activity is
		// paused.
		clearWebsiteLoginProperties();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
	}
}
