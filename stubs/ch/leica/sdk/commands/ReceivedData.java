// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. One received measurement: a BLE or a Yeti data packet.
package ch.leica.sdk.commands;

public class ReceivedData {
    public final Object dataPacket;

    public ReceivedData(Object dataPacket) {
        this.dataPacket = dataPacket;
    }
}
