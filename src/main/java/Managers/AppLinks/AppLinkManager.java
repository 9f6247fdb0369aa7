package Managers.AppLinks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns incoming app links, from a stored referrer or a view intent, into messages for Unity's
 * UniversalLinkManager object.
 */
public class AppLinkManager {
	// Singleton magic
	private static AppLinkManager sharedMgr = null;
	/**
	 * The instance is created on the first call.
	 */
	public static AppLinkManager shared() {
		if (sharedMgr == null) {
			sharedMgr = new AppLinkManager();
		}
		
		return sharedMgr;
	}
	private AppLinkManager() {
		clearCachedUri();
	}

	private Uri cachedUri;
	private static final String kUniversalLinkManagerName = "UniversalLinkManager";
	
	private static final String kReferrerPrefs = "referrer_prefs";
	private static final String kReferrer = "referrer";
	private static final String kConsumed = "consumed";
	private static final String kCloudService = "cloudService";
	public static String getkReferrer() {return kReferrer;}

	public void clearCachedUri()
	{
		cachedUri = null;
	}

	/**
	 * A stored referrer wins over the intent. The uri is handled only when it differs, by string,
	 * from the last cached one, so the same link arriving twice is sent once.
	 */
	public void updateCachedUri()
	{
		// save off uri of the calling intent if we haven't already done so
		RoomPlannerActivity currentActivity = RoomPlannerActivity.shared();
		if (currentActivity == null) {
			return;
		}
		
		Uri potentialUri = null;

		// Check shared preferences as well as the incoming intent. A referrer
		// uri stored in the preferences file takes precedence over the intent.
		String referrer = shared().consumeReferrerData(currentActivity);
		if (referrer != null && !referrer.isEmpty()) {
			potentialUri = Uri.parse(referrer);
		} else {
			Intent intent = currentActivity.getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_VIEW)) {
					// Tag the intent as "consumed" as soon as we see it, so the
					// same view intent is not handled twice.
					if (!intent.getBooleanExtra(kConsumed, false)) {
						// The flag is stored on the activity's intent object itself, so later
						// calls with that same intent skip it.
						intent.putExtra(kConsumed, true);
						potentialUri = intent.getData();
					}
				}
			}
		}

		// if we got a uri, handle it
		if (potentialUri != null && !potentialUri.toString().isEmpty())
		{
			if (cachedUri == null || !potentialUri.toString().equals(cachedUri.toString()))
			{
				cachedUri = potentialUri;
				handleCachedUri();
			}
		}
	}

	/**
	 * Returns null for a null or empty query. Keys are lowercased and values are left undecoded. A
	 * pair without exactly one "=" is dropped, and for a repeated key the last one wins. For
	 * example, "A=1&b&c=x=y" gives {a=1}.
	 */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> parsedQuery = null;
		if (query != null && query.length() != 0) {
			parsedQuery = new HashMap<String, String>();
			String[] params = query.split("&");
			for (String param : params) {
				String[] keyval = param.split("=");
				if (keyval != null && keyval.length == 2) {
					parsedQuery.put(keyval[0].toLowerCase(), keyval[1]);
				}
			}
		}
		return parsedQuery;
	}

	/**
	 * Returns null for a null or empty query. Otherwise it returns an object, possibly empty,
	 * built from parseQuery.
	 */
	private static JSONObject parseAuthorizationQuery(String query) {
		JSONObject authData = null;
		if (query != null && query.length() != 0) {
			Map<String, String> authDataBundle = parseQuery(query);
			authData = new JSONObject();
			try {
				for (Map.Entry<String, String> query_item : authDataBundle.entrySet()) {
					authData.put(query_item.getKey(), query_item.getValue());
				}
			} catch (JSONException e) {
				Log.d("JSON Error", "Encountered an exception while attempting to JSON serialize authorization parameters, exception: "+e.getMessage());
			}
		}
		
		return authData;
	}

	private static void sendAuthDataToUnity(String cloudService, String query) {
		JSONObject params = new JSONObject();

		if (query != null) {
			JSONObject authData = parseAuthorizationQuery(query);
			if (authData != null) {
				try {
					params.put(kCloudService, cloudService);
					params.put("authData", authData);
				} catch (JSONException e) {
					Log.d("JSON Error", "Encountered an exception while attempting to JSON serialize authorization data, exception: "+e.getMessage());
				}
			}
		}
		
		// params stays empty when the query is null or empty, so Unity gets no message then.
		if (params.length() > 0) {
			UnityPlayer.UnitySendMessage(kUniversalLinkManagerName, "HandleBrowserLogin", params.toString());
		}
	}

	/**
	 * Recognized paths, compared case-insensitively: /go with a share or id query parameter,
	 * /external-oauth/dropbox with its data in the fragment, and /external-oauth/pelnefen
	 * with its data in the query. Anything else is ignored.
	 */
	public void handleCachedUri()
	{
		// Validate our input...
		if (cachedUri == null || cachedUri.toString().isEmpty())
		{
			Log.d("PelneFen-RP-Log", "Can't handle  URI: empty uri");
			return;
		}

        // Share URIs carry a "share" query parameter,
        // ID URIs carry an "id" query parameter.
		
		List<String> pathComponents = cachedUri.getPathSegments();
		
		if (pathComponents == null) {
			Log.d("PelneFen-RP-Log", "Can't handle URI: can't get path components.");
			return;
		}
		
		// Interpret the URI and tell Unity what to do
		if (pathComponents.size() == 1 && pathComponents.get(0).toLowerCase().equals("go"))
		{
			String id = cachedUri.getQueryParameter("id");
            String shareCode = cachedUri.getQueryParameter("share");
			
			// When both parameters are present, share takes precedence over id.
			if (shareCode != null)
            {
                Log.d("PelneFen-RP-Log", "uri points to shared model with share code '" + shareCode + "'");
                UnityPlayer.UnitySendMessage(kUniversalLinkManagerName, "ActivateShareCode", shareCode);
            }
			else if (id != null)
			{
                Log.d("PelneFen-RP-Log", "uri points to owned model with id '" + id + "'");
                UnityPlayer.UnitySendMessage(kUniversalLinkManagerName, "ViewPreview", id);
			}
			else
			{
				Log.d("PelneFen-RP-Log", "Can't handle URI: unrecognized query parameters.");
			}
		} else if (pathComponents.size() == 2 &&
				pathComponents.get(0).toLowerCase().equals("external-oauth") &&
				pathComponents.get(1).toLowerCase().equals("dropbox")) {
			// Dropbox OAuth login from browser. Send user login data to Unity.
			sendAuthDataToUnity("Dropbox", cachedUri.getFragment());
		} else if (pathComponents.size() == 2 &&
				pathComponents.get(0).toLowerCase().equals("external-oauth") &&
				pathComponents.get(1).toLowerCase().equals("pelnefen")) {
			// Stratus OAuth login from browser. Send user login data to Unity.
			sendAuthDataToUnity("Stratus", cachedUri.getQuery());
		}
	}

	public void writeReferrerData(Context context, String referer) {
		try {
			if (context != null && referer != null) {
				SharedPreferences prefs = context.getSharedPreferences(kReferrerPrefs, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getkReferrer(), referer);
				// commit() writes synchronously, so the referrer is stored before this returns.
				editor.commit();
			}
		} catch (Exception e) {
			Log.d("PelneFen-RP-Log", "Cannot write referrer data: "+e.getMessage());
		}
	}

	/**
	 * Reads and removes the stored referrer. Returns null if none is stored or if anything throws,
	 * including when context is null.
	 */
	public String consumeReferrerData(Context context) {
		String referer = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences(kReferrerPrefs, Context.MODE_PRIVATE);
			referer = prefs.getString(getkReferrer(), null);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(getkReferrer());
			editor.commit();
		} catch (Exception e) {
			Log.d("PelneFen-RP-Log", "Cannot read referrer data: "+e.getMessage());
		}
		return referer;
	}

}
