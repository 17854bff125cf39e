/*
 * Runs the application lifecycle. The constructor records the singleton and descriptor values and
 * builds a splash screen. startApp shows that splash and starts one background thread, which runs
 * initApp and then starts the main canvas; later resumes restore the last screen set through
 * setDisplayable. initApp builds storage, loads packed settings, and sets up commands, canvas,
 * chat model, menu and SMS registration in a fixed order. Incoming SMS invites are parsed token by
 * token and are either answered at once or shown in an OptionPane whose listener joins or declines
 * the chat.
 */
package mybuddy;

import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertSound;
import unnamed.Avatar;
import unnamed.BuddyList;
import unnamed.BuddyMenu;
import unnamed.ChatModel;
import unnamed.CommandScreen;
import unnamed.Config;
import unnamed.ImageDrawer;
import unnamed.Localization;
import unnamed.Log;
import unnamed.MainCanvas;
import unnamed.MessageCallback;
import unnamed.MessageHandler;
import unnamed.MmsMessage;
import unnamed.OptionPane;
import unnamed.ResultListener;
import unnamed.RmsStore;
import unnamed.ScreenManager;
import unnamed.SmsMessage;
import unnamed.SmsTransport;
import unnamed.SplashCanvas;
import unnamed.SubMenu;

public class MainMIDlet extends MIDlet
implements MessageHandler, MessageCallback {
    private SplashCanvas splashScreen;
    public MainCanvas canvas;
    public RmsStore storage;
    public String appName;    
    /**
     * Read from the descriptor property "region" and left null when absent; only the values "TW"
     * and "C" change behaviour in the language code.
     */
    public static String region;
    /**
     * Stays -1 until initApp runs, and initApp falls back to 0 when no language is recognised.
     */
    public static int defaultLang = -1;
    
    public boolean soundOn;
    public boolean vibraOn;
    
    /**
     * Assigned in the constructor; OptionPane and loadSettings reach the display and storage
     * through getInstance.
     */
    private static MainMIDlet instance;
    public static final MainMIDlet getInstance() {
        return instance;
    }
    
    /**
     * Descriptor value "msisdn", or an empty string when absent; it is also appended to the record
     * store name, so each number gets its own stored settings.
     */
    public String localNumber;
    public static String defaultLanguage = null;
    
    /**
     * Last screen passed through setDisplayable; startApp puts it back when the MIDlet resumes
     * after loading.
     */
    private Displayable currentDisplayable;
    /**
     * True until initApp finishes, so a startApp arriving during loading shows the splash again
     * instead of restoring and starting a canvas that may not exist yet.
     */
    public boolean firstStart;

    /**
     * Set at the very start of initApp, so loadInBackground will not start a second loading thread
     * if startApp runs again while loading is still in progress.
     */
    private boolean initialized = false;
    
    public MainMIDlet() {
        System.out.println("s:MainMIDlet");
        
        instance = this;

        appName = getAppProperty("MIDlet-Name");
        try {
            // Exceptions are swallowed here, leaving region null.
            region = getAppProperty("region");
        }
        catch (Exception e) { }
        
        splashScreen = new SplashCanvas(this);
        
        currentDisplayable = null;
        firstStart = true;
        
        System.out.println("e:MainMIDlet");
    }
    
    private void initApp() {
        System.out.println("s:initApp");
        
        // init for first time.
        initialized = true;
        
        defaultLanguage = getAppProperty("Default-Language");
        // detectLanguage yields "en", "sc", "tc" or null, and languageIndex turns that into 0 to 3
        // or -1; for example "tc" with region "TW" gives 2.
        defaultLang = languageIndex(detectLanguage());
        if (defaultLang == -1) {
            System.out.println("cannot find default language");
            defaultLang = 0;
        }
        System.out.println("default language: " + defaultLang);
        
        try
        {
            localNumber = getAppProperty("msisdn");
        }
        catch (Exception e) {}
        
        // Covers both a missing property and a swallowed exception.
        if (localNumber == null) localNumber = "";
        
        System.out.println("localNumber = " + localNumber);
        
        System.out.println("storage = new Storage();");
        // Storage must exist before loadSettings, which reads it through getInstance().
        storage = new RmsStore("MOTOPAL" + localNumber);
        loadSettings();
        
        System.out.println("TextResource.init() " + new Date());
        
        
        System.out.println("MyBuddyCanvasController.initCommands() " + new Date());
        CommandScreen.initCommands();
        
        System.out.println("canvas = new MainCanvas(this); " + new Date());
        // ChatModel.initialize receives this canvas, and ImageDrawer is sized from MainCanvas's
        // static width and height, so both calls come after the canvas is built.
        canvas = new MainCanvas(this);
        ImageDrawer.init(MainCanvas.width, MainCanvas.height);
        System.out.println("ChatroomController.init(canvas); " + new Date());
        ChatModel.initialize(canvas);
        
        System.out.println("ImageLoader.init() " + new Date());
        
        
        System.out.println("SubMenu.init() " + new Date());
        SubMenu.loadPanelImage();
        
        
        System.out.println("BuddyList.init(); " + new Date());
        BuddyList.reset();
        
        System.out.println("menu = new MenuController(this); " + new Date());
        new BuddyMenu(this);
        // Hands this MIDlet, which implements MessageHandler and MessageCallback, to the SMS
        // transport.
        SmsTransport.getInstance().register(this, null);
        
        firstStart = false;
        System.out.println("e:initApp");
    }
    
    public final void startApp() {
        Log.info("s:startApp");
        
        // A resume after loading restores the remembered screen and restarts the canvas with
        // false; the first call, or any call before initApp has finished, shows the splash
        // instead.
        if (currentDisplayable != null && !firstStart) {
            System.out.println("currentDisplayable != null");
            setDisplayable(currentDisplayable);
            System.out.println("canvas: " + (canvas == null));
            canvas.start(false);
        }
        else {
            System.out.println("currentDisplayable == null");
            setDisplayable(splashScreen);
            
            System.out.println("startLoading..."); loadInBackground();
            System.out.println("wait loading...");
        }
        
        Log.info("e:startApp");
    }
    
    public final void loadInBackground() {
        // Loading runs on its own thread, so startApp returns while the splash is shown;
        // canvas.start(true) runs only after initApp has built the canvas.
        if (!initialized) {
            new Thread() {
               public void run() {
                  initApp();
                  canvas.start(true);
               }
            }.start();
        }
    }
    
    public final void pauseApp() {
        Log.info("pauseApp");
        
        // The canvas is still null if the MIDlet is paused before loading completes.
        if (canvas != null)
        	canvas.stop();
    }
    
    public final void destroyApp(boolean unconditional) {
        Log.info("destroyApp");
        
        if (canvas != null)
        	canvas.stop();
    }
    
    /**
     * destroyApp only stops the canvas; notifyDestroyed then tells the platform that the MIDlet
     * has ended.
     */
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    public final void setDisplayable(Displayable d) {
        // Setting the screen that is already shown does nothing, so currentDisplayable changes
        // only when the display does.
        if(d != Display.getDisplay(this).getCurrent()) {
            Display.getDisplay(this).setCurrent(d);
            currentDisplayable = d;
        }
    }
    
    public final Displayable getCurrentDisplayable() {
        return Display.getDisplay(this).getCurrent();
    }
    
    /**
     * Turning sound on plays the alert at once; the new value is stored only when saveSettings
     * runs.
     */
    public final void toggleSound() {
        soundOn = !soundOn;
        if(soundOn) {
            AlertSound.getInstance().playAlert();
        }
    }
    
    public final void toggleVibra() {
        vibraOn = !vibraOn;
        if(vibraOn) {
            AlertSound.vibrate();
        }
    }
    
    /**
     * Maps a menu position to a Localization index. 0 stays 0; 1 becomes 2 in region "TW" and
     * stays 1 elsewhere; 2 or more shift up by one, so 2 gives 3 and 3 gives 4.
     */
    public final void setLanguage(int index) {
        if(index == 1) {
            if("TW".equals(region)) {
                index = 2;
            }
        }
        else if (index > 1) {
            index++;
        }
        Localization.setLanguage(index);
        // Command setup runs again after the language changes.
        CommandScreen.initCommands();
    }
    
    public final void loadSettings() {
        try {
            // Settings are packed into one decimal number: the hundreds digit is sound, the tens
            // digit is vibration and the ones digit is language. For example, 113 gives sound on,
            // vibration on and language 3.
            int settings = MainMIDlet.getInstance().storage.getInt("Settings");
            soundOn = settings / 100 == 1;
            vibraOn = ((settings % 100) / 10) == 1;
            Localization.setLanguage(settings % 10);
            
            System.out.println("soundOn: " + soundOn);
            System.out.println("vibraOn: " + vibraOn);
            System.out.println("currLang: " + Localization.getLanguage());
        }
        catch (Exception e) {
            // Any failure, such as no stored value, falls back to the Config defaults and language
            // 4.
            soundOn = Config.soundEnabled;
            vibraOn = Config.vibrationEnabled;
            
            Localization.setLanguage(4);
        }
    }
    
    public final void saveSettings() {
        try {
            // Packs the same three digits that loadSettings reads, so the language index must stay
            // within 0 to 9 to fit its digit; storage errors are ignored.
            MainMIDlet.getInstance().storage.putInt("Settings",
                    (soundOn?1:0) * 100 +
                    (vibraOn?1:0)*10 +
                    Localization.languageIndex);
        }
        catch (Exception e) {}
    }
    
    /**
     * A descriptor Default-Language takes precedence over the device locale. Locales starting with
     * "en" give "en", those starting with "zh" give "sc" or "tc", and all others give null.
     */
    public static final String detectLanguage() {
        if(defaultLanguage != null) {
            return defaultLanguage;
        }
        else {
            String locale = System.getProperty("microedition.locale");
            Log.info("microedition.locale = " + locale);
            if(locale.startsWith("en")) {
                return "en";
            }
            else if(locale.startsWith("zh")) {
                // Chinese maps to "sc" only for region "C" and to "tc" otherwise, also when the
                // descriptor sets no region.
                if("C".equals(region)) {
                    return "sc";
                }
                else {
                    return "tc";
                }
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * Turns a language code into an index; the index for "tc" depends on the region.
     */
    private static int languageIndex(String locale) {
        if(locale == null) return -1;
        if(locale.equals("sc")) return 3;
        if(locale.equals("tc")) {
            if("TW".equals(region)) {
                return 2;
            }
            else {
                return 1;
            }
        }
        if(locale.equals("en")) return 0;
        return -1;
    }

    /**
     * Reads fields from the message in a fixed order: the integer tag, then the sender name, then
     * for invites the text and the avatar. Any exception while parsing is logged and the message
     * is dropped.
     */
    public final void onMessage(SmsMessage msg) {
        try {
        	// read protocol tag first.
            int tag = msg.nextInt();
            
            // check tag to see if it's what we want.
            // 8 = chatroom invite
            if(tag == 8) {
            	// parse invite message.
                String senderAddr = null;
                String recipAddr = null;
                String senderName = null;
                Avatar avatar = null;
                String inviteMsg = null;
                senderAddr = msg.sender;
                recipAddr = msg.recipient;
                senderName = msg.nextToken();
                int i1 = senderAddr.substring(6).indexOf(':') + 6;
                int i2 = recipAddr.substring(6).indexOf(':') + 6;
                int length = Math.min(i1, i2) - 6;
                boolean equals = senderAddr.substring(i1 - length, i1)
                		.equals(recipAddr.substring(i2 - length, i2));

                // sender and recipient addresses end in the same part.
                if(equals) {
                	// Screen id 4 is cast to ChatModel everywhere in this method.
                	ChatModel chat = (ChatModel) ScreenManager
                		.getInstance().getScreenById(4);
                	chat.onPeerRefused(senderName, senderAddr);
                }
                else {
	                inviteMsg = msg.nextToken();
	                inviteMsg = inviteMsg.trim();
	                avatar = Avatar.readFrom(msg);
	                // The avatar carries the sender name as its text.
	                avatar.currentText = senderName;
	                
	                Log.info("Invite Msg [From " + senderName + "] :"
	                		+ inviteMsg + "; avatar = [" + avatar.toString() + "]");
	                
	                // if chatroom not active.
	                if(!ChatModel.chatActive) {
	                	Log.trace();
	                    // show prompt directly.
	                    final OptionPane showInviteOptionPane = new OptionPane(
	                    		senderName + ": " + inviteMsg, 
	                    		"(" + Localization.getString(103) + ")",
	                    		new String[] { 
	                    				Localization.getString(1),
	                    				Localization.getString(32)
	                    		});
	                    
	                    // These final copies let the anonymous listener use the values after
	                    // onMessage has returned.
	                    final String inviteSender = senderAddr;
	                    final String inviteName = senderName;
	                    final Avatar inviteAvatar = avatar;
	                    
	                    showInviteOptionPane.listener = new ResultListener() {
	            			public void onResult(OptionPane op, int result) {
	            				ChatModel chat = (ChatModel) ScreenManager
	                    				.getInstance().getScreenById(4);
	            				// Result 0 is the first option and joins the chat; any other index
	            				// declines.
	            				if(result == 0) {
	            					chat.joinChat(inviteSender, inviteName, inviteAvatar);
	            				}
	            				else {
	            					chat.declineChat(inviteSender, inviteName);
	            				}
	            			}
	            		};
	                    
	                    
	                }
	                else {
	                	// An invite that arrives while a chat is active goes to declineInvite,
	                	// together with its text.
	                	ChatModel chat = (ChatModel) ScreenManager
	                		.getInstance().getScreenById(4);
	                	chat.declineInvite(senderAddr, senderName, inviteMsg);
	                }
                }
            }
            else {
                Log.info("[MainMIDlet] Unrecognized protcol found in SMS...");
            }
        }
        catch (Exception e) {
            Log.error("Processing SMS message error...", e);
        }  
    }

    /**
     * Only logs the send outcome.
     */
    public final void onSendResult(MmsMessage sentMessage, boolean successful, String extra) {
        Log.info("MainMIDlet.notifySent; successful=" + successful);
        return;
    }
}
