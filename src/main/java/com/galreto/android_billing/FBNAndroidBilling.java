package com.galreto.android_billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.galreto.android_billing.util.IabBroadcastReceiver;
import com.galreto.android_billing.util.IabHelper;
import com.galreto.android_billing.util.IabResult;
import com.galreto.android_billing.util.Purchase;
import com.galreto.android_billing.util.SkuDetails;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FBNAndroidBilling implements  IabBroadcastReceiver.IabBroadcastListener

{
	//members
	private IabHelper mHelper;
	private static FBNAndroidBilling mInstance = null;
	
	private boolean mDebugLog;
	private Activity mActivity;
	private IabBroadcastReceiver mBroadcastReceiver;
	
	private Map<String, Purchase> mPurchasesMap = new HashMap<String, Purchase>();
	
    // Tag for our debug logs
    private static final String TAG = "FBNBilling five-bn";
    
    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;	
	
	//functions
	private FBNAndroidBilling()
	{
		//private constructor		
	}
	
	public static void initialize(Activity activity, String base64EncodedPublicKey, boolean enableDebugLog )
	{
		if(mInstance != null)
		{	
			destroy();
		}
		else
		{
			mInstance = new FBNAndroidBilling();			
		}
		
		mInstance.mDebugLog = enableDebugLog;	
		mInstance.mActivity = activity;	
		
		Log.d(TAG, "Creating IAB helper.");
        mInstance.mHelper = new IabHelper(activity, base64EncodedPublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        mInstance.mHelper.enableDebugLogging(mInstance.mDebugLog);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mInstance.mHelper.startSetup(mInstance.mSetupFinishedListener);
	}
	
	public static boolean handleActivityResult(int requestCode, int resultCode,  Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        
        // Pass on the activity result to the helper for handling
        if(mInstance != null && mInstance.mHelper != null)
        {
	        if (!mInstance.mHelper.handleActivityResult(requestCode, resultCode, data)) 
	        {   	
	            return false;
	        }
	        else 
	        {
	        	Log.d(TAG, "onActivityResult handled by IABUtil.");
	            return true;
	        }
        }
		return false;
	}
	
	public static void destroy()
	{
		try
		{
			if(mInstance != null)
		    {
		       if (mInstance.mBroadcastReceiver != null) 
		       {
		          mInstance.mActivity.unregisterReceiver(mInstance.mBroadcastReceiver);
		       }
		       Log.d(TAG, "Destroying helper.");
		       if (mInstance.mHelper != null) 
		       {
					mInstance.mHelper.disposeWhenFinished();
					
		            mInstance.mHelper = null;
		       }
		    }
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	   
	/*
	* Notification from Google service (broadcast receiver) about a new purchase event.
	* see mBroadcastReceiver initialization
	*/
	@Override
	public void receivedBroadcast() 
	{
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
	}
	
	/*
	 * called when setup request and initialization flow finished
	 */
	private IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() 
	{
		public void onIabSetupFinished(IabResult result) 
		{
	        Log.d(TAG, "Setup finished.");

	        if (!result.isSuccess()) 
	        {
	            // Oh noes, there was a problem->
	        	Log.e(TAG, "Problem setting up in-app billing: " + result);
	            cppInitializedCallback(false);
	            return;
	        }
	        if (mInstance.mHelper == null)
	        {
	        	Log.e(TAG, "Problem setting up in-app billing: mHelper is null");
	            cppInitializedCallback(false);
	        	return;
	        }
	        
	        // Critical: registering new purchase events notification(broadcast).
			mInstance.mBroadcastReceiver = new IabBroadcastReceiver(mInstance);
	        
	        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
	        mInstance.mActivity.registerReceiver(mInstance.mBroadcastReceiver, broadcastFilter);

	        // Success notification
	        Log.d(TAG, "Setup successful. Querying inventory.");
	        
	        cppInitializedCallback(true);	        
		}
	};
	
	/*
	 * called when purchase request and initialization flow finished
	 * see startPurchase function
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
	        Log.v(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        // if we were disposed of in the meantime, quit.
	        if (mHelper == null) 
	        {
	        	Log.v(TAG, "Error purchasing. Developer error - helper disposed.");
	        	return;
	        }

	        boolean accepted = true;
	        if (result.isFailure()) 
	        {
	        	Log.v(TAG, "Error purchasing: " + result);	            
	        	accepted = false;
	        }
	        if (purchase != null && !verifyDeveloperPayload(purchase)) 
	        {
	        	Log.v(TAG, "Error purchasing. Developer payload authenticity verification failed.");
	        	accepted = false;
	        }
	        if (!accepted)
	        {
	        	purchase = null;
	        }

	        Log.v(TAG, "Purchase finished.");
	        
		    setWaitScreen(false);
		    
			if(purchase != null)
			{
		        // add the purchase to the success map								
		    	mInstance.mPurchasesMap.put(purchase.getSku(), purchase);
		    	
		        if(mInstance.mDebugLog)Log.v(TAG, "Obtained purchase was added to mPurchasesMap " + purchase.getSku() + " for easy consumption if needed.");					   
		    }

		    cppPurchaseCallback(result, purchase);
		}
	};
	
	/*
	 * called when consumption request and initialization flow finished
	 */
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
	        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        // if we were disposed of in the meantime, quit.
	        if (mHelper == null) return;

	        if (result.isSuccess()) 
	        {
	            Log.d(TAG, "Consumption successful. Provisioning.");

			    mInstance.mPurchasesMap.remove(purchase.getSku());
		        if(mInstance.mDebugLog)Log.d(TAG, "Purchase was removed from mPurchasesMap " + purchase.getSku());				   
		
		        cppConsumeCallback(result, purchase);	            
	        }
	        else 
	        {
	        	Log.e(TAG, "Error while consuming: " + result);	            
	        }
	        Log.d(TAG, "End consumption flow.");
		}
	};
	
	
	/*
	 * called when sku details flow finished
	 */
	private IabHelper.QuerySkuDetailsFinishedListener mGotSkuDetailsListener = new IabHelper.QuerySkuDetailsFinishedListener() 
	{
		public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skus) 
		{
	        Log.d(TAG, "Query sku details finished.");

	        // if we were disposed of in the meantime, quit.
	        if ((mInstance == null) || (mInstance.mHelper == null))	
	        {
	        	Log.e(TAG, "Error quering sku details - helper disposed.");
	        	return;
	        }

	        
	        if (result.isFailure())
	        {
	        	Log.e(TAG, "Failed to query sku details: " + result);
	            return;	            
	        }
	        
	        cppRequestDetailsCallback(skus.toArray(new SkuDetails[0]));
		}
	};
	
	
	/*
	 * called when getting purchase information flow finished
	 */
	private IabHelper.QueryPurchasesFinishedListener mGotPurchasesListener = new IabHelper.QueryPurchasesFinishedListener() 
	{
		public void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases) 
		{
	        Log.d(TAG, "Restore request finished.");

	     // if we were disposed of in the meantime, quit.
	        if ((mInstance == null) || (mInstance.mHelper == null))	
	        {
	        	Log.e(TAG, "Error restoring purchases - helper disposed.");
	        	return;
	        }

	        
	        if (result.isFailure())
	        {
	        	Log.e(TAG, "Failed to query restore: " + result);
	            return;	            
	        }
	        
    	    // add the purchase to the success map
	        for (Purchase purchase : purchases) 
	    	{    
				if(purchase != null)
				{
			    	mInstance.mPurchasesMap.put(purchase.getSku(), purchase);
			    }

		        if (mInstance.mDebugLog)Log.d(TAG, "Restored purchase was added to mPurchasesMap " + purchase.getSku() + " for easy consumption if needed.");		        
	    	}		    
	        
			cppRequestRestoreCallback(purchases.toArray(new Purchase[0]));
		}
	};
	
	/*
	 * called when getting purchase information for consumption flow finished
	 */
	private IabHelper.QueryPurchasesFinishedListener mGotPurchasesForConsumeAllListener = new IabHelper.QueryPurchasesFinishedListener() 
	{
		public void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases) 
		{
	        Log.d(TAG, "Restore for consumption request finished.");

	        // if we were disposed of in the meantime, quit.
	        if ((mInstance == null) || (mInstance.mHelper == null))	
	        {
	        	Log.e(TAG, "Error restoring purchases - helper disposed.");
	        	return;
	        }

	        
	        if (result.isFailure())
	        {
	        	Log.e(TAG, "Failed to query restore: " + result);
	            return;	            
	        }

        	// clear all current purchases map
	        mInstance.mPurchasesMap.clear();
        
	        try
	        {
			    Log.d(TAG, "Request consumption all restored purchases.");	    	    	
	    	    mInstance.mHelper.consumeAsync(purchases, mConsumeAllFinishedListener);  
	        } catch (IabHelper.IabAsyncInProgressException e) {
	        	Log.e(TAG, "Error quering consume all. Another async operation in progress.");
            }	
		}
	};
	
	/*
	 * called when consume all flow finished
	 */
	private IabHelper.OnConsumeMultiFinishedListener mConsumeAllFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() 
	{
		public void onConsumeMultiFinished(List<Purchase> itemInfos, List<IabResult> results)
		{			
			if(mInstance.mDebugLog)Log.d(TAG, "Consumption all products finished. Detailed information:");
			
			// list p and r must be same size
			//
			if(itemInfos.size() != results.size())
			{
				Log.e(TAG, "Invalid results list!");
				return;
			}
			
			if(mInstance.mDebugLog)
			{
				for(int i = 0; i < itemInfos.size(); ++i)
				{
					String sku = "Product " + itemInfos.get(i).getSku();
					if(results.get(i).isSuccess())
					{						
						Log.d(TAG, sku + " consumed succesfully");	    		
					}
					else
					{
						Log.e(TAG, sku + " consumption failed, result code " + results.get(i).getResponse()+ ", message "+results.get(i).getMessage());						
					}
				}
			}
			Log.d(TAG, "End consumption all flow.");
		}
	};
	
	/*
	   * Verifies the developer payload of a purchase; currently accepts every purchase.
	   */
	private boolean verifyDeveloperPayload(Purchase p) 
	{
		return true;
	}
	
	
	private static void setWaitScreen(boolean set)
	{
	}
	
	//functions, native methods
	
	/*
	 * putting cash on account
	 */
	public static void startPurchase(String sku)
	{
	    if(mInstance.mDebugLog)Log.d(TAG, "PurchaseStart");
		
	    setWaitScreen(true);
	
	    Log.d(TAG, "Launching purchase flow for " + sku);
	    
	    try 
	    {	    
		    // here callback mPurchaseFinishedListener() is calling when purchase is over.
		    mInstance.mHelper.launchPurchaseFlow(mInstance.mActivity, sku, RC_REQUEST, mInstance.mPurchaseFinishedListener, "");
	    }
	    catch (IabHelper.IabAsyncInProgressException e) {
	    	Log.e(TAG, "Error launching purchase flow. Another async operation in progress.");	          
	    	setWaitScreen(false);
	    }
	}
	
	/*
	 * consume purchase
	 */
	public static void requestConsumeProduct(String sku)
	{
	    Log.d(TAG, "Request consumption sku: " + sku);
		
	    try
	    {		  
		    // Looking for sku in purchases map, it must be here
		    Purchase purchase = mInstance.mPurchasesMap.get(sku);
		    
		    if (purchase == null)
		    {
		    	Log.e(TAG, "Can't consume purchase " + sku + " ");
		    	return;
		    }
		    
		    Log.d(TAG, "Starting consumption sku: " + sku + " purchase " + purchase);		    
    	    
		    // here callback mConsumeFinishedListener() is calling when consumption is over.
		    
    	    mInstance.mHelper.consumeAsync(purchase, mInstance.mConsumeFinishedListener);		    
	    }
	    catch (IabHelper.IabAsyncInProgressException e) {
    	        Log.e(TAG, "Error consuming. Another async operation in progress.");	          
    	}
	}
	
	/*
	 * consume all purchases
	 */
	public static void requestConsumeAll()
	{
		Log.d(TAG, "Request consumption all purchased products");		

		Log.d(TAG, "Starting restore purchases for consume all.");

	    try 
	    {
	    	// get arrays of consumable products which good to buy once again
	    	mInstance.mHelper.queryPurchasesAsync(mInstance.mGotPurchasesForConsumeAllListener);         
	    } 
	    catch (IabHelper.IabAsyncInProgressException e) 
	    {
	        Log.e(TAG, "Error restore purchases for consume all. Another async operation in progress.");
	        setWaitScreen(false);
	    }
	}
	
	/*
	 * get information abouts products
	 */
	public static void requestPurchasesInfo(String[] items)
	{
		Log.d(TAG, "Starting requesting products info.");
	    try 
	    {	    	
			List<String> skuList = Arrays.asList(items);
			
	        for (String item : skuList) {
				Log.i(TAG, "requested " + item);
			}

	        mInstance.mHelper.querySkuDetailsAsync(skuList, mInstance.mGotSkuDetailsListener);
	    } 
	    catch (IabHelper.IabAsyncInProgressException e) 
	    {
	        Log.e(TAG, "Error restoring purchases. Another async operation in progress.");
	        setWaitScreen(false);	        
	    }	    
	}	

	/*
	 * restore all purchases to service that in normal situation can be consumed once time against money
	 */
	public static void requestRestore()
	{
	    Log.d(TAG, "Starting restoring purchases.");
	    try {	    	
	    	mInstance.mHelper.queryPurchasesAsync(mInstance.mGotPurchasesListener);	    	
	    } 
	    catch (IabHelper.IabAsyncInProgressException e) {
	        Log.e(TAG, "Error restoring purchases. Another async operation in progress.");
	        setWaitScreen(false);
	        
	    }
	}

	public static native void cppInitializedCallback(Boolean status);
	public static native void cppPurchaseCallback(IabResult result, Purchase purchase);
	public static native void cppConsumeCallback(IabResult result, Purchase purchase);
	public static native void cppRequestDetailsCallback(SkuDetails[] skuDetails);
	public static native void cppRequestRestoreCallback(Purchase[] purchases);
	
	static void alert(String message) 
	{
        AlertDialog.Builder bld = new AlertDialog.Builder(mInstance.mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }	
}
