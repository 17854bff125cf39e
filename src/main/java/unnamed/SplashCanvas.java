package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mybuddy.MainMIDlet;

/**
 * Full-screen splash that moves on after 2500 ms, or earlier when FIRE is pressed.
 */
public final class SplashCanvas extends Canvas
{
    private int splashDelayMs = 2500;
    public MainMIDlet midlet;
    private Timer timer;
    private Image topImage;
    private Image bottomImage;

    public SplashCanvas(MainMIDlet midlet)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        
        // If an image fails to load, the failure is swallowed and paint shows the loading screen
        // instead.
        try {
            topImage = ImageLoader.loadImage("/mybuddy_splash_1.png");
            bottomImage = ImageLoader.loadImage("/mybuddy_splash_2_" + MainMIDlet.region + ".png");
        } catch (Exception e)
        {
        }
        
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                proceed();
            } },
                splashDelayMs);
    }

    public void proceed()
    {
        // Only the first of a FIRE press and the timer runs this method; it cancels the timer.
        synchronized (this) {
            if (timer == null) {
                return;
            }
            timer.cancel();
            timer = null;
        }
        topImage = null;
        bottomImage = null;
        // Clearing the images makes each 250 ms repaint show the loading screen until firstStart
        // drops.
        while (midlet.firstStart) {
            try {
                Thread.sleep(250);
                repaint();
            } catch (Exception e) { }
        }
        Avatar p = Avatar.getInstance();
        // A blank or missing user name or phone number leads to command 9. Otherwise command 1 is
        // sent.
        if (p.getUserName() == null || p.getUserName().trim().length() == 0
                || p.getPhoneNumber() == null || p.getPhoneNumber().trim().length() == 0) {
            ScreenManager.getInstance().handleMainCommand(9);
        } else {
            ScreenManager.getInstance().handleMainCommand(1);
        }
        
    }
    
    public void keyPressed(int aKeyCode)
    {
        int key = getGameAction(aKeyCode);
        switch (key) {
        case FIRE:
            // On its own thread, as proceed may wait for the start to finish and the key's
            // thread paints the loading screen.
            new Thread() {
                public void run() {
                    proceed();
                }
            }.start();
            break;
        }
    }
    
    public void paint(Graphics g)
    {
        if (topImage == null || bottomImage == null) {
            BaseRenderer.drawLoadingScreen(g);
        } else {
            g.drawImage(topImage, 0, 0, Graphics.LEFT|Graphics.TOP);
            g.drawImage(bottomImage, 0, topImage.getHeight(), Graphics.LEFT|Graphics.TOP);
        }
    }
}
