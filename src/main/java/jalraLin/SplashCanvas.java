package jalraLin;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** This class represents a splash screen .
 */
public class SplashCanvas extends FullCanvas implements Runnable {

    /** the splash images */
    private Image logo1,logo2,defaultLogo,homeImage,currentImage ;
    /**stores the start time of the splash */
    private long startTime;
    /**the MIDlet variable */
    private MainMIDlet midlet;
    /**indicates if the thread has been started */
    private boolean started=false;

    SplashCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        logo1 = loadImage("/jalraLin/logo1.png");
        logo2 = loadImage("/jalraLin/logo2.png");
        defaultLogo = loadImage("/jalraLin/logos_M_def_op.png");
        currentImage = defaultLogo;
        // The home screen image is loaded here into the shared MIDlet field for later screens.
        MainMIDlet.menuBackground = loadImage("/jalraLin/homeScreen.png");
        homeImage = MainMIDlet.menuBackground;
    }

    /**the thread run method  */
    public void run(){
        started = true;
        startTime = System.currentTimeMillis();
        // Timeline: default logo until 1000 ms, logo1 until 2500 ms, logo2 until 4000 ms, then the
        // MIDlet moves on.
        while (System.currentTimeMillis() - startTime<=4000) {
            if (System.currentTimeMillis() - startTime>2500) {
                // Switch only once, dropping the previous image so its memory can be reclaimed.
                if (currentImage != logo2) {
                    currentImage = logo2;
                    //free the memory
                    logo1 = null;
                }
                repaint();
            } else if (System.currentTimeMillis() - startTime>1000) {
                if (currentImage != logo1) {
                    currentImage = logo1;
                    //free the memory
                    defaultLogo = null;
                }
                repaint();
            } else {
                repaint();
            }
            try {
                // A paced loop: repaint requests without a pause race the emulator's paint queue.
                Thread.sleep(25);
            } catch (Exception e) {
            }
        }
        //let the MIDlet show the next screen
        midlet.closeSplash();
        //we free the memory of resources no longer needed
        currentImage = null;
        logo2 = null;
    }

    /**the paint method
     * @param g the graphics object */
    public void paint(Graphics g) {
        //limpiar lapantalla
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(currentImage,getWidth() / 2, getHeight() / 2,Graphics.VCENTER | Graphics.HCENTER);
    }
    /** loads an image, or returns null on failure */
    private Image loadImage(String fileName) {
        Image im = null;
        try {
            im = Image.createImage(fileName);
        } catch (IOException e) {
        } catch (Throwable t) {}
        return im;
    }

    /** here is where the new thread is started */
    protected final void showNotify() {
        // started is set by run, so showing the canvas again does not restart the timeline.
        if (!started)
            new Thread(this).start();
    }
}
