/*
 * Creates the billing helper with a key and starts its setup on the activity's UI thread, then
 * gives the setup result and the helper to PurchaseManager. The key depends on the package name:
 * one package name gets the key from getLEKey, and every other one gets the key from getFullKey.
 * The helper lives in a field because the setup callback must hand it on, and the manager keeps it
 * only when setup succeeds.
 */
package Managers.Purchase;

import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.PelneFen.RoomPlanner.billing.IabHelper;
import com.PelneFen.RoomPlanner.billing.IabResult;

public class IabSetupStoreAction extends StoreAction implements IabHelper.OnIabSetupFinishedListener {
		
		/**
		 * Stays null until the runner constructs the helper, so an exception thrown before that
		 * hands null to endIabSetup.
		 */
		private IabHelper helper;
		
		IabSetupStoreAction(PurchaseManager caller, RoomPlannerActivity activity){
			super(caller, activity);
			helper = null;
		}
		
		/**
		 * Adds magic to each character code, e.g. a magic of -1 turns 'B' into 'A' and a magic of
		 * 2 turns 'a' into 'c'.
		 */
		private static String unobfuscate(String scrambled, int magic)
	    {	
	        char[] scrambledArray = scrambled.toCharArray();
			
	        for (int i=0; i<scrambledArray.length; i++){
	            scrambledArray[i] += magic;
	        }
			
	        return String.valueOf(scrambledArray);
	    }
	    /**
	     * Joins four segments, each shifted by its own offset, into the key used when the runner's
	     * package-name check matches.
	     */
	    private static String getLEKey()
	    {
	        String s1= unobfuscate("NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBwnGbcd:Ujv4oyCBsv0HmhWzp3TG9j4sEQ6fLLXCRiwmZvW7ZY{fjP0C8",	-1);
	        String s2= unobfuscate("5PtLhrnDn8WZO6Huh-t\\tTI;xl8gwGgv5rPF-yDvfKx6motVSkc8:7sVe\\8cCykDwf5sElH|mr2s-QQzDWV8JNOFrKi-hMr1EkzL",		-2);
	        String s3= unobfuscate("Vu/2j8OvIJemysIAu3SfWa0yMAb@@V`6V3iMJkfpfCSW6fAIs6H`ruGBHsKI*x01mlnF44`yeBvInoykFhAvLk8vl4Sbt66*UMvK",		1);
	        String s4= unobfuscate("KqoRCsGK4lppxx?P5VX?XPWuNTh0xsnWxHIqHwH3Bldj1fOA`2@0MNv.F3_wKhiX7a5JL3JL5LdIKUvJ7)JhLuGB?O?@",		2);
	        return s1 + s2 + s3 + s4;
	    }
	    
	    /**
	     * Built the same way as getLEKey, but from different segments and offsets, and used for
	     * every other package name.
	     */
	    private static String getFullKey()
	    {
	        String s1= unobfuscate("OKKDKlCPDimsjmkI;y2DCSGHCCQECS:COKKDEiMECSGCi65GxMz8x\\Z[2QJSVIiZqfPJJ3RxMx:2CEtuejg;{GRExMW2U4PE\\zOK",				-2);
	        String s2= unobfuscate("ehk6KFV0HyGGePeoyKR1E2aM8A6JxDq0olmRkuW@JS4TEiB20CC4XNq4gSY1R4X*iXFR1tVpob.CNKThAor2OJ7EX6*jtSRfIA/g",		1);
	        String s3= unobfuscate(")V@nHjxiOM06`J?/X56e6021JW.uXVMiH`qRl7`Nas7lc3xTJNWPLCBvSVP3fA5j-gI)DLai6woXBx3.MSl?qvRs5PR?Eaqs@/0q",		2);
	        String s4= unobfuscate("vtGorFZiSfHSehB7Y[lCs0suWc11KhLGGT:Or04Fs6:,M{Z5QvwONvEFCFI{[lHtObMcZYp0rBQFGYsuceGKWxJEBRBC",				-1);
	        return s1 + s2 + s3 + s4;
	    }
	    	
	    
		public void performAction(){
			IabSetupRunner runner = new IabSetupRunner();
			getActivity().runOnUiThread(runner);
		}
		
		public void onIabSetupFinished(IabResult result){
			getPurchaseManager().endIabSetup(result, helper);
		}
		
		private class IabSetupRunner implements Runnable{
			
			public void run(){
				try {
					String key;
					if (getActivity().getPackageName().equals("com.PelneFen.RoomPlannerLE"))
	                {
	                	key = getLEKey(); 
	                } 
	                else 
	                {
	                	key = getFullKey();
	                }
					helper = new IabHelper(getActivity(), key);	
					helper.startSetup(IabSetupStoreAction.this);
				}
				catch (Exception e){
					Log.d("PurchaseManager", "Encountered exception while attempting to inapp billing setup, exception: " + e.getMessage());
					// Sends the exception through the normal setup callback so the manager still
					// dequeues this action.
					onIabSetupFinished(new IabResult(6, e.getMessage()));
				}
			}
		}
	}
