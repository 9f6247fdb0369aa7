// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. A packet from a BLE DISTO; its id names what it carries.
package ch.leica.sdk.commands;

public class ReceivedBleDataPacket {
    public final String dataId;
    private final float distance;

    public ReceivedBleDataPacket(String dataId, float distance) {
        this.dataId = dataId;
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }
}
