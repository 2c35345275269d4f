/* Stand-in for the JSR-179 LocationException, which MicroEmulator lacks. */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
