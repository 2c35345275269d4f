/* Stand-in for the JSR-179 Criteria, which MicroEmulator lacks: only the horizontal accuracy. */
package javax.microedition.location;

public class Criteria {

    private int horizontalAccuracy;

    public void setHorizontalAccuracy(int accuracy) {
        horizontalAccuracy = accuracy;
    }

    int getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
