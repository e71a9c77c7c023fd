/*
 * Folder screen for website logins whose root folder is the open wallet's website-logins folder. A
 * click on a CCardWebsiteLogin opens WebsiteLoginCardView, and any other item goes to FolderView's
 * own handling. It also defines a broadcast receiver that finishes the activity on
 * "CLOSE_SAFEWALLET" and, when the screen turns off, starts SafeWalletService with the
 * "KILL_SAFEWALLET" action.
 */
package net.allenia.safewallet.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import net.allenia.safewallet.CCard;
import net.allenia.safewallet.CCardWebsiteLogin;
import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.CFileObject;
import net.allenia.safewallet.CFolder;
import net.allenia.safewallet.services.SafeWalletService;

public class WebsiteLoginsFolderView extends FolderView implements
		AdapterView.OnItemClickListener
{
	
	public WebsiteLoginsFolderView()
	{
		super();	
	}
	
	public BroadcastReceiver safewalletBoardcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent_)
		{
			// Only these two actions are acted on; any other action is ignored.
			if (intent_.getAction().equals("CLOSE_SAFEWALLET"))
			{
				finish();
			}
			else if (intent_.getAction().equals(
					Intent.ACTION_SCREEN_OFF))
			{
				// On screen off the activity does not finish itself but asks the service, through
				// the "KILL_SAFEWALLET" action, to handle it.
				Intent intent = new Intent(WebsiteLoginsFolderView.this,
						SafeWalletService.class);
				intent.setAction("KILL_SAFEWALLET");
				startService(intent);
			}
		}
	};
	
	protected CFolder getRootFolder()
	{
		return (CDataManager.getOpenWallet().getWebsitesLoginsFolder());
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Every item click is reported to touchTimeoutService before it is dispatched, whichever
		// branch handles it.
		touchTimeoutService();
		final CFileObject currItem = _data.elementAt(position);
		if(currItem instanceof CCardWebsiteLogin)
		{
			// This is Website login
			openWebsiteLoginCard((CCard)currItem);
		}
		else
		{
		  super.onItemClick(parent, view,position,id);
		}
	}
	
    public void openWebsiteLoginCard(CCard card)
    {
         Intent i = new Intent(this, WebsiteLoginCardView.class);
         // The card is passed through CDataManager, not through the intent, so it has to be set
         // before the activity starts. The result comes back with OPEN_CARD_INTENT.
         CDataManager.setCurrObject(card);
         startActivityForResult(i, OPEN_CARD_INTENT);
            
    }
    /**
     * An empty override that does not call super, so no context menu items are added for this
     * folder.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
	}


    /**
     * Returns true without calling super, so the base class adds no option items.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        return true;
	}

}
