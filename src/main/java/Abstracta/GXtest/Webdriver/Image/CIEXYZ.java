package Abstracta.GXtest.Webdriver.Image;

/**
 * A colour in the CIE XYZ space, on the scale where white has Y = 1.0.
 */
public class CIEXYZ {
    /**
     * The D65 reference white.
     */
    public static final CIEXYZ D65 = new CIEXYZ(0.95047, 1.0, 1.08883);

    private final double x;
    private final double y;
    private final double z;

    public CIEXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
