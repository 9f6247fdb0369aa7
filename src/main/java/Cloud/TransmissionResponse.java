/*
 * Collects the status, headers, body and download path of one transmission, keyed by its id, and
 * turns them into a single JSON string. The setters can be called in any order, and toJSONString
 * reads whatever state is present when it is called.
 */
package Cloud;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionResponse {
	private String transmissionId;
	private int statusCode;
	private HashMap<String, String> headers;
	private String body;
	private String fileDownloadPath;
	
	public TransmissionResponse(String transmissionId) {
		this.transmissionId = transmissionId;
		// -1 marks a status that was never set, and it is serialized as -1.
		statusCode = -1;
		headers = new HashMap<>();
		body = "";
		fileDownloadPath = "";
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void setFileDownloadPath(String fileDownloadPath) {
		this.fileDownloadPath = fileDownloadPath;
	}
	
	public String toJSONString() {
		String jsonStr = null;
		try {
			JSONObject json = new JSONObject();
			json.put("transmission_id", this.transmissionId);
			json.put("status_code", this.statusCode);
			
			JSONObject headersJSON = new JSONObject();
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Entries with a null key are skipped, because JSONObject rejects a null name and
				// put would fail.
				if (header.getKey() != null) {
					headersJSON.put(header.getKey(), header.getValue());
				}
			}
			json.put("headers", headersJSON);
			json.put("body", this.body);
			// The path always gets a file: prefix, so an unset path is sent as just "file:".
			json.put("data_url", "file:"+this.fileDownloadPath);
			jsonStr = json.toString();
		} catch (JSONException e) {
			Log.d("Transmission Response", "Encountered an exception while attempting to JSON serialize transmission response, exception: "+e.getMessage());
		}
		
		// Null when any put threw, so callers get no partial JSON.
		return jsonStr;
	}
}
