/*
 * A serializable holder for one calibration point. lat and lon are boxed and start as null, while
 * x and y start at 0.
 */
package norvivex.plugins_common.local_map.calibration.model;

import java.io.Serializable;

/**
 * A point of an image (pixel x, y) with its GPS position.
 */
public class CalibrationPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * num is stored as given. Nothing here checks that it is unique among the points.
     */
    private int num;
    private Double lat;
    private Double lon;
    private double x;
    private double y;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
