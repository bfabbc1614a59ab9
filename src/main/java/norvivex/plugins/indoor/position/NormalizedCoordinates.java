/*
 * An immutable point on a floor plan.
 */
package norvivex.plugins.indoor.position;

/**
 * A point on a floor plan, each axis scaled to 0..1 of the plan's size.
 */
public class NormalizedCoordinates {

    private double x;
    private double y;

    public NormalizedCoordinates(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
