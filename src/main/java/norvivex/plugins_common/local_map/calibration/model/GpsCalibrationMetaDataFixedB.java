/*
 * A serializable bean that pairs an image's width and height with the points tying it to GPS
 * positions.
 */
package norvivex.plugins_common.local_map.calibration.model;

import java.io.Serializable;

/**
 * The calibration of an image: its pixel size and the points tying it to GPS positions.
 */
public class GpsCalibrationMetaDataFixedB implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The array is stored and returned as given, without a copy, so changes made through either
     * reference are shared. It starts as null.
     */
    private CalibrationPoint[] calibrationPoints;
    private double width;
    private double height;

    public CalibrationPoint[] getCalibrationPoints() {
        return calibrationPoints;
    }

    public void setCalibrationPoints(CalibrationPoint[] calibrationPoints) {
        this.calibrationPoints = calibrationPoints;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
