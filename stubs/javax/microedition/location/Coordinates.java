/* Stand-in for the JSR-179 Coordinates, which MicroEmulator lacks. */
package javax.microedition.location;

public class Coordinates {

    private final double latitude;
    private final double longitude;

    /**
     * Unlike JSR-179, which throws IllegalArgumentException for an out-of-range latitude or
     * longitude, this stub accepts any value and does not keep the altitude.
     */
    public Coordinates(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
