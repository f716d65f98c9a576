/*
 * Tests the JMTextMsg applet by hosting it in a Frame without showing a window. The inner Host
 * answers the applet's parameter, document-base and image calls from the shared params map and
 * temp directory, and records showDocument and showStatus calls in the opened and status lists.
 * setUp fills params before each test, and a test may change them, because init and initthis read
 * them only when called. Tests then check the painted image, the applet's pixel arrays and fields,
 * or the recorded host calls. tearDown stops the applet and disposes the frame.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the applet in a Frame, with this test playing the host's AppletStub and AppletContext. */
public class JMTextMsgTest {
    /**
     * W and H match the applet's bounds. TXT and BG are the txtcr and bgcr parameters with alpha
     * 0xFF, so they compare directly with the applet's ARGB pixel ints.
     */
    static final int W = 200, H = 40, TXT = 0xFF404040, BG = 0xFF102030;

    /**
     * Read by Host.getParameter, so an absent key gives null, just as an unset applet parameter
     * would.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Each showDocument call is logged as its URL text, with " in <target>" appended when a target
     * is passed. Each showStatus call logs its text.
     */
    final List<String> opened = new ArrayList<>(), status = new ArrayList<>();
    /**
     * This is a fresh temp directory per test, serving as both document base and code base, so a
     * relative bgimg name finds files written here.
     */
    File docBase;
    Frame frame;
    JMTextMsg applet;

    class Host implements AppletStub, AppletContext {
        public boolean isActive() { return true; }
        /**
         * The interface method cannot throw the checked URL exception, so it is rethrown
         * unchecked.
         */
        public URL getDocumentBase() { try { return docBase.toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); } }
        public URL getCodeBase() { return getDocumentBase(); }
        public String getParameter(String name) { return params.get(name); }
        public AppletContext getAppletContext() { return this; }
        public void appletResize(int w, int h) { }
        public AudioClip getAudioClip(URL url) { return null; }
        public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
        public Applet getApplet(String name) { return null; }
        public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
        public void showDocument(URL url) { opened.add(url.toString()); }
        public void showDocument(URL url, String target) { opened.add(url + " in " + target); }
        public void showStatus(String s) { status.add(s); }
        public void setStream(String key, InputStream s) { }
        public InputStream getStream(String key) { return null; }
        public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
    }

    @Before
    public void setUp() throws Exception {
        docBase = Files.createTempDirectory("jmtextmsg").toFile();
        params.put("bgcr", "102030");
        params.put("txtcr", "404040");
        params.put("lightcr", "303030");
        params.put("sleep", "5");
        params.put("showtime", "0");
        params.put("fnt", "SansSerif");
        params.put("fntsz", "20");
        params.put("fntsty", "BOLD");
        params.put("lightszx", "4");
        params.put("lightszy", "4");
        params.put("moves", "4");
        // Message 1 has info, url and target, and message 2 has only a url. txt0 is set, but the
        // applet is expected to ignore it for message 0.
        params.put("txt0", "first");
        params.put("txt1", "HELLO");
        params.put("info1", "about hello");
        params.put("url1", "http://localhost/one");
        params.put("target1", "_blank");
        params.put("txt2", "WORLD");
        params.put("url2", "http://localhost/two");
        applet = new JMTextMsg();
        applet.setStub(new Host());
        frame = new Frame();
        // A null layout leaves setBounds in control of the applet's size. addNotify makes the
        // frame and applet displayable without opening a window.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, W, H);
        frame.addNotify();
    }

    @After
    public void tearDown() {
        // Stops any animation thread a test started, so it cannot outlive the test or leak into
        // later ones.
        applet.stop();
        frame.dispose();
    }

    /** What the host would see: the off-screen image as paint draws it. */
    BufferedImage painted() {
        // TYPE_INT_RGB stores no alpha, which is why shows sets the alpha byte before comparing.
        BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        applet.paint(out.getGraphics());
        return out;
    }

    static boolean shows(BufferedImage img, int rgb) {
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                if ((img.getRGB(x, y) | 0xFF000000) == rgb) return true;
        return false;
    }

    /**
     * A thread counts as animating if JMTextMsg.run is anywhere on its stack, so a thread sleeping
     * inside a call made from run still counts. The result is a snapshot at the moment of the
     * call.
     */
    static boolean animating() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement f : stack)
                if (f.getClassName().equals("JMTextMsg") && f.getMethodName().equals("run")) return true;
        return false;
    }

    @Test
    public void animationDrawsMessagesUntilStopped() throws Exception {
        applet.init();
        applet.start();
        // The thread draws asynchronously, so this polls every 20 ms for up to 10 seconds until
        // the text colour appears.
        long end = System.currentTimeMillis() + 10000;
        boolean drawn = false;
        while (!(drawn = shows(painted(), TXT)) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue("text colour drawn", drawn);
        assertTrue(animating());
        applet.stop();
        end = System.currentTimeMillis() + 5000;
        while (animating() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse("thread ended", animating());
    }

    @Test
    public void animationMovesOnWithoutSleepOrMoves() throws Exception {
        // With no sleep or moves parameter the applet must run on its own defaults. The test only
        // requires message 0 to finish and currentmessage to reach exactly 1 within 20 seconds.
        params.remove("sleep");
        params.remove("moves");
        applet.init();
        applet.start();
        long end = System.currentTimeMillis() + 20000;
        while (applet.currentmessage < 1 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("message 0 wiped in, held and out", 1, applet.currentmessage);
    }

    boolean mask(int x, int y) {
        // The mask is message 1's pre-rendered image, stored row by row (index x + y*W). Any
        // non-black RGB counts as text, and alpha is ignored.
        return (applet.messagepixels[1][x + y * W] & 0xFFFFFF) > 0;
    }

    /** Checks the frame away from the bump: text on one side of the edge, background on the other. */
    void checkFrame(int edge, boolean textLeft) {
        boolean text = false;
        for (int x = 0; x < W; x++) {
            // Columns within 2 of the edge hold the lit bump, so they are skipped here and checked
            // separately below.
            if (Math.abs(x - edge) <= 2) continue;
            for (int y = 0; y < H; y++) {
                // With edge 100 and textLeft true, a masked pixel at x=97 must be TXT. With
                // textLeft false it must be BG, and the text shows only right of the edge.
                int want = (x < edge) == textLeft && mask(x, y) ? TXT : BG;
                assertEquals("pixel " + x + "," + y, want, applet.pixels[x + y * W]);
                text |= want == TXT;
            }
        }
        // This ensures the text side was not empty, so the frame cannot pass by showing background
        // alone.
        assertTrue(text);
        // On the edge column every text pixel, except those in the two border rows, must be
        // brighter than the text colour 0x404040 in all three channels.
        for (int y = 2; y < H - 2; y++)
            if (mask(edge, y)) {
                Color c = new Color(applet.pixels[edge + y * W]);
                assertTrue("lit at " + y, c.getRed() > 0x40 && c.getGreen() > 0x40 && c.getBlue() > 0x40);
            }
    }

    @Test
    public void wipeFramesSplitAtTheEdgeWithALitBump() {
        applet.init();
        applet.initthis();
        applet.currentmessage = 1;
        // The search starts midway across message 1's horizontal extent and steps right until the
        // column crosses text at mid-height or 3 rows above. This gives the bump check text pixels
        // to test.
        int edge = (applet.firstx[1] + applet.lastx[1]) / 2;
        while (!mask(edge, H / 2) && !mask(edge, H / 2 - 3)) edge++;
        // The wipe position is set directly and the view methods are called on this thread, so no
        // animation thread runs in this test.
        applet.currenttextcounter = edge;
        applet.ViewTxtIn();
        checkFrame(edge, true);
        applet.ViewTxtOut();
        checkFrame(edge, false);
    }

    @Test
    public void backgroundImageIsScaledByNearestNeighbour() throws Exception {
        int[] rgb = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF, 0x808080};
        byte[] r = new byte[8], g = new byte[8], b = new byte[8];
        for (int i = 0; i < 8; i++) { r[i] = (byte) (rgb[i] >> 16); g[i] = (byte) (rgb[i] >> 8); b[i] = (byte) rgb[i]; }
        // The 3-bit colour model holds the eight rgb entries. Pixel i goes to (i%4, i/4), so the
        // top row holds indexes 0..3 and the bottom row 4..7.
        BufferedImage gif = new BufferedImage(4, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(3, 8, r, g, b));
        for (int i = 0; i < 8; i++) gif.getRaster().setSample(i % 4, i / 4, 0, i);
        ImageIO.write(gif, "gif", new File(docBase, "bg.gif"));
        params.put("bgimg", "bg.gif");
        applet.init();
        applet.initthis();
        // 4x2 source over 200x40: each source pixel covers 50x20.
        int[][] expect = {{0, 0, 0}, {49, 19, 0}, {50, 0, 1}, {199, 0, 3}, {0, 20, 4}, {120, 39, 6}};
        for (int[] e : expect)
            assertEquals(0xFF000000 | rgb[e[2]], applet.backgroundpixels[e[0] + e[1] * W]);
    }

    @Test
    public void backgroundWithoutJpgOrGifNameIsFlatColour() throws Exception {
        // The name is neither jpg nor gif, so every pixel is expected to be the flat bgcr colour
        // even though no such file exists.
        params.put("bgimg", "bg.png");
        applet.init();
        applet.initthis();
        for (int p : applet.backgroundpixels)
            assertEquals(BG, p);
    }

    void mouse(int id) {
        // This is a synthetic event at (50,20) with click count 1, dispatched straight to the
        // applet so its mouse handling runs synchronously on this thread.
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 50, 20, 1, false));
    }

    @Test
    public void clickOpensTheCurrentMessagesUrl() {
        applet.init();
        applet.initthis();
        applet.currentmessage = 1;
        mouse(MouseEvent.MOUSE_PRESSED);
        applet.currentmessage = 2;
        mouse(MouseEvent.MOUSE_PRESSED);
        // Message 1 has a target, so the two-argument showDocument is used. Message 2 has none and
        // uses the one-argument form.
        assertEquals(List.of("http://localhost/one in _blank", "http://localhost/two"), opened);
        assertTrue(status.isEmpty());
    }

    @Test
    public void clickOnBadOrMissingUrlOnlyShowsStatus() {
        // url0 lacks a scheme, and message 3 gets text but no url. Both clicks must only set
        // status, each with the same text.
        params.put("url0", "localhost/no-scheme");
        params.put("txt3", "no url");
        applet.init();
        applet.initthis();
        for (int m : new int[] {0, 3}) {
            applet.currentmessage = m;
            mouse(MouseEvent.MOUSE_PRESSED);
        }
        assertTrue(opened.isEmpty());
        assertEquals(List.of("BAD URL. Use http:// in URL expression.", "BAD URL. Use http:// in URL expression."), status);
    }

    @Test
    public void mouseMoveShowsInfoAndExitClearsIt() {
        applet.init();
        applet.initthis();
        applet.currentmessage = 1;
        mouse(MouseEvent.MOUSE_MOVED);
        // The description follows the current message's info parameter while the mouse moves, and
        // is cleared to null when the mouse exits.
        assertEquals("about hello", applet.currentdescription);
        mouse(MouseEvent.MOUSE_EXITED);
        assertNull(applet.currentdescription);
    }

    @Test
    public void messagesCountToFirstGapAndMessageZeroIsFixedUnregistered() {
        // txt4 follows the missing txt3, so counting stops at 3 (messages 0..2). Message 0 is a
        // fixed string rather than txt0.
        params.put("txt4", "after the gap");
        applet.init();
        applet.initthis();
        assertEquals(3, applet.maxitems);
        assertEquals("JMTextMsg From Example Soft", applet.messages[0]);
        assertEquals("HELLO", applet.messages[1]);
        assertEquals("WORLD", applet.messages[2]);
    }

    @Test
    public void fontStyleNames() {
        applet.init();
        // Style names are matched regardless of case and in either order around "+". Unknown names
        // and null both give PLAIN, and String.valueOf makes null printable in the assert message.
        String[] names = {"ITALIC+BOLD", "bold+italic", "Italic", "BOLD", "plain", "heavy", null};
        int[] styles = {Font.BOLD | Font.ITALIC, Font.BOLD | Font.ITALIC, Font.ITALIC, Font.BOLD, Font.PLAIN, Font.PLAIN, Font.PLAIN};
        for (int i = 0; i < names.length; i++) {
            params.put("fntsty", names[i]);
            // initthis is rerun for each name so that metrics is rebuilt from the current fntsty
            // value.
            applet.initthis();
            assertEquals(String.valueOf(names[i]), styles[i], applet.metrics.getFont().getStyle());
        }
    }

    @Test
    public void numbersMissingOrBadReadZero() {
        params.put("hex", "1F");
        params.put("bad", "12px");
        applet.init();
        // "1F" in base 16 is 31. "12px" is not a whole number, so it reads as 0, the same as an
        // absent parameter.
        assertEquals(31, applet.getIParameter("hex", 16));
        assertEquals(0, applet.getIParameter("bad", 10));
        assertEquals(0, applet.getIParameter("missing", 10));
    }

    @Test
    public void statusLineIsCentredOnWhite() {
        applet.init();
        applet.showLoadMsg("loading ...");
        BufferedImage img = painted();
        // left and right end up as the outermost columns holding any non-white pixel.
        int left = W, right = -1;
        for (int x = 0; x < W; x++)
            for (int y = 0; y < H; y++)
                if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) { left = Math.min(left, x); right = Math.max(right, x); }
        assertEquals(0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
        assertTrue("text drawn", right > left + 20);
        // The left margin (left) and the right margin (W-1-right) must differ by at most 3 pixels.
        // For example, left 60 and right 140 give margins of 60 and 59.
        assertTrue("centred: " + left + ".." + right, Math.abs(left - (W - 1 - right)) <= 3);
    }
}
