/*
 * Scores how alike two images are as a percentage and can write a copy of the first image with its
 * differing pixels painted pink. compareImages turns URL arguments into temporary downloads,
 * decodes both files, then picks a route. Same-size images go through an exact pixel check and a
 * grayscale hash, then a per-pixel CIELab comparison with a tolerance. Images of different sizes
 * are shrunk by repeated halving to a small grid, scored 0 if their width-to-height ratios differ
 * by 0.1 or more, and otherwise scored by counting unequal grey cells. The colour conversion
 * helpers are public and can be used on their own.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Image.CIELab;
import Abstracta.GXtest.Webdriver.Image.CIEXYZ;
import Abstracta.GXtest.Webdriver.Image.ReturnVals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageUtils {

    /**
     * Returns the similarity and a diff image path. The path is empty unless both images have the
     * same size and different pixels. Paths that parse as URLs are downloaded to temporary files
     * first.
     */
    public static ReturnVals compareImages(String image1Path, String image2Path, double tolerance) {
        // These flags record which arguments were downloaded, so only those temporary copies are
        // deleted; a path that comes back unchanged is a local file and is left alone.
        boolean firstImgRemote = false;
        boolean secondImgRemote = false;

        String downloadedPath1 = downloadIfUriAndReturnPath(image1Path, 1);
        String downloadedPath2 = downloadIfUriAndReturnPath(image2Path, 2);

        if(!image1Path.equals(downloadedPath1)) {
            firstImgRemote = true;
            image1Path     = downloadedPath1;
        }

        if(!image2Path.equals(downloadedPath2)) {
            secondImgRemote = true;
            image2Path      = downloadedPath2;
        }

        Utils.checkFileExists(image1Path);
        Utils.checkFileExists(image2Path);

        BufferedImage img1;
        BufferedImage img2;

        try {
            img1 = ImageIO.read(new File(image1Path));
            img2 = ImageIO.read(new File(image2Path));
        } catch(IOException e) {
            throw new RuntimeException(e.getMessage());
        }

        // The downloads can be removed once both images are decoded, because later steps only use
        // the in-memory images.
        if(firstImgRemote) deleteFile(image1Path);
        if(secondImgRemote) deleteFile(image2Path);

        if (img1.getWidth() == img2.getWidth() && img1.getHeight() == img2.getHeight()) {
            // The hash comes from a downscaled grayscale copy, which misses differences in colour
            // or in detail lost by the scaling, so 100 also needs equal pixels. Those are compared
            // first, so images that differ are not downscaled twice for their hashes.
            int width = img1.getWidth(), height = img1.getHeight();
            if(Arrays.equals(img1.getRGB(0, 0, width, height, null, 0, width), img2.getRGB(0, 0, width, height, null, 0, width)) && getHash(img1) == getHash(img2)) {
                Logger.getLogger().logDebug("Images' hashes are equal => 100% match");
                return new ReturnVals(100, "");
            } else {
                // The diff name comes from image1Path, which for a downloaded image is the
                // temporary name, so GXtest_temp_1.png gives GXtest_temp_1_diff.png.
                String diffPath = getValidDiffPath(image1Path);
                return new ReturnVals(compareImagesByPx(img1, img2, tolerance, diffPath), diffPath);
            }
        } else {
            Logger.getLogger().logDebug(String.format("Images' sizes are not equal => %dx%d and %dx%d", img1.getWidth(), img1.getHeight(), img2.getWidth(), img2.getHeight()));

            //similarity in percent: 0 means no match, 100 means total match
            return new ReturnVals(compareImagesOfDifferentSizes(img1, img2), "");
        }
    }

    /**
     * Builds a path that does not clash, in a GXtestFiles folder under the working directory. The
     * base name is the text before the first dot, cut after its last / or, if there is no /, after
     * its last backslash; then _diff and the text after the last dot are added. For
     * C:\imgs\shot.png this gives GXtestFiles/shot_diff.png, then shot_diff_1.png, shot_diff_2.png
     * and so on while the earlier names exist.
     */
    private static String getValidDiffPath(String imgPath) {
        String[] splitPath = imgPath.split("[.]");
        String extension = splitPath[splitPath.length-1], filePath = splitPath[0];

        if(filePath.contains("/")) {
            String[] path = filePath.split("[/]");
            filePath = path[path.length-1];
        } else {
            String[] path = filePath.split("[\\\\]");
            filePath = path[path.length-1];
        }

        Path gxtestFilesPath = Paths.get(Paths.get("").toAbsolutePath().toString(), "GXtestFiles");

        // A failure to create the folder is only logged; the method still returns a path inside
        // it.
        if(!Files.isDirectory(gxtestFilesPath)) {
            try {
                Files.createDirectory(gxtestFilesPath);
            } catch (IOException e) {
                Logger.getLogger().logError("Error creating GXtestFiles folder: " + e.getMessage());
            }
        }

        Path basePath = Paths.get(gxtestFilesPath.toString(), filePath + "_diff." + extension);

        if(!Files.exists(basePath))
            return basePath.toString();

        int i = 1;
        while(Files.exists(basePath)) {
            basePath = Paths.get(gxtestFilesPath.toString(), filePath + "_diff_" + i + "." + extension);
            i++;
        }

        return basePath.toString();
    }

    /**
     * A URL argument is downloaded to GXtest_temp_<imgNum>.<extension> in the working directory,
     * overwriting any earlier copy; imgNum keeps the two images of one comparison apart. Anything
     * that does not parse as a URL is returned unchanged, which is how compareImages tells local
     * files from remote ones.
     */
    private static String downloadIfUriAndReturnPath(String imgPath, int imgNum) {
        if(isValidUri(imgPath)) {
            String tempFilePath = "GXtest_temp_" + imgNum + "." + Utils.getPathExtension(imgPath);

            try (InputStream in = new URL(imgPath).openStream()) {
                Files.copy(in, Paths.get(tempFilePath), StandardCopyOption.REPLACE_EXISTING);
                imgPath = tempFilePath;
            } catch (IOException e) {
                throw new RuntimeException(String.format("Error downloading file '%s', please check the URI and connectivity", imgPath), e);
            }
        }

        return imgPath;
    }

    /**
     * A string counts as a URL only if java.net.URL parses it, which needs a known protocol such
     * as http or file, and it also converts to a URI; any exception gives false.
     */
    private static boolean isValidUri(String uri) {
        try {
            URL url = new URL(uri);
            url.toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void deleteFile(String imgPath) {
        try {
            // File.delete reports failure by returning false rather than by throwing, so the catch
            // only handles exceptions such as a SecurityException.
            new File(imgPath).delete();
        } catch (Exception e) {
            Logger.getLogger().logError(String.format("Error deleting '%s' file: %s", imgPath, e.getMessage()));
        }
    }

    /**
     * Both images are reduced to img1's halved grid so that cells line up. For example, 1920x1080
     * halves to 120x67 and 1280x720 halves to 160x90; the ratios 1.79 and 1.78 are close enough,
     * so both images become 120x67 grids. Every unequal cell counts as a difference, with no
     * tolerance, and the score is 100 minus the percentage of such cells.
     */
    private static double compareImagesOfDifferentSizes(BufferedImage img1, BufferedImage img2) {
        int[] img1Ratio = getAspectRatio(img1.getWidth(), img1.getHeight()),
              img2Ratio = getAspectRatio(img2.getWidth(), img2.getHeight());

        if(!shapesAreSimilar(img1Ratio, img2Ratio)) {
            //return 0% match for dissimilar shapes
            Logger.getLogger().logInfo(String.format("Images' shapes are not similar (%dx%d and %dx%d) => 0%% match", img1.getWidth(), img1.getHeight(), img2.getWidth(), img2.getHeight()));
            return 0;
        }

        byte[][] img1Grayscale = getGrayScaleValues(img1, img1Ratio[0], img1Ratio[1]);
        byte[][] img2Grayscale = getGrayScaleValues(img2, img1Ratio[0], img1Ratio[1]);

        byte[][] differences = getDifferences(img1Grayscale, img2Grayscale, img1Ratio);
        int differencesCount = getDifferenceCount(differences, img1Ratio);

        double percentage = (100.0 * differencesCount) / (img1Ratio[1] * img1Ratio[0]);
        logDifferencesCount(differencesCount, img1Ratio[1] * img1Ratio[0], percentage);

        return 100 - percentage;
    }

    /**
     * Each pixel first gets a cheap exact comparison of its packed ARGB value, and only pixels
     * that differ are converted to CIELab and judged against the tolerance. sRGBtoColor drops
     * alpha, so pixels that differ only in transparency never count. With 10000 pixels and 250
     * beyond tolerance, the result is 100 - 2.5 = 97.5.
     */
    private static double compareImagesByPx(BufferedImage img1, BufferedImage img2, double tolerance, String diffImagePath) {
        // Differing pixels are painted pink on img1 itself. Each pixel is read before it is
        // painted, so the count is unaffected.
        int differencesCount = 0;
        Color pink = new Color(251, 72, 196);

        for(int x = 0; x < img1.getWidth(); x++) {
            for(int y = 0; y < img1.getHeight(); y++) {
                if(img1.getRGB(x,y) != img2.getRGB(x,y) && !areSimilarCIELAB(sRGBtoColor(img1.getRGB(x,y)), sRGBtoColor(img2.getRGB(x,y)), tolerance)) {
                    differencesCount++;
                    img1.setRGB(x,y,pink.getRGB());
                }
            }
        }

        double percentage = (100.0 * differencesCount) / (img1.getWidth() * img1.getHeight());
        logDifferencesCount(differencesCount, img1.getWidth() * img1.getHeight(), percentage);

        // The diff image is saved in the format named by the path's extension; a write failure is
        // logged and the score is still returned.
        if(!Utils.isNullOrEmpty(diffImagePath)) {
            try {
                ImageIO.write(img1, Utils.getPathExtension(diffImagePath), new File(diffImagePath));
                Logger.getLogger().logInfo("Image highlighting differences saved: " + diffImagePath);
            } catch (IOException e) {
                Logger.getLogger().logError("Error saving differences image: " + e.getMessage());
            }
        }

        return 100 - percentage;
    }

    /**
     * Unpacks the red, green and blue bytes of a packed ARGB int and drops the alpha byte.
     */
    private static Color sRGBtoColor(int sRGB) {
        int r = (sRGB >> 16) & 0xFF;
        int g = (sRGB >> 8)  & 0xFF;
        int b =  sRGB        & 0xFF;

        return new Color(r,g,b);
    }

    /**
     * The tolerance is a distance in Lab units and the check is inclusive, so a tolerance of 0
     * accepts only colours that convert to the same Lab point.
     */
    public static boolean areSimilarCIELAB(Color colorA, Color colorB, double tolerance) {
        CIELab colorAcie, colorBcie;

        colorAcie = XYZtoLab(RGBtoXYZ(colorA));
        colorBcie = XYZtoLab(RGBtoXYZ(colorB));

        //euclidean distance in the Lab color space
        double distance = Math.sqrt(Math.pow(colorAcie.L - colorBcie.L, 2) + Math.pow(colorAcie.A - colorBcie.A, 2) + Math.pow(colorAcie.B - colorBcie.B, 2));

        return distance <= tolerance;
    }

    /**
     * Follows the sRGB standard. Each channel is scaled to 0..1 and its gamma curve is undone,
     * with a linear segment up to 0.04045 and a 2.4 power above it. The linear values then go
     * through the sRGB-to-XYZ matrix, so white (255,255,255) gives X 0.9505, Y 1.0 and Z 1.089.
     */
    public static CIEXYZ RGBtoXYZ(Color color) {
        double r, g, b, X, Y, Z;
        double rLinear = (double)color.getRed() / 255;
        double gLinear = (double)color.getGreen() / 255;
        double bLinear = (double)color.getBlue() / 255;

        r = rLinear > 0.04045 ? Math.pow((rLinear + 0.055) / 1.055, 2.4) : rLinear / 12.92;
        g = gLinear > 0.04045 ? Math.pow((gLinear + 0.055) / 1.055, 2.4) : gLinear / 12.92;
        b = bLinear > 0.04045 ? Math.pow((bLinear + 0.055) / 1.055, 2.4) : bLinear / 12.92;

        X = r * 0.4124 + g * 0.3576 + b * 0.1805;
        Y = r * 0.2126 + g * 0.7152 + b * 0.0722;
        Z = r * 0.0193 + g * 0.1192 + b * 0.9505;

        return new CIEXYZ(X, Y, Z);
    }

    /**
     * The CIE Lab helper function: a cube root above the 0.008856 threshold and a linear segment
     * below it.
     */
    private static double fxyz(double t) {
        return t > 0.008856 ? Math.pow(t, 1.0 / 3.0) : 7.787 * t + 4.0 / 29.0;
    }

    /**
     * Each coordinate is first divided by the matching component of the CIEXYZ.D65 reference
     * white. L depends on Y alone, A compares X with Y, and B compares Y with Z.
     */
    public static CIELab XYZtoLab(CIEXYZ ciexyz) {
        CIELab lab = new CIELab();
        lab.L = 116 * fxyz(ciexyz.getY() / CIEXYZ.D65.getY()) - 16;
        lab.A = 500 * (fxyz(ciexyz.getX() / CIEXYZ.D65.getX()) - fxyz(ciexyz.getY() / CIEXYZ.D65.getY()));
        lab.B = 200 * (fxyz(ciexyz.getY() / CIEXYZ.D65.getY()) - fxyz(ciexyz.getZ() / CIEXYZ.D65.getZ()));
        return lab;
    }

    /**
     * Only zero against nonzero matters, so a difference of a single grey level counts as one
     * differing cell.
     */
    private static int getDifferenceCount(byte[][] differences, int[] ratio) {
        int differentPixelsCount = 0;

        for(int x = 0; x < ratio[0]; x++)
            for(int y = 0; y < ratio[1]; y++)
                if(differences[x][y] != 0) differentPixelsCount++;

        return differentPixelsCount;
    }

    /**
     * The grey values are signed bytes, so levels above 127 are stored as negatives. The absolute
     * difference of two such bytes still lies in 0..255 and casts to a zero byte only when both
     * bytes are equal, so the count stays exact.
     */
    private static byte[][] getDifferences(byte[][] firstGray, byte[][] secondGray, int[] ratio) {
        byte[][] differences = new byte[ratio[0]][ratio[1]];

        for(int x = 0; x < ratio[0]; x++)
            for(int y = 0; y < ratio[1]; y++)
                differences[x][y] = (byte)Math.abs(firstGray[x][y] - secondGray[x][y]);

        return differences;
    }

    /**
     * Arrays are indexed [column][row]. The grey level is read from the red channel, which equals
     * green and blue after getGrayScaleVersion, and stored as a byte, so 200 becomes -56.
     */
    private static byte[][] getGrayScaleValues(BufferedImage image, int arrayColumns, int arrayRows) {
        byte[][] grayscale = new byte[arrayColumns][arrayRows];

        // Only the resized copy is turned grey, so the caller's image is not modified here.
        BufferedImage grayImage = ImageUtils.getGrayScaleVersion(getResizedVersion(image, arrayColumns, arrayRows));

        for(int x = 0; x < arrayColumns; x++)
            for(int y = 0; y < arrayRows; y++) {
                Color c = new Color(grayImage.getRGB(x,y));
                grayscale[x][y] = (byte)Math.abs(c.getRed());
            }

        return grayscale;
    }

    private static BufferedImage getResizedVersion(BufferedImage original, int newWidth, int newHeight)
    {
        // The target image is opaque RGB and starts black, so transparent areas of the original
        // end up blended over black.
        BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = resizedImage.createGraphics();
        graphics2D.drawImage(original, 0, 0, newWidth, newHeight, null);
        graphics2D.dispose();

        return resizedImage;
    }

    /**
     * Converts the image in place and returns the same object. Each channel is linearised with a
     * 2.2 power and weighted by the luminance coefficients 0.2126, 0.7152 and 0.0722; the result
     * is re-encoded with a 1/2.2 power. A pixel that is already grey keeps roughly its level,
     * apart from truncation.
     */
    public static BufferedImage getGrayScaleVersion(BufferedImage original)
    {
        for(int x=0; x < original.getWidth(); ++x)
            for(int y = 0; y < original.getHeight(); ++y)
            {
                int rgb = original.getRGB(x, y);
                int r   = (rgb >> 16) & 0xFF;
                int g   = (rgb >> 8)  & 0xFF;
                int b   =  rgb        & 0xFF;

                //Gamma error adjusted
                double rr  = Math.pow((double)r / 255, 2.2);
                double gg  = Math.pow((double)g / 255, 2.2);
                double bb  = Math.pow((double)b / 255, 2.2);
                double lum = 0.2126  * rr + 0.7152  * gg + 0.0722  * bb;

                int grayLevel = (int) (255 * Math.pow(lum, 1 /  2.2));
                int gray = (grayLevel << 16) + (grayLevel << 8) + grayLevel; //combines three 8 bit numbers into one 24 bit number

                original.setRGB(x, y, gray);
            }

        return original;
    }

    /**
     * Compares width-to-height ratios. 120x67 and 160x90 differ by about 0.013 and pass, while
     * 100x100 against 160x90 (1.0 against 1.78) fails.
     */
    public static boolean shapesAreSimilar(int[] ratio1, int[] ratio2)
    {
        return Math.abs(((double) ratio1[0] / ratio1[1]) - ((double) ratio2[0] / ratio2[1])) < 0.1;
    }

    /**
     * Halves both sides with integer division until both are within 50..200 or either one falls
     * below 50. 1920x1080 goes through 960x540, 480x270 and 240x135 and stops at 120x67. 1000x60
     * stops after one halving at 500x30, because 30 is below 50 even though 500 is above 200.
     */
    public static int[] getAspectRatio(int width, int height)
    {
        int[] dimensions = new int[2];

        if(isInRange(width, height) || isBelowRange(width, height))
        {
            dimensions[0] = width;
            dimensions[1] = height;
        }
        else
            return getAspectRatio(width / 2, height / 2);

        return dimensions;
    }

    private static boolean isInRange(int width, int height)
    {
        return 50  <= width && width <= 200 && 50  <= height && height <= 200;
    }

    private static boolean isBelowRange(int width, int height)
    {
        return 50  > width || 50  > height;
    }

    /**
     * A polynomial hash of the reduced grey grid, seeded with the column count and folded column
     * by column with the multiplier 1891; int overflow simply wraps. The hash depends only on the
     * grid size and the grey levels, so images that differ only in colour, or in detail lost by
     * the scaling, get the same hash.
     */
    public static int getHash(BufferedImage image)
    {
        int[] ratio = getAspectRatio(image.getWidth(), image.getHeight());

        byte[][] values = getGrayScaleValues(image, ratio[0], ratio[1]);
        int hashCode = values.length;
        for (byte[] value : values)
            for (byte aByte : value)
                hashCode = hashCode * 1891 + aByte;

        return hashCode;
    }

    private static void logDifferencesCount(int differencesCount, int total, double percentage) {
        Logger.getLogger().logDebug(String.format("Found %d differences out of %d possible => %f%%", differencesCount, total, percentage));
    }
}
