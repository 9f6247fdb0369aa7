// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. A packet from a Yeti DISTO, which may or may not hold basic measurements.
package ch.leica.sdk.commands;

import ch.leica.sdk.ErrorHandling.WrongDataException;

public class ReceivedYetiDataPacket {
    public final String dataId;
    private final BasicMeasurements basicMeasurements;

    public static class BasicMeasurements {
        private final float distance;

        public BasicMeasurements(float distance) {
            this.distance = distance;
        }

        public float getDistance() {
            return distance;
        }
    }

    public ReceivedYetiDataPacket(String dataId, BasicMeasurements basicMeasurements) {
        this.dataId = dataId;
        this.basicMeasurements = basicMeasurements;
    }

    public BasicMeasurements getBasicMeasurements() throws WrongDataException {
        if (basicMeasurements == null)
            throw new WrongDataException("The packet holds no basic measurements.");
        return basicMeasurements;
    }
}
