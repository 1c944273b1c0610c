/*
 * End-to-end tests that load the viewer page from localhost:8080 in headless Chromium and judge it
 * by sampling screenshot pixels and reading the overlay text. One ChromeDriver, created before the
 * class and quit after it, is shared by every test, and each test starts over through open, which
 * resets the viewport to 800 x 600 before loading. Input goes through pointer sequences built by
 * mouse, with click adding a pause, and checks poll through waitFor because the page loads and
 * redraws asynchronously.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.PointerInput.Origin;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Drives the viewer in headless Chromium against the archive stand-in, in an 800 x 600 window at
 * 120 ppi: a 64 x 64 image fills x 100-700 at 9.375 pixels a pixel, and the PIP is the 150-pixel
 * bottom-right square.
 */
public class EPVWebIT
{
	/**
	 * Shared by all tests in the class, so the tests must not run in parallel.
	 */
	static ChromeDriver d;
	/**
	 * Button numbers as the W3C pointer actions number them.
	 */
	static final int LEFT = 0, MIDDLE = 1, RIGHT = 2;

	@BeforeClass
	public static void start()
	{
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions o = new ChromeOptions();
		o.setBinary("/usr/bin/chromium");
		// With the GPU off, the SwiftShader flags give the headless browser software WebGL, which
		// the viewer needs to draw.
		o.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
			"--disable-component-update", "--disable-sync", "--use-angle=swiftshader", "--enable-unsafe-swiftshader");
		// IGNORE leaves an alert open, so that acceptAlert can read its text instead of the driver
		// closing it.
		o.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
		// Turns on the browser log that failuresAlertAndNoStudyStartsQuietly reads.
		o.setCapability("goog:loggingPrefs", Map.of("browser", "ALL"));
		d = new ChromeDriver(o);
	}

	@AfterClass
	public static void stop()
	{
		d.quit();
	}

	static void open(String query)
	{
		viewport(800, 600);
		d.get("http://localhost:8080/EPVWeb.html?" + query);
	}

	static void viewport(int w, int h)
	{
		// A scale factor of 1 keeps screenshot pixels equal to CSS pixels, so the coordinates in
		// the tests are page coordinates.
		d.executeCdpCommand("Emulation.setDeviceMetricsOverride", Map.of("width", w, "height", h, "deviceScaleFactor", 1, "mobile", false));
	}

	static void openImage(String series, int n)
	{
		open("cStudy=1.2.3&cSeries=1.2.3." + series + "&cImageNumber=" + n);
		// A red value above zero at the centre means the image has been drawn over the black
		// background.
		waitFor(() -> pixel(400, 300)[0] > 0);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls faster than the ruler blinks
		new WebDriverWait(d, Duration.ofSeconds(10), Duration.ofMillis(200)).until(x -> condition.getAsBoolean());
	}

	static int[] pixel(int x, int y)
	{
		try
		{
			// A full screenshot per sample is slow, which is why checks poll rather than sample
			// once.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(d.getScreenshotAs(OutputType.BYTES)));
			int c = img.getRGB(x, y);
			// Unpacks the ARGB int into red, green and blue, 0-255 each.
			return new int[] { c >> 16 & 255, c >> 8 & 255, c & 255 };
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void waitGrey(int x, int y, int value)
	{
		// Only the red channel is compared, so this suits grey pixels; a tolerance of 13 either
		// side absorbs filtering and rounding.
		waitFor(() -> Math.abs(pixel(x, y)[0] - value) < 14);
	}

	// The ruler and the PIP line are yellow; the ruler blinks in quick measure mode
	static void waitYellow(int x, int y, boolean bYellow)
	{
		waitFor(() ->
		{
			int[] p = pixel(x, y);
			// Yellow here means strong red and green with little blue.
			return (p[0] > 200 && p[1] > 200 && p[2] < 80) == bYellow;
		});
	}

	static String overlay()
	{
		// One script, as the label is replaced while the view redraws
		return (String)d.executeScript("return [...document.querySelectorAll('.overlay')].map(e => e.textContent.replace(/\\n/g, ' ')).join('|')");
	}

	static String acceptAlert()
	{
		// Waits up to 10 seconds, as the alert follows a failed download or parse.
		Alert alert = new WebDriverWait(d, Duration.ofSeconds(10)).until(ExpectedConditions.alertIsPresent());
		String text = alert.getText();
		alert.accept();
		return text;
	}

	static void waitOverlay(String text)
	{
		waitFor(() -> overlay().contains(text));
	}

	/**
	 * Presses the buttons, moves in steps from the first point to the second, and releases: with
	 * no move, n presses are n clicks.
	 */
	static void mouse(int n, int x0, int y0, int x1, int y1, int... buttons)
	{
		PointerInput m = new PointerInput(PointerInput.Kind.MOUSE, "mouse");
		Sequence s = new Sequence(m, 0);
		// Moves to the start point before any press, so the press lands there.
		s.addAction(m.createPointerMove(Duration.ZERO, Origin.viewport(), x0, y0));
		for (int k = 0; k < n; k++)
		{
			for (int b : buttons)
				s.addAction(m.createPointerDown(b));
			// Five moves of 20 ms each; integer division makes the last one land exactly on the
			// end point.
			for (int i = 1; i <= 5 && (x0 != x1 || y0 != y1); i++)
				s.addAction(m.createPointerMove(Duration.ofMillis(20), Origin.viewport(), x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
			for (int b : buttons)
				s.addAction(m.createPointerUp(b));
		}
		// Everything is sent as one sequence, so several buttons are held together, as in a LEFT,
		// RIGHT chord.
		d.perform(List.of(s));
	}

	// Waits out the double-click time, so that a single click has acted
	static void click(int n, int x, int y, int button)
	{
		mouse(n, x, y, x, y, button);
		try
		{
			// An interrupt just ends the wait early.
			Thread.sleep(600);
		}
		catch (InterruptedException e)
		{
		}
	}

	static void wheel(int x, int y, int dy)
	{
		new org.openqa.selenium.interactions.Actions(d).scrollFromOrigin(org.openqa.selenium.interactions.WheelInput.ScrollOrigin.fromViewport(x, y), 0, dy).perform();
	}

	@Test
	public void studyViewShowsHeaderAndThumbnails()
	{
		open("cStudy=1.2.3");
		// The M16 thumbnail: bright top-left quadrant (3000), the rest 1000 at W 4000 L 2000
		waitGrey(216, 84, 191);
		waitGrey(288, 156, 64);
		int[] header = pixel(700, 15), c24 = pixel(378, 120);
		// The header is drawn bluish and the C24 thumbnail reddish at these points.
		assertTrue(header[2] > 90 && header[0] < 60);
		assertTrue(c24[0] > 180 && c24[2] < 60);
		assertEquals("", overlay());
	}

	@Test
	public void opensSeriesAtImageInEachFormat()
	{
		openImage("2", 2);
		waitOverlay("Axial M16 Image 3/5 W 4000 L 2000");
		// Slice 2 holds 1800 outside the top-left quadrant
		waitGrey(600, 400, 115);
		openImage("1", 0);
		waitOverlay("Localizers Image 1/2");
		waitGrey(130, 300, 219);
		openImage("3", 0);
		waitOverlay("Colour C24");
		// The colour image is red at the left and blue at the right.
		assertTrue(pixel(300, 300)[0] > 180 && pixel(500, 300)[2] > 180);
	}

	@Test
	public void failuresAlertAndNoStudyStartsQuietly()
	{
		open("cStudy=nope");
		assertEquals("Failed to download Study Info", acceptAlert());
		open("cStudy=1.2.9");
		assertEquals("Failed to parse Study Info", acceptAlert());
		open("");
		waitFor(() -> !d.findElements(By.tagName("canvas")).isEmpty());
		assertEquals("", overlay());
		// A browser with a canvas but no WebGL alerts and stops, also on resize, with no script error
		Object script = d.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", "HTMLCanvasElement.prototype.getContext = () => null")).get("identifier");
		// Reading the log empties it, so the later check sees only messages from here on.
		d.manage().logs().get("browser");
		open("cStudy=1.2.3");
		assertEquals("Sorry, Your Browser doesn't support WebGL!", acceptAlert());
		d.executeCdpCommand("Page.removeScriptToEvaluateOnNewDocument", Map.of("identifier", script));
		viewport(600, 500);
		// Gives the resize handler half a second to run before the log is read.
		d.executeAsyncScript("setTimeout(arguments[0], 500)");
		assertTrue(d.manage().logs().get("browser").getAll().stream().noneMatch(e -> e.getMessage().contains("Uncaught")));
	}

	@Test
	public void canvasFollowsWindowSize()
	{
		openImage("2", 0);
		viewport(600, 500);
		// The canvas width attribute must match the new innerWidth, 600.
		waitFor(() -> d.findElement(By.tagName("canvas")).getAttribute("width").equals("" + d.executeScript("return innerWidth")));
		// The image now fills x 50-550 at 7.8 pixels a pixel
		waitGrey(150, 100, 191);
		waitGrey(450, 350, 64);
	}

	@Test
	public void activityPingsKeepAliveOncePerInterval()
	{
		openImage("2", 0);
		for (int i = 0; i < 5; i++)
			mouse(1, 300 + i * 10, 300, 300 + i * 10, 300);
		// Five moves but one keepalive request among the loaded resources.
		waitFor(() -> (Long)d.executeScript("return performance.getEntriesByType('resource').filter(e => e.name.includes('keepalive')).length") == 1);
	}

	@Test
	public void panWindowLevelZoomInvertAndReset()
	{
		openImage("2", 0);
		mouse(1, 400, 300, 450, 300, LEFT);
		// A 50-pixel pan moves the image edge from x 100 to 150, so x 120 shows background.
		waitGrey(120, 100, 0);
		mouse(1, 400, 300, 500, 300, RIGHT);
		// The test expects 100 pixels of right drag to widen W by 1600.
		waitOverlay("W 5600 L 2000");
		// Both buttons dragged upwards.
		mouse(1, 400, 300, 400, 200, LEFT, RIGHT);
		waitGrey(130, 100, 174);
		// A left double-click undoes the pan, window and level changes.
		click(2, 400, 300, LEFT);
		waitOverlay("W 4000 L 2000");
		waitGrey(120, 100, 191);
		waitGrey(90, 100, 0);
		click(2, 400, 300, RIGHT);
		// The right double-click inverts the grey: 255 - 191 = 64.
		waitGrey(200, 100, 64);
	}

	@Test
	public void wheelMiddleDragAndEdgeDragScroll()
	{
		openImage("2", 0);
		wheel(400, 300, 100);
		// One wheel step moves from image 1 to image 2.
		waitOverlay("Image 2/5");
		mouse(1, 400, 300, 400, 330, MIDDLE);
		waitOverlay("Image 5/5");
		// A drag starting at the left edge also scrolls through images.
		mouse(1, 20, 300, 20, 275, LEFT);
		waitOverlay("Image 3/5");
		waitGrey(600, 400, 115);
	}

	@Test
	public void edgesFlipRotateChangeSeriesAndCornersGoBack()
	{
		openImage("2", 0);
		// A click at the right edge goes to the next series, one at the left edge back.
		click(1, 780, 300, LEFT);
		waitOverlay("Colour C24");
		click(1, 20, 300, LEFT);
		waitOverlay("Axial M16");
		// An empty bottom edge takes no click
		click(1, 400, 580, LEFT);
		click(2, 20, 300, LEFT);
		// After a double-click at the left edge the bright quadrant shows at the top right instead
		// of the top left.
		waitGrey(600, 100, 191);
		waitGrey(200, 100, 64);
		click(2, 400, 20, LEFT);
		// After a double-click at the top edge the bright quadrant is at the bottom right; the
		// slice is unchanged.
		waitGrey(600, 500, 191);
		assertTrue(overlay().contains("Axial M16 Image 1/5"));
		mouse(1, 300, 20, 400, 20, LEFT);
		waitGrey(120, 20, 0);
		// A click in the corner leaves the image view, which clears the overlay.
		click(1, 20, 20, LEFT);
		waitFor(() -> overlay().isEmpty());
	}

	@Test
	public void thumbnailOpensSeriesAndBackReturnsToStudyView()
	{
		open("cStudy=1.2.3");
		waitGrey(216, 84, 191);
		// Clicks the C24 thumbnail.
		click(1, 414, 120, LEFT);
		waitOverlay("Colour C24");
		// The series view is a browser history entry, so Back returns to the study view.
		d.navigate().back();
		waitFor(() -> overlay().isEmpty());
		waitGrey(216, 84, 191);
	}

	@Test
	public void studyListScrollsByWheelAndDrag()
	{
		open("cStudy=1.2.3");
		// One column of thumbnails, 184.5 pixels apart, below a 30-pixel header
		viewport(300, 240);
		waitGrey(54, 138, 120);
		wheel(200, 150, 100);
		// The header at the top is no longer blue once the list scrolls.
		waitFor(() -> pixel(280, 15)[2] < 30);
		mouse(1, 200, 150, 200, 50, LEFT);
		waitGrey(54, 138, 191);
	}

	@Test
	public void studyHeaderTogglesReport()
	{
		open("cStudy=1.2.3");
		waitGrey(216, 84, 191);
		click(1, 400, 15, LEFT);
		// The report frame slides in from the right edge.
		waitFor(() -> d.findElement(By.cssSelector("iframe[src*=reportview]")).getRect().getX() < 600);
		d.switchTo().frame(d.findElement(By.cssSelector("iframe[src*=reportview]")));
		assertTrue(d.findElement(By.tagName("body")).getText().contains("Report for DOE^JANE"));
		d.switchTo().defaultContent();
		click(1, 200, 15, LEFT);
		// At x 800 or beyond, the frame is off the 800-pixel window.
		waitFor(() -> d.findElement(By.cssSelector("iframe[src*=reportview]")).getRect().getX() >= 800);
	}

	@Test
	public void helpIconDimsViewAndClickCloses()
	{
		openImage("2", 0);
		waitGrey(200, 100, 191);
		click(1, 40, 560, LEFT);
		// The help view dims the image to about a fifth: 191 becomes 38.
		waitGrey(200, 100, 38);
		click(1, 400, 300, LEFT);
		waitGrey(200, 100, 191);
	}

	@Test
	public void rulerMovesAndShowsHelp()
	{
		openImage("2", 0);
		// Default ruler: image pixels 16-48 on row 48, 64 mm at 2 mm a pixel
		waitYellow(400, 450, true);
		// Drags the right end from (550, 450) to (400, 350), so the ruler's middle moves to (325,
		// 400).
		mouse(1, 550, 450, 400, 350, LEFT);
		waitYellow(400, 450, false);
		waitYellow(325, 400, true);
		// A move with no buttons, which hovers over the ruler.
		mouse(1, 325, 400, 325, 400);
		waitFor(() -> d.findElement(By.className("dynamicHelpOverlay")).getText().contains("Double-Click to reset"));
		click(2, 325, 400, LEFT);
		waitYellow(400, 450, true);
	}

	@Test
	public void quickMeasureMeasuresFromPress()
	{
		openImage("2", 0);
		waitYellow(400, 450, true);
		// A click on the ruler turns quick measure on.
		click(1, 400, 450, LEFT);
		// A left drag now measures instead of panning
		mouse(1, 300, 200, 500, 200, LEFT);
		waitYellow(400, 200, true);
		// The image has not panned.
		waitGrey(120, 100, 191);
		// A second click turns quick measure off, so the next drag pans.
		click(1, 400, 200, LEFT);
		mouse(1, 300, 300, 350, 300, LEFT);
		waitGrey(120, 100, 0);
	}

	@Test
	public void localizerLineFollowsSlices()
	{
		openImage("2", 0);
		// Slice z -20 cuts the coronal localizer on row 42, z 20 on row 22
		waitYellow(725, 548, true);
		mouse(1, 400, 300, 400, 345, MIDDLE);
		waitOverlay("Image 5/5");
		waitYellow(725, 501, true);
		waitYellow(725, 548, false);
	}

	@Test
	public void localizerHidesShowsAndMoves()
	{
		openImage("2", 0);
		waitGrey(760, 480, 65);
		// A click on the PIP makes it brighter, a double-click hides it.
		click(1, 760, 480, LEFT);
		waitGrey(760, 480, 95);
		click(2, 760, 480, LEFT);
		waitGrey(760, 480, 0);
		// A double-click at the bottom left shows the PIP at the left, and the help icon moves to
		// the right side.
		click(2, 120, 470, LEFT);
		waitGrey(30, 480, 95);
		waitFor(() -> d.findElement(By.className("helpIconOverlay")).getRect().getX() > 600);
		openImage("1", 0);
		// The localizer series itself shows no PIP.
		waitGrey(760, 480, 0);
	}
}
