/*
 * Turns automatic screenshots and HTML capture off once for the class, then exercises the evidence
 * commands: viewport, full-page and element screenshots, compareImage on PNGs drawn here, and
 * getTextFromPDF on a PDF built with PDFBox. Input and output files live in the base class's
 * folder. compareImage writes its diff images under GXtestFiles in the working directory, and the
 * test deletes them after each comparison that differs.
 */
package Abstracta.GXtest.Webdriver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Screenshots, image comparison and PDF text.
 */
class EvidenceTest extends TestBrowser {
    @BeforeAll
    void setModes() {
        // @BeforeAll on a non-static method is only allowed when JUnit runs the class with one
        // instance per class.
        webdriver.setScreenshotMode("Never");
        webdriver.setHtmlMode("Never");
    }

    private static BufferedImage read(Path image) throws Exception {
        return ImageIO.read(image.toFile());
    }

    /**
     * A white image with a gray square, and a second square of the given colour where asked.
     */
    private static String image(String name, int width, int height, Color patch) throws Exception {
        // For 400 by 200 the gray square sits at (50,25) with size 100 by 50, and the patch at
        // (200,100) with size 133 by 66.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.GRAY);
        graphics.fillRect(width / 8, height / 8, width / 4, height / 4);
        if (patch != null) {
            graphics.setColor(patch);
            graphics.fillRect(width / 2, height / 2, width / 3, height / 3);
        }
        graphics.dispose();
        File file = folder.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void takesScreenshotsOfThePageAndOfElements() throws Exception {
        webdriver.setWindowSize(800, 600);
        webdriver.go(page("long.html"));
        Path viewport = folder.resolve("viewport.png");
        webdriver.takeScreenshot(viewport.toString(), 1);
        int viewportHeight = read(viewport).getHeight();
        // Without full-page mode only the 600-high window is captured, which stays well below the
        // height of long.html.
        assertTrue(viewportHeight < 3000);

        webdriver.setFullPageScreenshot(true);
        Path full = folder.resolve("full.png");
        webdriver.takeScreenshot(full.toString(), 1);
        webdriver.setFullPageScreenshot(false);
        // At device scale 1 the full-page image is exactly as high as the document's scrollHeight.
        long pageHeight = Long.parseLong(webdriver.scriptEval("return document.documentElement.scrollHeight"));
        assertEquals(pageHeight, read(full).getHeight());
        // A second browser at scale factor 2 must give an image twice the CSS height; end runs in
        // finally so the extra browser closes even if capture fails.
        Webdriver doubled = start(folder.resolve("doubled.xml"), ARGUMENTS + " --force-device-scale-factor=2");
        try {
            doubled.go(page("long.html"));
            doubled.setFullPageScreenshot(true);
            doubled.takeScreenshot(full.toString(), 1);
        } finally {
            doubled.end();
        }
        assertEquals(2 * pageHeight, read(full).getHeight());

        Path badge = folder.resolve("badge.png");
        webdriver.takeScreenshotById("badge", badge.toString());
        // 120 and 40 are sizes of the elements in long.html, equal in pixels at scale 1.
        assertEquals(120, read(badge).getWidth());
        Path control = folder.resolve("control.png");
        webdriver.takeScreenshotByControlName("Badge", control.toString());
        assertEquals(40, read(control).getHeight());
        // The report must hold the screenshot path in its resolved absolute form, as toRealPath
        // gives it.
        assertTrue(Files.readString(folder.resolve("report.xml")).contains("Screenshot=\"" + control.toRealPath() + "\""));
    }

    @Test
    void comparesImages() throws Exception {
        String base = image("base.png", 400, 200, null);
        assertEquals(100, webdriver.compareImage(base, image("same.png", 400, 200, null)));

        // The red patch covers 133 by 66 of 400 by 200 pixels, about 11 percent, so the similarity
        // must fall between 80 and 100; a diff image named after the first image is written.
        double changed = webdriver.compareImage(base, image("changed.png", 400, 200, Color.RED));
        assertTrue(changed < 100 && changed > 80, String.valueOf(changed));
        assertTrue(Files.exists(Paths.get("GXtestFiles", "base_diff.png")));
        Files.delete(Paths.get("GXtestFiles", "base_diff.png"));

        BufferedImage dot = read(Paths.get(base));
        dot.setRGB(2, 2, Color.RED.getRGB());
        ImageIO.write(dot, "png", folder.resolve("dot.png").toFile());
        // Even one changed pixel brings the result below 100.
        assertTrue(webdriver.compareImage(base, folder.resolve("dot.png").toString()) < 100);
        Files.delete(Paths.get("GXtestFiles", "base_diff.png"));

        // The same drawing at double size still scores above 95, while a different aspect ratio
        // (400 by 200 against 400 by 400) scores 0.
        assertTrue(webdriver.compareImage(base, image("larger.png", 800, 400, null)) > 95);
        assertEquals(0, webdriver.compareImage(base, image("square.png", 400, 400, null)));
        // The first image may also be given as a file: URL.
        assertEquals(100, webdriver.compareImage(new File(base).toURI().toString(), image("url.png", 400, 200, null)));

        // (255,250,250) is barely off white; the third argument decides whether that counts, 5
        // giving 100 and 0.5 less.
        String slight = image("slight.png", 400, 200, new Color(255, 250, 250));
        assertEquals(100, webdriver.compareImage(base, slight, 5));
        assertTrue(webdriver.compareImage(base, slight, 0.5) < 100);
        Files.deleteIfExists(Paths.get("GXtestFiles", "base_diff.png"));
        Files.deleteIfExists(Paths.get("GXtestFiles", "base_diff_1.png"));
    }

    @Test
    void readsTheTextOfAPdf() throws Exception {
        Path pdf = folder.resolve("invoice.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                // Type 1 Helvetica at 12 points, placed 50 and 700 points from the page's lower
                // left corner.
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText("Invoice total 42");
                content.endText();
            }
            document.save(pdf.toFile());
        }
        assertTrue(webdriver.getTextFromPDF(pdf.toString()).contains("Invoice total 42"));
        // A PDF that does not exist raises an error instead of returning empty text.
        assertThrows(RuntimeException.class, () -> webdriver.getTextFromPDF(folder.resolve("none.pdf").toString()));
    }
}
