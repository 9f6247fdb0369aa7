/*
 * Holds upload or download progress for one transmission and turns it into the JSON that
 * Transmission sends to Unity. Transmission overwrites the values at each step and nothing is
 * computed here; the expected total can be -1 when the server gives no length.
 */
package Cloud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionProgress {
    private String transmissionId;
    private long totalBytesExpected;
    private long bytesTransferred;
    private TransferDirection transferDirection;

    public TransmissionProgress(String transmissionId){
        this.transmissionId = transmissionId;
        this.totalBytesExpected = 0;
        this.bytesTransferred = 0;
        this.transferDirection = TransferDirection.Unknown;
    }

    public void setTotalBytesExpected(long totalBytesExpected){
        this.totalBytesExpected = totalBytesExpected;
    }

    public void setBytesTransferred(long bytesTransferred){
        this.bytesTransferred = bytesTransferred;
    }

    public void setTransferDirection(TransferDirection transferDirection){
        this.transferDirection = transferDirection;
    }

    /**
     * Writes the id, both byte counts and the direction as its integer code from 0 to 2. It
     * returns null on a JSONException, which reportCurrentProgress checks before sending.
     */
    public String toJSONString(){
        JSONObject transferProgressJson = null;
        try {
            transferProgressJson = new JSONObject();
            transferProgressJson.put("transmission_id", this.transmissionId);
            transferProgressJson.put("total_bytes_expected", this.totalBytesExpected);
            transferProgressJson.put("bytes_transferred", this.bytesTransferred);
            transferProgressJson.put("transfer_direction", this.transferDirection.getDirection());
        }
        catch (JSONException e){
            Log.d("TransmissionProgress", "Encountered exception while attempting to JSON serialize transmission progress");
            return null;
        }

        return transferProgressJson.toString();
    }
}
