/*
 * Rotates through text messages read from applet parameters: each one is wiped in column by column
 * over a background, held, then wiped out, with a glowing bump drawn along the moving column
 * wherever it crosses lit text. The first call on the animation thread is initthis, which reads
 * parameters and builds every pixel buffer. run then loops forever, composing each frame into the
 * shared pixels array through ViewTxtIn or ViewTxtOut, which read currentmessage and
 * currenttextcounter and call drawBump. The frame is turned into an image, drawn into the
 * offscreen buffer and shown by paint. The mouse handlers use currentmessage to open its URL or
 * show its description.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fields are shared between the animation thread started in start and the AWT event thread that
 * calls the mouse handlers and paint, with the ready flag marking when the offscreen buffer holds
 * a finished frame.
 */
public class JMTextMsg extends Applet implements Runnable {
    /**
     * currentmessage starts at -1, so clicks and mouse moves do nothing until the animation has
     * shown a message; step is replaced by the "moves" parameter in initthis.
     */
    public JMTextMsg() {
        ready  = true;
        updatescreen = true;
        AppOk     = false;
        backgroundimage=null;
        currentdescription  = null;
        currenttextcounter  = 0;
        currentmessage= -1;
        step = 5;
    }

    private Thread mainthread = null;
    private Image  offscreenimg , frameimg;
    private Dimension appletdim;

    private int sleepTime, showTime;
    private long startTime, sleepDuration;
    private Graphics graf;
    private AppletContext contx;
    public int fontsize, maxitems;
    public Color backgroundcolor, textcolor, descriptiontextcolor, selectedtextcolor, lightcolor;
    private Font messagefont, descriptionfont;
    public  String[] messages, descriptions, urls, targets;
    public boolean ready, updatescreen , AppOk;
    public Image backgroundimage;
    public String currentdescription;
    public FontMetrics descriptionmetrics, metrics;
    /**
     * All pixel arrays are row-major ARGB ints of width*height, indexed x + y*width; sinuscurve
     * uses lightsizex as its row width instead.
     */
    public int[] backgroundpixels, pixels, sinuscurve;
    /**
     * One white-on-black mask per message: a pixel whose RGB part is non-zero belongs to the text.
     */
    public int[][] messagepixels;
    public int currenttextcounter, currentmessage, lightsizex, lightsizey;
    public int step;
    /**
     * Per-message column range the wipe loops walk, so blank margins are not scrolled.
     */
    public int[] lastx, firstx;
    public boolean reg = false;

    /**
     * Clears the offscreen buffer to white, centres m horizontally in it and pushes it to the
     * screen at once; graf and appletdim must already be set by init.
     */
    public void showLoadMsg(String m){
        Font fn = new Font("TimesRoman",Font.PLAIN,14);
        graf.setFont(fn);
        FontMetrics fm = graf.getFontMetrics();
        graf.setColor(Color.white);
        graf.fillRect(0,0,appletdim.width,appletdim.height);
        graf.setColor(Color.black);
        graf.drawString(m, appletdim.width/2 - fm.stringWidth(m)/2, appletdim.height/2 + 6);
        paint(getGraphics());
    }

    /**
     * Wipe-out frame: background left of currenttextcounter, text in textcolor from that column to
     * the right edge, so the text vanishes from the left as the counter grows.
     */
    public void ViewTxtOut() {
        for(int x = 0; x < currenttextcounter; x++)
            for (int y = 0; y < appletdim.height; y++)
                pixels[x + y*appletdim.width] = backgroundpixels[x + y*appletdim.width];
        for(int x = currenttextcounter; x < appletdim.width; x++)
            for (int y = 0; y < appletdim.height; y++) {
                if ((messagepixels[currentmessage][x + y*appletdim.width] & 0x00FFFFFF) > 0)
                    pixels[x + y*appletdim.width] = textcolor.getRGB();
                else
                    pixels[x + y*appletdim.width] = backgroundpixels[x + y*appletdim.width];
            }
            // The bump follows the current column only, centred on each of its text pixels, and is
            // painted after the column's base colours are written.
            for (int y = 0; y < appletdim.height; y++) {
                if ((messagepixels[currentmessage][currenttextcounter + y*appletdim.width] & 0x00FFFFFF) > 0)
                    drawBump(currenttextcounter,y);
            }
    }

    /**
     * Wipe-in frame, the mirror of ViewTxtOut: text left of currenttextcounter, background from it
     * onward.
     */
    public void ViewTxtIn() {
        for(int x = 0; x < currenttextcounter; x++)
            for (int y = 0; y < appletdim.height; y++) {
                if ((messagepixels[currentmessage][x + y*appletdim.width] & 0x00FFFFFF) > 0)
                    pixels[x + y*appletdim.width] = textcolor.getRGB();
                else
                    pixels[x + y*appletdim.width] = backgroundpixels[x + y*appletdim.width];
            }
            for(int x = currenttextcounter; x < appletdim.width; x++)
                for (int y = 0; y < appletdim.height; y++)
                    pixels[x + y*appletdim.width] = backgroundpixels[x + y*appletdim.width];
                for (int y = 0; y < appletdim.height; y++) {
                if ((messagepixels[currentmessage][currenttextcounter + y*appletdim.width] & 0x00FFFFFF) > 0)
                        drawBump(currenttextcounter,y);
                }
    }

    /**
     * Nearest-neighbour rescale to bx by by; for a 200x100 source and a 100x50 target, output
     * (10,5) reads source[10*200/100 + 5*100/50*200], which is source pixel (20,10).
     */
    public int [] fiximage(Image img, int bx, int by) {
        int ix = img.getWidth(this),
            iy = img.getHeight(this),
            source[] = new int[ix*iy],
            scaled[] =  new int[bx*by];
        PixelGrabber px = new PixelGrabber(img,0,0,ix, iy, source, 0, ix);
        try {
            // grabPixels blocks until the pixels are copied into source; if interrupted, any
            // pixels not yet copied stay zero.
            px.grabPixels();
        } catch (InterruptedException e){ }
        for(int x = 0; x < bx; x++)
            for (int y = 0; y < by; y++) {
                scaled[x + y*bx] = source[x*ix/bx + y*iy/by*ix];
            }
        return scaled;
    }

    /**
     * Returns 0 when the parameter is missing or not a number in the given base, since parseInt
     * throws NumberFormatException for null too; colour parameters use base 16, so "FF0000" gives
     * 16711680.
     */
    public int getIParameter(String par, int base) {
        String s;
        int ret = 0;
        s = getParameter(par);
        try {
            ret = Integer.parseInt(s,base);
        }
        catch (NumberFormatException e) { }
        return ret;
    }

    /**
     * Opens the message's URL in the named target frame when one is given, otherwise with the
     * default showDocument; a malformed URL only sets the status line.
     */
    public void gotoURL(int item) {
        URL u = null;  // url object
        AppletContext c = getAppletContext();
        try {
        u = new URL(urls[item]);
        } catch (MalformedURLException e) {
            showStatus("BAD URL. Use http:// in URL expression.");
        }
        if (u != null) {
            if (targets[item] != null && targets[item].length() > 0)
                c.showDocument(u, targets[item]);
            else
                c.showDocument(u);
        }
    }

    /**
     * Runs before start, so the offscreen buffer and graf exist before initthis calls showLoadMsg
     * on the animation thread.
     */
    public void init() {
        appletdim = size();
        offscreenimg = createImage( appletdim.width,appletdim.height);
        graf = offscreenimg.getGraphics();
        backgroundcolor = new Color(getIParameter("bgcr",16));
    }

/*
Method that loads images, texts etc...
*/
    public boolean initthis() {
        // Clamped to at least 1 because run divides showTime by sleepTime; step is clamped for the
        // same reason so the wipe loops always advance.
        sleepTime       = Math.max(getIParameter("sleep",10), 1);
        showTime        = getIParameter("showtime",10)*1000;
        fontsize        = getIParameter("fntsz",10);
        lightsizex      = getIParameter("lightszx", 10);
        lightsizey      = getIParameter("lightszy", 10);
        step      = Math.max(getIParameter("moves", 10), 1);
        int t = 0;

        // A missing "fntsty" makes getParameter return null and the comparison throw, which is
        // caught, so the style stays 0 (Font.PLAIN); unrecognised names also give 0.
        try {
            String s1 = getParameter("fntsty");
            if (s1.equalsIgnoreCase("PLAIN") )
                t = Font.PLAIN;
            else if (s1.equalsIgnoreCase("BOLD") )
                t = Font.BOLD;
            else if (s1.equalsIgnoreCase("ITALIC"))
                t = Font.ITALIC;
            else if (s1.equalsIgnoreCase("ITALIC+BOLD") || s1.equalsIgnoreCase("BOLD+ITALIC") )
                t = Font.ITALIC+Font.BOLD;
        } catch (Exception e) { }

        messagefont      = new Font(getParameter("fnt") , t, fontsize);
        descriptiontextcolor = new Color(getIParameter("infocr",16));
        selectedtextcolor    = new Color(getIParameter("oncr",16));
        textcolor       = new Color(getIParameter("txtcr",16));
        lightcolor      = new Color(getIParameter("lightcr",16));

        contx = getAppletContext();
        maxitems= 0;
        // Counts consecutive txt0, txt1, ... parameters and stops at the first gap, so later
        // numbered ones are ignored.
        while(getParameter("txt"+maxitems)!=null)
            maxitems++;
        messages        = new String[maxitems];
        descriptions    = new String[maxitems];
        urls            = new String[maxitems];
        targets         = new String[maxitems];
        for (int i = 0; i < maxitems; i++) {
            // Unless reg is set, message 0 is replaced by a fixed text; its info, url and target
            // parameters still apply.
            if (reg || i > 0)
                messages[i]= getParameter("txt"+i);
                else messages[i] = "JMTextMsg From Example Soft";
            descriptions[i]= getParameter("info"+i);
            urls[i]= getParameter("url"+i);
            targets[i]= getParameter("target"+i);
        }

        showLoadMsg("loading ...");

        MediaTracker tracker = new MediaTracker(this);
        String bgimg = getParameter("bgimg");
        // The image is used only when its name contains JPG or GIF in any case; otherwise a solid
        // backgroundcolor field is drawn and grabbed.
        if (bgimg != null && (bgimg.toUpperCase().indexOf("JPG") > -1 || bgimg.toUpperCase().indexOf("GIF") > -1)) {
            Image imh = getImage(getDocumentBase(),bgimg);
            tracker.addImage(imh, 0);
            try {
                // Waiting here makes sure the image's width and height are known before fiximage
                // reads them.
                tracker.waitForAll();
            } catch (InterruptedException e) {
                System.out.println("");
            }
            backgroundpixels = fiximage(imh,appletdim.width,appletdim.height);
        }
        else {
            Image imh = createImage( appletdim.width,appletdim.height);
            Graphics g = imh.getGraphics();
            g.setColor(backgroundcolor);
            g.fillRect(0,0,appletdim.width,appletdim.height);
            backgroundpixels = new int[appletdim.width*appletdim.height];
            PixelGrabber px = new PixelGrabber(imh,0,0,appletdim.width, appletdim.height, backgroundpixels, 0, appletdim.width);
            try {
                px.grabPixels();
            } catch (InterruptedException e){ }
        }
        showLoadMsg("initializing...");
        descriptionfont = new Font("Helvetica",Font.PLAIN,12);
        graf.setFont(descriptionfont);
        descriptionmetrics = graf.getFontMetrics();

        graf.setFont(messagefont);
        metrics = graf.getFontMetrics();
        messagepixels = new int[maxitems][appletdim.width*appletdim.height];
        lastx = new int[maxitems];
        firstx = new int[maxitems];
        for (int i = 0; i < maxitems; i++) {
            Image imh = createImage( appletdim.width, appletdim.height);
            Graphics g = imh.getGraphics();
            g.setColor(Color.black);
            g.fillRect(0,0,appletdim.width,appletdim.height);
            g.setColor(Color.white);
            g.setFont(messagefont);
            // Centres the text; (height - fontHeight)/2 + ascent converts the top of the centred
            // line box into the baseline y that drawString expects.
            g.drawString(messages[i],(appletdim.width-metrics.stringWidth(messages[i]))/2,
                            (appletdim.height-metrics.getHeight())/2+metrics.getAscent());
            PixelGrabber px = new PixelGrabber(imh,0,0,appletdim.width, appletdim.height, messagepixels[i], 0, appletdim.width);
            try {
                px.grabPixels();
            } catch (InterruptedException e){ }

/*
Finding the first and last nonzero columns so that we do not scroll the black field
*/
            lastx[i] = -1;
            firstx[i] = -1;
            // The search for the first lit column covers only the left half, so text starting past
            // the middle gets firstx 0.
            for(int x = 0; x < appletdim.width/2 && firstx[i] == -1; x++)
                for (int y = 0; y < appletdim.height; y++)
                    if ((messagepixels[i][x + y*appletdim.width] & 0x00FFFFFF) > 0)
                        firstx[i] = x;
            for(int x = appletdim.width - 1; x >=0  && lastx[i] == -1; x--)
                for (int y = 0; y < appletdim.height; y++)
                    if ((messagepixels[i][x + y*appletdim.width] & 0x00FFFFFF) > 0)
                        lastx[i] = x;
            // Extends the range by one step so the bump passes the final column; with width 300,
            // step 5 and last lit column 200, lastx becomes min(205, 295) = 205.
            if (lastx[i] != -1)
                lastx[i] = Math.min(lastx[i]+step,appletdim.width-step);
            if (lastx[i] == -1)
                lastx[i] = appletdim.width-1;
            if (firstx[i] == -1)
                firstx[i] = 0;
        }

        pixels = new int[appletdim.width*appletdim.height];

        AppOk = true;

/*
Calculating the "bump"
*/
        sinuscurve = new int[lightsizex*lightsizey];
        // With lightsizex 10, the centre (5,5) gives 100*(1+1-1) = 100, while an edge such as
        // (0,5) gives 100*(0+1-1) = 0, so the curve peaks at 100 and falls to 0, negative values
        // being clamped.
        double dx = Math.PI/lightsizex;
        double dy = Math.PI/lightsizey;

        for(int x = 0; x < lightsizex; x++)
            for (int y = 0; y < lightsizey; y++)
                sinuscurve[x + y*lightsizex] = Math.max((int)(100*(Math.sin(dx*x) + Math.sin(dy*y) - 1.0)), 0);
        // Always false, so run continues into its animation loop.
        return(false);
    }

    /**
     * Opens the URL of whichever message is being animated at the moment of the click.
     */
    public boolean mouseDown(Event e,int x,int y) {
        if(currentmessage!=-1)
            gotoURL(currentmessage);
        return true;
    }

    public boolean mouseExit(Event e,int x,int y) {
        currentdescription = null;
        return true;
    }

    /**
     * Any move over the applet shows the current message's description; run draws it each frame at
     * the bottom, so it also changes as messages change.
     */
    public boolean mouseMove(Event e,int x,int y) {
        if(currentmessage  >  -1)
            currentdescription = descriptions[currentmessage];
        else
            currentdescription = null;
        return true;
    }

    /**
     * Draws nothing while ready is false, so a half-composed offscreen buffer is never shown.
     */
    public synchronized void paint(Graphics g) {
        if (offscreenimg!=null && ready && g!=null)
            g.drawImage(offscreenimg, 0, 0, this);
    }

/*
    The main execution method
*/
    public void run() {
        if(initthis())
            return;
        while(true) {
            if(AppOk) {
                for(int cur = 0; cur < maxitems; cur++) {
                    // Wipe-in: the counter moves from firstx to lastx in steps of step columns,
                    // one frame each.
                    for(int i = firstx[cur]; i < lastx[cur]; i+=step) {
                        ready = false;
                        // Marks the frame start; the matching syncsleep(-1) after drawing sleeps
                        // only the remainder, so the frame rate does not depend on drawing time.
                        syncsleep(sleepTime);
                        currentmessage = cur;
                        currenttextcounter = i;
                        ViewTxtIn();
                        // Releases the previous frame image's resources before building the next
                        // one from pixels.
                        if (frameimg!=null) frameimg.flush();
                        frameimg = createImage(new MemoryImageSource(appletdim.width, appletdim.height, pixels, 0, appletdim.width));
                        graf.drawImage(frameimg,0,0,this);
                        if (currentdescription!=null) {
                            graf.setFont(descriptionfont);
                            graf.setColor(descriptiontextcolor);
                            graf.drawString(currentdescription, (appletdim.width-descriptionmetrics.stringWidth(currentdescription))/2, appletdim.height-2);
                        }
                        ready = true;
                        update(getGraphics());
                        syncsleep(-1);
                    }

                    // Hold phase: redraws the last frame, showTime/sleepTime times; showtime 10
                    // and sleep 10 give 10000/10 = 1000 frames.
                    for(int j = 0; j < showTime/sleepTime; j++) {
                        syncsleep(sleepTime);
                        ready = false;
                        graf.drawImage(frameimg,0,0,this);
                        if (currentdescription!=null) {
                            graf.setFont(descriptionfont);
                            graf.setColor(descriptiontextcolor);
                            graf.drawString(currentdescription, (appletdim.width-descriptionmetrics.stringWidth(currentdescription))/2, appletdim.height-2);
                        }
                        ready = true;
                        update(getGraphics());
                        syncsleep(-1);
                    }

                    // Wipe-out: same column walk, with ViewTxtOut revealing the background from
                    // the left.
                    for(int i = firstx[cur]; i < lastx[cur]; i+=step) {
                        ready = false;
                        syncsleep(sleepTime);
                        currentmessage = cur;
                        currenttextcounter = i;
                        ViewTxtOut();
                        if (frameimg!=null) frameimg.flush();
                        frameimg = createImage(new MemoryImageSource(appletdim.width, appletdim.height, pixels, 0, appletdim.width));
                        graf.drawImage(frameimg,0,0,this);
                        if (currentdescription!=null) {
                            graf.setFont(descriptionfont);
                            graf.setColor(descriptiontextcolor);
                            graf.drawString(currentdescription, (appletdim.width-descriptionmetrics.stringWidth(currentdescription))/2, appletdim.height-2);
                        }
                        ready = true;
                        update(getGraphics());
                        syncsleep(-1);
                    }
                }
            }
        }
    }

    public void start() {
        if (mainthread == null) {
            mainthread = new Thread(this);
            mainthread.start();
        }
    }

    public void stop() {
        if (mainthread != null && mainthread.isAlive())
            mainthread.stop();
        mainthread=null;
    }

/*
A method called between two scroll operations to control the scroll speed
sleep is the desired time in ms to wait between two scrolls; sleep > -1 specifies
a wait in MILLISECONDS;

sleep = -1 specifies a synchronous wait.
*/
    public synchronized void syncsleep(int sleep ) {
        // sleep = 10 followed 3 ms later by sleep = -1 sleeps 7 ms; if 8 ms had passed it still
        // sleeps the minimum of 4 ms.
        if(sleep  > - 1) {
            startTime = System.currentTimeMillis();
            sleepDuration = sleep;
        }
        else {
            try {
                Thread.sleep(Math.max(sleepDuration - (System.currentTimeMillis() - startTime),4));
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Overrides the default update, which clears the component first, so frames are drawn straight
     * from the buffer.
     */
    public synchronized void update(Graphics g) {
        paint(g);
    }

/*
Method that generates the bump over the currently scanned character
*/
    public void drawBump(int x, int y) {
        int first_x = x-lightsizex/2, first_y = y-lightsizey/2, clr[] = new int[3];
        clr[0] = lightcolor.getRed();
        clr[1] = lightcolor.getGreen();
        clr[2] = lightcolor.getBlue();


            for(int k = 0; k < lightsizex; k++)
                for (int y2 = 0; y2 < lightsizey; y2++) {
                    int idx = k+first_x + (y2+first_y)*appletdim.width, qidx = k+y2*lightsizex;
                    // The test does not depend on k or y2, so the whole bump is skipped when any
                    // part of it would touch or cross an edge.
                    if (first_x < 0 || first_y < 0 || first_x+lightsizex >= appletdim.width || first_y+lightsizey >= appletdim.height)
                        continue;
                    int red = (pixels[idx] &  0x00FF0000) >> 16, green = (pixels[idx] &  0x0000FF00) >> 8, blue = pixels[idx] & 0x000000FF;
                    // Adds the light colour scaled by curve/100 to each channel, capped at 255,
                    // and forces full alpha; a red of 200 with light red 255 at curve 40 gives
                    // 200+102 = 302, capped to 255.
                    pixels[idx] = 0xFF000000+(Math.min(red+clr[0]*sinuscurve[qidx]/100,255)<<16)+(Math.min(green+clr[1]*sinuscurve[qidx]/100,255)<<8)+
                                     Math.min(blue+clr[2]*sinuscurve[qidx]/100,255);
                }
    }

}
