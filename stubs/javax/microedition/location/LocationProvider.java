/*
 * Stand-in for the JSR-179 LocationProvider, which MicroEmulator lacks: a GPS of 10 m accuracy
 * whose position is the system property gps.position ("lat,lon[,alt]", degrees and metres).
 * Without it the provider is out of service, and getInstance throws LocationException.
 */
package javax.microedition.location;

public class LocationProvider {

    private static final String PROPERTY = "gps.position";

    private static final int ACCURACY = 10;

    private LocationProvider() {
    }

    /** Returns null when the criteria ask for better accuracy than this GPS has. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (System.getProperty(PROPERTY) == null) {
            throw new LocationException("Location provider out of service (" + PROPERTY + " unset)");
        }
        int wanted = criteria == null ? 0 : criteria.getHorizontalAccuracy();
        return wanted > 0 && wanted < ACCURACY ? null : new LocationProvider();
    }

    /** Reads the position set now; timeout (seconds) does not matter for a fixed position. */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            throw new LocationException("Location provider out of service");
        }
        String[] parts = value.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            float alt = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : Float.NaN;
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                throw new NumberFormatException();
            }
            return new Location(new QualifiedCoordinates(lat, lon, alt, ACCURACY, Float.NaN));
        } catch (RuntimeException ex) {
            throw new LocationException("Bad " + PROPERTY + ": " + value);
        }
    }
}
