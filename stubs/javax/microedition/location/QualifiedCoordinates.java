/* Stand-in for the JSR-179 QualifiedCoordinates, which MicroEmulator lacks. */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
    }
}
