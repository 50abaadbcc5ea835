package Abstracta.GXtest.Webdriver.Image;

/**
 * A colour in the CIE L*a*b* space.
 */
public class CIELab {
    public double L;
    public double A;
    public double B;
}
