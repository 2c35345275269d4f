/* Stand-in for the JSR-179 Location (one fix), which MicroEmulator lacks. */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;

    Location(QualifiedCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
