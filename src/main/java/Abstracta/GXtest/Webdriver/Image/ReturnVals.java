package Abstracta.GXtest.Webdriver.Image;

/**
 * The result of an image comparison: the similarity in percent and the path of the image that
 * shows the differences ("" when none was written).
 */
public class ReturnVals {
    public double Similarity;
    public String ImgRoute;

    public ReturnVals(double similarity, String imgRoute) {
        Similarity = similarity;
        ImgRoute = imgRoute;
    }
}
