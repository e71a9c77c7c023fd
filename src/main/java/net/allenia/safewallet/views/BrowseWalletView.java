package net.allenia.safewallet.views;

import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TabHost;

import net.allenia.safewallet.CDataManager;
import net.allenia.safewallet.inapp.BillingService;
import net.allenia.safewallet.inapp.ResponseHandler;
import net.allenia.safewallet.inapp.SafeWalletPurchaseObserver;
import net.allenia.safewallet.st.R;

/**
 * Hosts the tabs of the open wallet and ties the purchase observer and billing service to this
 * activity's lifecycle.
 */
public class BrowseWalletView extends TabActivity implements TabHost.OnTabChangeListener
{
    private TabHost tabHost;
    
    public Handler mHandler=null;
    
    /**
     * The service used to contact the billing service. 
     */
    private BillingService mBillingService=null;
    
    /**
     * Used for billing service and market requests.
     */
    private SafeWalletPurchaseObserver mSafeWalletPurchaseObserver=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      
      ((SafeWalletApplication)getApplication()).registerWalletActivity(this);
      
      tabHost = getTabHost();
  
      tabHost.setOnTabChangedListener(this);
      
      mHandler =new Handler();
      // The handler is created first because the observer is built with it.
      mSafeWalletPurchaseObserver = new SafeWalletPurchaseObserver(this, mHandler,null);
      
      
      // Create the service that talks with the billing service
      mBillingService = new BillingService();
      mBillingService.setContext(this);
      
      // Attach our observer to the responseHandler
      // to listen for purchase requests and state changes
      ResponseHandler.register(mSafeWalletPurchaseObserver);
      
      
      // Check if the billing service is supported
      mBillingService.checkBillingSupported();
      
      // Tabs appear in the order they are added: wallet, favorites, search, websites.
      setupWalletTab();
      
      setupFavoritesTab();
      
      setupSearchTab();
      
      setupWebsitesLoginsTab();
      
      // a search sent while another screen is above this one creates a new browse screen
      handleIntent(getIntent());
    }
    /**
     * Only the search tab changes the soft input mode. Switching to another tab leaves the mode as
     * it was set.
     */
    @Override
	public void onTabChanged(String tabId) {
    	if (tabId == "search")
    	{
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    	}
    }    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	// Replaces the stored intent so later getIntent() calls see this search rather than the
    	// launch intent.
    	this.setIntent(intent);
    
    	handleIntent(intent);
    }
    
    private void handleIntent(Intent intent)
    {
    	// If the QUERY extra is missing, the intent's data URI is used as the query, so getData()
    	// must then be non-null.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    	{
    		String query = intent.getStringExtra(SearchManager.QUERY);
            // Perform the search using query 
            
            if (query == null)
            	query = intent.getData().toString();
            
            doMySearch(query);
    	}
    	
    }
    
    private void doMySearch(String query)
    {
    	// Switches to the search tab before searching. The search itself goes through
    	// SearchView.self, which must already be set.
    	tabHost.setCurrentTabByTag("search");
    	
    	SearchView.self.searchFromText(query);
    }
    
   
    
	private void setupWalletTab() 
    {
      final TabHost localTabHost = tabHost;
	  
      Intent walletIntent = new Intent(this, FolderView.class);
      
      localTabHost.addTab(localTabHost.newTabSpec("wallet")
    		  			.setIndicator(getResources().getString(R.string.wallet), getResources().getDrawable(R.drawable.tab_icon_wallet))
		                .setContent(walletIntent));
    }
    
    private void setupWebsitesLoginsTab() 
    {
      Intent websitesIntent;
      
      // Chosen once, at creation: a missing or empty websites folder shows NoWebsiteLoginsView
      // instead of the folder list.
      if (CDataManager.getOpenWallet().getWebsitesLoginsFolder() !=null && !CDataManager.getOpenWallet().getWebsitesLoginsFolder().IsEmpty())
      	websitesIntent=new Intent(this, WebsiteLoginsFolderView.class);
      else
    	websitesIntent=new Intent(this, NoWebsiteLoginsView.class);
          
      tabHost.addTab(tabHost.newTabSpec("websites")
    		  .setIndicator(getResources().getString(R.string.websites), getResources().getDrawable(R.drawable.tab_icon_websites))
              .setContent(websitesIntent));
      
    }
    
    private void setupFavoritesTab() 
    {
      final TabHost localTabHost = tabHost;
	  
      Intent favoritesIntent = new Intent(this, FavoritesView.class);
      
      
      localTabHost.addTab(localTabHost.newTabSpec("favorites")
    		  			.setIndicator(getResources().getString(R.string.favorites), getResources().getDrawable(R.drawable.tab_icon_favorites))
		                .setContent(favoritesIntent));
    }

    private void setupSearchTab() 
    {
      final TabHost localTabHost = tabHost;

      Intent searchIntent =  new Intent(this, SearchView.class);
       
      localTabHost.addTab(localTabHost.newTabSpec("search")
    		  			.setIndicator(getResources().getString(R.string.search),getResources().getDrawable(R.drawable.tab_icon_search))
		                .setContent(searchIntent));
    }

    /**
     * This method is called when the user interacts with the UI at all. 
     * Here we touch the timeout service so it doesn't think the user is inactive.
     */
    public void onUserInteraction()
    {
    	SafeWalletApplication app = (SafeWalletApplication)getApplication();
    	// Any touch or key on this activity resets the inactivity timeout.
    	app.touchTimeoutService();
    	super.onUserInteraction();
    }
    
    
     
    protected void onStart()
	{
    	super.onStart();
    	// Re-registers the observer that onStop removes, so purchase updates reach it again
    	// whenever the activity is visible.
    	ResponseHandler.register(mSafeWalletPurchaseObserver);
    	
	}
	protected void onStop()
	{
		super.onStop();
		// The billing service stays bound until onDestroy; only the
		// observer is removed here.
		ResponseHandler.unregister(mSafeWalletPurchaseObserver );
		
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    
	    // The billing service created in onCreate is released only here.
	    mBillingService.unbind();
	}

}
