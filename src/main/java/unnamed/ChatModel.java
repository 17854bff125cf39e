/*
 * Singleton screen controller that runs the chat lifecycle through an integer mode: 0 idle, 1
 * outgoing SMS chat, 2 outgoing Bluetooth chat, 3 inviting, 4 chat ready and 5 declined or left.
 * setMode performs each transition, and starter threads, session callbacks and timers call back
 * into setMode to move it on. The current ActionSender lives in a static field that BtChatStarter,
 * SmsChatStarter and DiscoveryTask reach through the static accessors at the end. Within a mode,
 * screenState selects the list, text box or canvas state, and onCommand, navigate and the key
 * handlers branch on both values. initialize must run first, because the static invite log methods
 * save through the instance it creates and read the log it loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;

import mybuddy.MainMIDlet;

/**
 * Operates with sessions: 
 * invite others, decline or join session, leave the session.
 * Holds current session background state, moves your avatar, 
 * applies incoming avatar actions and displays them.
 */
public final class ChatModel extends CommandScreen { 
    /** Indicates whether a chat session is active. */
    public static boolean chatActive = false; 

    /** Maximum input string length of the status text box. */
    private int maxInputSize = 36;
    
    /** visible screen state */
    public int screenState;

    /** My avatar */
    private Avatar avatar; 
                   
    /** My status text */
    private String statusText = null;       
    
    /** Minutes interval to restart Bluetooth inquiry */
    private final int[] intervalOptions = new int[] { 0, 5, 10, 20, 30, 60 }; 
    /** Index of minutes interval settings in intervalOptions array */
    private int intervalIndex;

	/** Bluetooth inquiry timer */
    private Timer discoveryTimer;
	/** True once the discovery timer has been cancelled */
    private boolean discoveryCancelled;
    
    /** the chosen way of connecting over Bluetooth: 1 auto, 2 host, 3 join */
    public int connectionState;
    
    /** phone number of the invited partner */
    public String peerNumber;

    /** current mode */
    public int mode;

    /** chat protocol type */
    public int chatMode;

    /** game-screen painter that holds background */
    private ChatScreen chatScreen; 
    
    /**
     * Submenus shown over this screen. Each is non-null only while built for display, and
     * onCommand compares the current screen with them to decide whether a command opens or closes
     * a menu.
     */
    private SubMenu lookMenu; 
    private SubMenu actionMenu; 
    private SubMenu backgroundMenu; 
    
    /** Background ID of a background from the jar */
    private String backgroundId; 
    /** Background file from the file system */
    private String backgroundFile; 
    /** Background type: 0 jar, 1 file system */
    private int backgroundType;
    
    /** Current chat session. */
    private static ActionSender chatSession = null;
    /** list cursor used during emoticon selection */
    public int listCursor;
    
    /** Singleton instance. */
    private static ChatModel instance; 

    /** Caches latest invitations. */
    private static Vector inviteLog;

    /** Keypress timeout counters */
    private int leftKeyPending = 0, rightKeyPending = 0;
    /** indicates commands are temporarily disabled */
	private boolean suppressCommands = false;
	/** list of all avatars in the current chat room */
    private Vector chatMembers; 
    /**
     * Held state of the left and right directions on the previous handleKeys tick. Outside chat
     * mode 2 it is used to detect press and release edges.
     */
    private boolean leftKeyDown = false;
    private boolean rightKeyDown = false; 
    /** warning popup */
    private OptionPane popup = null;
    
    /** Timer that times out an inviting peer */
	private Timer peerTimeoutTimer;

	/**
	 * List shown in screenState 7. createScreen(7) creates it, and the inquiry callbacks empty and
	 * refill it; it stays null until that screen is first built.
	 */
	private List inquiryList;
	/**
	 * Entries are String[]{address, nickname}, in the same order as the items of
	 * inquiryList, so a list index selects its record.
	 */
	private Vector discoveredServices = new Vector();

	/**
	 * Agent used to connect to a chosen device. onInquiryAbort clears it, and
	 * onServiceSearchCompleted lists results only while it is non-null.
	 */
	public BtDiscoveryAgent inquiry;

	/**
	 * Repeating Log.alert timer. It is non-null while an alert runs, so startAlert never schedules
	 * a second one and stopAlert does nothing when none is running.
	 */
	private Timer alertTimer;
	/**
	 * Mode saved by onSuspend; -1 means nothing to restore.
	 */
	private int savedMode = -1;

    /**
     * Creates the instance, loads the invite log, the Bluetooth interval
     * setting and the stored background.
     */
    public static final void initialize(MainCanvas parent) {
        // The instance must exist before loadInviteLog, because a missing log is written back
        // through saveInviteLog, and addInvite and removeInvite later save through this static
        // field.
        instance = new ChatModel(parent);
        instance.loadInviteLog();
        
        // load btInterval settings
        try {
            // getBytes returning null means the setting was never stored. Index 0 (0 minutes, no
            // periodic inquiry) is then written so later reads find it.
            if (MainMIDlet.getInstance().storage.getBytes("BTInterval") != null) {
                instance.intervalIndex = MainMIDlet.getInstance().storage.getInt(
                        "BTInterval");
            } else {
                instance.intervalIndex = 0;
                MainMIDlet.getInstance().storage.putInt("BTInterval",
                        instance.intervalIndex);
            }

        } catch (Exception e) {}
        
        // Any storage failure leaves bgId null, and the check below then replaces it with the
        // default path.
        String bgId = null;
        
        try {
            bgId = MainMIDlet.getInstance().storage.getString("BackgroundID");

        } catch (Exception e) {}
        
        if (bgId == null) {
            bgId = Config.defaultBackgroundPath;
        }

        // Only the fields are set here. The image is loaded by onShow when ImageLoader's current
        // background name differs from this id.
        try {
            instance.backgroundId = bgId;
            instance.backgroundType = 0;
            instance.backgroundFile = null;        

        } catch (Exception e) { 
            e.printStackTrace(); 
            Log.error("Error in init background", e);
        }
    }

    /**
     * Private, so only initialize creates the instance; the avatar is the shared Avatar singleton
     * that joinChat and the starter threads also use.
     */
    private ChatModel(MainCanvas parent) {
        super(parent);
        this.avatar = Avatar.getInstance();
    }
    
    public final void initScreen() { 
        ScreenManager.getInstance().registerScreen(this, 4);
    }
    
    public final void onShow() { 
        // A new painter is made on each show and dropped by leaveFor, so getPainter returns null
        // while this screen is not shown.
        chatScreen = new ChatScreen(this); 
        
        try {
            // The background is reloaded only when ImageLoader's current name differs from the
            // stored id or file. save is false because the choice is already stored.
            if(this.backgroundType == 0){
                if(!this.backgroundId.equals(ImageLoader.getBackgroundName())){           
                    changeBackground(this.backgroundId, this.backgroundType, false);
                }

            } else if (this.backgroundType == 1){
                if(!this.backgroundFile.equals(ImageLoader.getBackgroundName())){
                    changeBackground(this.backgroundFile, this.backgroundType, false);
                }
            }
            
        } catch (Exception e) {
            Log.error("Error in performing background change", e);
        }
    }
    
    public final boolean leaveFor(ScreenController next) { 
        chatScreen = null;      
        return true; 
    }

    /**
     * Returns null when there is no session or member list, so callers must check before
     * iterating. My own avatar is not in this enumeration; update appends it separately.
     */
    public final Enumeration getMembers() {
        if(ChatModel.chatSession != null && ChatModel.chatSession.members != null){
            return ChatModel.chatSession.members.elements(); 
        }
        return null;
    }
    
    /** @return plus 1 to include my own avatar */
    public final int getMemberCount() { 
        // Needs a session with a member list; update calls it only in mode 4. Example: two remote
        // members give 3.
        return chatSession.members.size() + 1; 
    }
    
    /**
     * Type 0 loads a jar image and rethrows failures after logging them. Type 1 loads a file and
     * rethrows failures after restoring the previous background. Other types do nothing.
     */
    public final void changeBackground(String bgId, int bgType, boolean save) throws Exception, OutOfMemoryError{
        
        if(bgType == 0){
            setJarBackground(bgId, save);
            return;
        }
        if(bgType == 1){
            loadBackgroundFile(bgId);            
        }
    }
    
    /**
     * The fields and the session's background change only after ImageLoader.setBackground returns
     * normally, so a failed load keeps the previous choice and is rethrown. With save set, the id
     * is also stored under "BackgroundID".
     */
    private void setJarBackground(String bgId, boolean save) throws Exception {
        try {
            ImageLoader.setBackground(bgId);
            this.backgroundId = bgId;
            this.backgroundType = 0;
            this.backgroundFile = null;
            
            if(ChatModel.chatSession != null){
                ChatModel.chatSession.background = this.backgroundId;
                ChatModel.chatSession.backgroundType = this.backgroundType;
            }
            
            if (save) {
                try {
                    MainMIDlet.getInstance().storage.putString("BackgroundID",
                            bgId);

                } catch (Exception e) {
                    Log.error("Cannot save background", e);
                }
            }
        } catch (Exception e) {
            Log.error("Cannot retrieve background: " + bgId, e);
            throw e;
        }
    }   

    /**
     * Exceptions and OutOfMemoryError are held instead of propagating at once. A failed load first
     * shows a warning popup and restores the previous background, and only then is the held
     * problem rethrown to the caller.
     */
    private void loadBackgroundFile(String bgFile) throws Exception, OutOfMemoryError {
        boolean success = false;
        Exception ex = null;
        OutOfMemoryError err = null;
        try {
	        // The assignment records whether ImageLoader accepted the file. A false return with no
	        // exception also counts as a failure and triggers the restore below.
	        if(success = ImageLoader.setBackgroundFromFile(bgFile)){
		        this.backgroundFile = bgFile;
		        this.backgroundType = 1;
		        
		        if(ChatModel.chatSession != null){		        
			        ChatModel.chatSession.background = this.backgroundFile;
			        ChatModel.chatSession.backgroundType = this.backgroundType;
		        } 		    
	        } 
        } catch(Exception e){
            String message = e.getMessage();
        	// Only messages ending in the character '3' are logged here, but every exception is
        	// still kept in ex and rethrown.
        	if(message != null && message.length() > 0 && message.charAt(message.length() - 1) == '3'){
        		Log.error("Error in creating image: " + bgFile);
        	}	    
            ex = e;
        } catch(OutOfMemoryError e){
        	err = e;
	    }        
        // The fields still hold the previous choice, because they change only on success, so
        // changeBackground reloads that one. Example: previous jar id X and a failing file give
        // setJarBackground(X, false). If the previous type was 1, this calls loadBackgroundFile
        // again with the previous file.
        if(!success){
        	new OptionPane(Localization.getString(58), -1);
        	if(this.backgroundType == 0){
        		changeBackground(this.backgroundId, this.backgroundType, false);
        		
        	} else if(this.backgroundType == 1){
        		changeBackground(this.backgroundFile, this.backgroundType, false);        		
        	}
        }   
        
        // At most one of ex and err is set, since the try above ends in at most one catch.
        if(ex != null){
            throw ex;
        }
        if(err != null){
            throw err;
        }
    }
        
    /**
     * Stores the text and shows it over my own avatar. It is used for my typed status and for
     * local notices such as invitation results.
     */
    public final void setStatusText(String text) {
        this.statusText = text;
        this.avatar.setText(statusText);
    }

    /** Sets the protocol type; adjusts the avatar flush interval and input length. */
    public final void setChatMode(int type){
    	// Mode 1, set by joinChat, flushes avatar actions every 5000 ms and allows 36 characters.
    	// Every other value, including 2 set on resume, flushes every 50 ms and allows 54.
    	// createScreen reads maxInputSize when it builds the status text box.
    	this.chatMode = type;
    	if(this.chatMode == 1){
    		Avatar.flushIntervalMs = 5000;
    		maxInputSize = 36;
    		return;
    	}
    	Avatar.flushIntervalMs = 50;
    	maxInputSize = 54;
    }
    
    /**
     * Allows caller to transition to the given mode. 
     */
    public final void setMode(int value) {
        // mode is written before the switch, so code that reads it during the transition's side
        // effects, such as timers and callbacks, already sees the new value.
        this.mode = value;
        
        switch(mode) {
            // ----------------------------------------------------------------
            case 0: // chat ended
                chatActive = false;
                // A background is restored only when none is loaded. It uses backgroundId, or the
                // stored "BackgroundID" when the field is null; if that fails, the default path is
                // loaded and also saved. Failures of the default are ignored.
                if (ImageLoader.getBackground() == null) {
                    try {
                    	if (this.backgroundId == null) {
                    		this.changeBackground(MainMIDlet.getInstance().storage.getString("BackgroundID"), 0, false);
                    		
                        } else {
                            this.changeBackground(this.backgroundId, 0, false);
                        }
                    } catch(Exception e){
                        try{
                            this.changeBackground(Config.defaultBackgroundPath, 0, true);
                            
                        } catch(Exception ex) {}
                    } 
                }
                
                // releaseCommands runs before the rightCommand check, so cmdMenu is added only
                // when no right command remains after the release.
                releaseCommands();
                if (this.rightCommand == null) {
                    setCommand(this.cmdMenu);
                }
                
                this.avatar.reset();
                this.avatar.setPosition(12, 52);
                return;
            // ----------------------------------------------------------------
            case 1: // outgoing SMS chat
                releaseCommands();
                // SmsChatStarter creates the session and sends the invite with the current status
                // text on its own thread, so setMode returns at once.
                new SmsChatStarter(this, this).start();
                return;
            // ----------------------------------------------------------------
            case 2: // outgoing Bluetooth chat
            	// The canvas is shown with only cmdCancel, and BtChatStarter creates the session
            	// and starts one discovery on its own thread. A nonzero interval adds a fixed-rate
            	// DiscoveryTask. Example: intervalIndex 2 gives 10 minutes, so the period is 10 *
            	// 60 * 1000 = 600000 ms, with the first run at delay 0.
            	chatActive = true;
            	setScreenState(0);
		        releaseCommands();
		        setCommand(this.cmdCancel);
	            new BtChatStarter(this, this, this).start();
            	int interval = getBtInterval();
            	if (interval != 0) {
            		// discoveryCancelled is cleared before the new timer starts, so a flag left
            		// from an earlier cancel does not end the task's wait loop at once.
            		discoveryCancelled = false;
            		discoveryTimer = new Timer();
            		discoveryTimer.scheduleAtFixedRate(new DiscoveryTask(this), 0L, interval * 60 * 1000);
            		return;
            	}
		    // With interval 0 no timer is made, and only BtChatStarter's single discovery runs.
		    break;
            // -----------------------------------------------------------------
            case 3: // inviting
                releaseCommands();
                setStatusText(Localization.getString(61) + " " 
                		+ Localization.getString(93));
                return;
            // ----------------------------------------------------------------
            case 4: // chat ready
            	// Forces update to rebuild the stage order for the new member set.
            	chatMembers = null;
                // The chat screen is brought forward only when another screen is current, for
                // example when onPeerJoined arrives while a list or menu is in front.
                if(ScreenManager.getInstance().getCurrentScreen() != this) { 
                    ScreenManager.getInstance().showScreen(this);
                    display.exitToMenu();
                    setScreenState(0);
                }
        		// Periodic discovery stops once a peer has joined. Setting the flag also tells a
        		// DiscoveryTask still in its wait loop to stop.
        		if (discoveryTimer != null) {
        			discoveryTimer.cancel();
        			discoveryTimer = null;
        			discoveryCancelled = true;
        		}
                
		        releaseCommands();
                chatActive = true;
                // cmdOptions goes on the left and cmdMenu on the right only when releaseCommands
                // left those slots empty.
                if (this.leftCommand == null) {
                    this.setCommand(this.cmdOptions);
                } 
                if (this.rightCommand == null) { 
                    this.setCommand(this.cmdMenu);
                    return;
                }
            break;
            // ----------------------------------------------------------------
            case 5: // declined or left
                // Declined or left: cmdExit is offered, my avatar is reset and the jar background
                // is reloaded, with failures ignored. A submenu in front is replaced by this
                // screen.
                chatActive = false;

                releaseCommands();
                if (this.rightCommand == null) {
                    this.setCommand(this.cmdExit);
                }
                
                this.avatar.reset();                
                
                try{
                	// The reload is type 0 from backgroundId, so a file background chosen during
                	// the chat gives way to the stored jar one.
                	this.changeBackground(this.backgroundId, 0, false);
                	
                } catch(Exception e){
                }
                ScreenManager manager = ScreenManager.getInstance();
                if (manager.getCurrentScreen() instanceof SubMenu) {
                    manager.showScreen(this);
                }
            break;
            // ----------------------------------------------------------------
            default: 
            break;
        }
    }

    public final Painter getPainter() { 
        return this.chatScreen; 
    }

    /**
     * Periodic update. Handles keys and, while chatting, updates all
     * avatars and their order on stage.
     */   
    public final void update() { 
        int lastPosition = this.avatar.posX; 

        this.handleKeys(); 
        if (this.mode == 4) {
            int count = this.getMemberCount();          
            boolean isNewList = false;
            // The list is rebuilt when it is null (setMode(4) and leaveChat clear it) or when its
            // size differs from getMemberCount. Otherwise the vector already sorted on the last
            // tick is reused, and only its avatars are updated.
            if (chatMembers == null || chatMembers.size() != count) {
                chatMembers = new Vector();
                isNewList = true;
            }
            
            Enumeration e = this.getMembers();
            while (e != null && e.hasMoreElements()) {
                Avatar member = (Avatar) e.nextElement();
                member.update();
                if (isNewList) {
                    chatMembers.addElement(member);
                } 
            }

            this.avatar.update();  
            // my avatar is always added last
            if (isNewList) {
                chatMembers.addElement(this.avatar);
            }
            
            updateSelection(chatMembers, avatar.posX != lastPosition);
            // Queued actions are flushed only when no key is held, this screen is in front and the
            // canvas is in state 0, so actions gather while the user is still steering.
            if (display.getKeyStates() == 0 && 
                ScreenManager.getInstance().getCurrentScreen() == this && 
                screenState == 0
            ) {
                // no key is held: flush outbound avatar actions
                this.avatar.checkPendingFlush();
                return;
            }
            
        } else {
            // Outside mode 4 only my own avatar is animated.
            this.avatar.update(); 
        }  
    }   
    
	private void updateSelection(Vector accum, boolean moved) {
        int count = accum.size();
        int index = -1;
        
        // bubble sort avatars by screen x and remember my own index
        for (int i = count - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                if (  ((Avatar) chatMembers.elementAt(j)).getScreenX() 
                    > ((Avatar) chatMembers.elementAt(j + 1)).getScreenX()) { 

                    Object temp = chatMembers.elementAt(j);
                    chatMembers.setElementAt(chatMembers.elementAt(j + 1), j);
                    chatMembers.setElementAt(temp, j + 1);
                }
            }
            // Each outer pass settles slot i, so after the inner loop this check sees the final
            // occupant. Example: x values [30, 10, 20] with me at 10 end as [10, 20, 30], and
            // index becomes 0 on the last pass.
            if (chatMembers.elementAt(i) == avatar) {
                index = i;
            }
        }
        int amount = 0;
        // A left neighbour exists only when my index is above 0.
        if (index > 0) {
            Avatar neighbour = (Avatar) chatMembers.elementAt(index - 1);
            if (moved || avatar.actionState == 7 || neighbour.actionState == 8) {
                // The right comparison adds to the left one, so pushes from both sides in opposite
                // directions cancel.
                amount = 0 + avatar.compareWith(neighbour);
            }
        }
        if (index < count - 1) { 
            Avatar neighbour = (Avatar) chatMembers.elementAt(index + 1);
            if (moved || avatar.actionState == 8 || neighbour.actionState == 7) {
                amount += avatar.compareWith(neighbour);
            }
        }
        
        // Thresholds are tested from the largest magnitude down: 2 or more steps far right, 1
        // steps right, -2 or less steps far left, -1 steps left, and 0 leaves me in place.
        if (amount > 1) {
        	avatar.stepRightFar();
        	return;
        }
        if (amount > 0) {
        	avatar.stepRight();
        	return;
        }
        if (amount < -1) {
        	avatar.stepLeftFar();        		
        	return;
        }
        if (amount < 0){ 
        	avatar.stepLeft();
        }
    }
    
    /**
     * Checks held left/right keys and moves the avatar accordingly.
     */
    private void handleKeys() {
    	if(this.mode == 4){
	        switch (screenState) {
	        case 0: 
	            // 4 = left pressed, 0x20 = right pressed
	            int key = display.getKeyStates();
	            
	            // Chat mode 2 nudges on every tick a direction is held. Other modes start movement
	            // on the press edge and stop it on release, using leftKeyDown and rightKeyDown.
	            if (this.chatMode == 2) {
	                // Both pending counters must be 0; number key 4 or 6 held down, or released on
	                // this tick, blocks movement in either direction.
	                if (rightKeyPending == 0 && leftKeyPending == 0 && (key & GameCanvas.LEFT_PRESSED) != 0){
	                    boolean hasLeftNeighbour = false;                
	                    Enumeration enm = this.getMembers();
	                    while(enm.hasMoreElements()){
	                        Avatar member = (Avatar) enm.nextElement();
	                        if(member.getScreenX() < this.avatar.getScreenX()){
	                            hasLeftNeighbour = true;
	                            break;
	                        }
	                    }
	                    if(!hasLeftNeighbour || this.avatar.getScreenX() > ChatScreen.emoticonPanelOrigin[0]){
	                        this.avatar.nudgeLeft(); 
	                    }
	                }
	                // Mirrors the left case, with emoticonPanelOrigin[1] as the right limit.
	                if (leftKeyPending == 0 && rightKeyPending == 0 && (key & GameCanvas.RIGHT_PRESSED) != 0){
	                    boolean hasRightNeighbour = false;
	                    Enumeration enm = this.getMembers();
	                    while(enm.hasMoreElements()){
	                        Avatar member = (Avatar) enm.nextElement();
	                        if(member.getScreenX() > this.avatar.getScreenX()){
	                            hasRightNeighbour = true;
	                            break;
	                        }
	                    }	                    
                        if(!hasRightNeighbour || this.avatar.getScreenX() < ChatScreen.emoticonPanelOrigin[1]){
	                        this.avatar.nudgeRight();
	                    }   
	                }
	            } else {
	                // The last tick's held state is kept in locals and the fields are cleared. The
	                // fields are set again only for a direction still allowed, so a release shows
	                // up as was-down and not is-down.
	                boolean wasLeftDown = this.leftKeyDown;
	                boolean wasRightDown = this.rightKeyDown;
	                boolean isLeftDown = false;
	                boolean isRightDown = false;
	                
	                this.leftKeyDown = false;
	                this.rightKeyDown = false;            
	                
	                // block movement while the other direction is held
	                if ((key & GameCanvas.RIGHT_PRESSED) == 0 && rightKeyPending == 0 
	                        && leftKeyPending == 0 && (key & GameCanvas.LEFT_PRESSED) != 0) {
	                    // startMovingLeft fires only on the first tick of a hold; later ticks just
	                    // keep the flag set.
	                    if (!wasLeftDown){
	                        this.avatar.startMovingLeft();
	                    }
	                    this.leftKeyDown = true;
	                    isLeftDown = true;
	                } 
	                if ((key & GameCanvas.LEFT_PRESSED) == 0 && leftKeyPending == 0 
	                        && rightKeyPending == 0 && (key & GameCanvas.RIGHT_PRESSED) != 0) {
	                    if (!wasRightDown){
	                        this.avatar.startMovingRight();
	                    }
	                    this.rightKeyDown = true;
	                    isRightDown = true;
	                }
	                
	                // Losing a held direction, by release or by the blocking rule, stops movement.
	                // Example: left held last tick and both held now gives isLeftDown false, so
	                // stopMoving runs.
	                if ((wasLeftDown && !isLeftDown) || (wasRightDown && !isRightDown)){
	                    this.avatar.stopMoving();
	                }
	            }
	            
	            // A counter counted down to 1 by the key's release is cleared here, which
	            // re-enables movement. The value 2 set on press stays until the release arrives.
	            if (leftKeyPending == 1) { 
	                leftKeyPending = 0; 
	            }
	            if (rightKeyPending == 1) { 
	                rightKeyPending = 0; 
	            }
	        break;
	        default: 
	        break;
	        }
        }
    }
    
    // ------------------------------------------------------------------------
    // EVENT HANDLERS

    public final void onKeyPressed(int keyCode) {
    	if(this.mode == 4){
	        switch (screenState) { 
	        case 0: 
	        	// FIRE sends pending avatar actions now instead of waiting for the flush in
	        	// update.
	        	if(keyCode == Canvas.FIRE){
	                avatar.flushPendingActions();
	                return;
	            }
	            if (keyCode == Canvas.DOWN) {
	                // show the next text of any member
	                Enumeration element = this.getMembers();
	                // Only the first member whose nextText returns true advances; the others are
	                // untouched.
	                while(element != null && element.hasMoreElements()){
	                    Avatar member = (Avatar) element.nextElement();
	                    if(member.nextText()){
	                        return;
	                    }
	                }   	                	                
	            }
		    break;
		    // ------------------------------------------------------------------------
		    case 2: // emoticon selection
		        // listCursor moves over indexes 0 to 19 in rows of 5. UP and DOWN move only when
		        // the target stays in range; LEFT and RIGHT wrap. Example: at 19, RIGHT gives 20,
		        // which wraps to 0; at 3, UP would give -2, so nothing changes.
		        switch (keyCode) {
		        case Canvas.UP:
		            if ((listCursor - 5) >= 0) { 
		                listCursor -= 5; 
		                return;
		            }
		        break;
		        case Canvas.LEFT:
		            listCursor--;
		            if (listCursor < 0) { 
		                listCursor = 19; 
		                return;
		            }
		        break;
		        case Canvas.RIGHT:
		            listCursor++;
		            if (listCursor > 19) { 
		                listCursor = 0; 
		                return;
		            }
		        break;
		        case Canvas.DOWN:
		            if ((listCursor + 5) <= 19) { 
		                listCursor += 5; 
		                return;
		            }
		        break;
		        case Canvas.FIRE:
		            // The emote number is the cursor plus 1, so cursor 0 toggles emote 1 and
		            // cursor 19 toggles emote 20. It is sent at once, and the canvas returns to
		            // state 0.
		            avatar.toggleEmote(listCursor + 1);
		            avatar.flushPendingActions();
		            setScreenState(0);
		        break;
		        default: break;
		        }
		    break;
	        default: 
	        break;
	        }
        }
    }
    
    /**
     * Keys 4 and 6 set their pending counter to 2 before the mode check, so in every mode
     * handleKeys blocks movement until the release lowers it to 1 and the next tick clears it.
     */
    public final void onNumberKeyPressed(int keyCode) {  
        // keep track of keypress timings
        if (keyCode == Canvas.KEY_NUM4) {
            leftKeyPending = 2;
        }

        if (keyCode == Canvas.KEY_NUM6) {
            rightKeyPending = 2;
        }

    	if(this.mode == 4){
	        switch (screenState) {
	        case 0: 
	            switch (keyCode) {
	            // Number keys queue their emote on press; onNumberKeyReleased sends it, unless the
	            // avatar's update already sent it as held.
	            case Canvas.KEY_NUM0:
	            	// Key 0 goes straight through applyAndSend, unlike the other keys, which only
	            	// queue their emote here.
	            	this.avatar.applyAndSend(0, false);
	            break;
	            case Canvas.KEY_NUM1: 
	                this.avatar.setQueuedEmote(9);
	                return;
	            case Canvas.KEY_NUM2:    
	                this.avatar.setQueuedEmote(1);
	                return;
	            case Canvas.KEY_NUM3:
	                this.avatar.setQueuedEmote(10);
	                return;
	            case Canvas.KEY_NUM4:
	                this.avatar.setQueuedEmote(5);
	                return;
	            case Canvas.KEY_NUM6:
	                this.avatar.setQueuedEmote(6);
	                return;
	            case Canvas.KEY_NUM7:
	                this.avatar.setQueuedEmote(7);
	                return;
	            case Canvas.KEY_NUM9:
	                this.avatar.setQueuedEmote(8);
	                return;
	            default: 
	            break;
	            }
		    break;
	        default: 
	        break;
	        }
        }
    }
    
    public final void onPause(){
        // Stops any movement started by a held direction key.
        this.avatar.stopMoving();
    }
    
    /**
     * Counters only count down and never go below 0, so a release without a matching press leaves
     * them at 0.
     */
    public final void onNumberKeyReleased(int k) {
        // count down keypress timeouts
        if (k == Canvas.KEY_NUM4 && leftKeyPending > 0) { 
            leftKeyPending--; 
        }
        if (k == Canvas.KEY_NUM6 && rightKeyPending > 0) { 
            rightKeyPending--; 
        }
        
        if (mode == 4) {
            switch (screenState) {
            case 0: 
                // On release a number key sends its queued emote through flushQueuedEmote; one
                // held over 500 ms was already sent by the avatar's update.
                switch (k) {
                case Canvas.KEY_NUM1: 
                    this.avatar.flushQueuedEmote(9);
                    return;
                case Canvas.KEY_NUM2: 
                    this.avatar.flushQueuedEmote(1);
                    return;
                case Canvas.KEY_NUM3: 
                    this.avatar.flushQueuedEmote(10);
                    return;
                case Canvas.KEY_NUM4: 
                    this.avatar.flushQueuedEmote(5);
                    return;
                case Canvas.KEY_NUM6: 
                    this.avatar.flushQueuedEmote(6);
                    return;
                case Canvas.KEY_NUM7: 
                    this.avatar.flushQueuedEmote(7);	
                    return;
                case Canvas.KEY_NUM9: 
                    this.avatar.flushQueuedEmote(8);
                break;
                default: break;
                }
            break;
            default: 
            	break;
            }
        }
    }
    
    // ========================================================================
    // COMMAND AND SUBMENU LISTENERS
    // ------------------------------------------------------------------------
   
    public final void onCommand(Command cmd, Displayable dsp) {
    	// While navigate ends a chat, suppressCommands is true and every command is dropped until
    	// it is cleared.
    	if(suppressCommands){
        	return;
        }
        
    	// Dispatch is by mode first and screenState second; branches return once they have handled
    	// the command.
    	if(this.mode == 0){
	        switch(this.screenState) {
			// Invite log list. cmdBack returns to the canvas. cmdDelete deletes the selected entry
			// and rebuilds the list. Select or cmdInvite copies the entry's address into the
			// buddy menu's draft number, hands off with screen command 18, and then deletes the
			// entry.
			case 3: // invite log
				if(cmd == this.cmdBack){
					this.setScreenState(0);
					break;
				}
				if (cmd == this.cmdDelete) {
                    // Rebuilding through showScreen(3) keeps the list rows in step with inviteLog
                    // after the removal.
                    int selectedIdx = ((List) dsp).getSelectedIndex();
                    removeInvite(selectedIdx);
                    this.showScreen(3);
                    break;
				}
				if (cmd != this.cmdInvite && cmd != List.SELECT_COMMAND) {
					break;
				}
			    this.setScreenState(0);
				ScreenManager manager = ScreenManager.getInstance();
				BuddyMenu menu = (BuddyMenu)manager.getScreenById(2);
				int selectedIdx = ((List)dsp).getSelectedIndex();
				InviteEntry entry = (InviteEntry) inviteLog.elementAt(selectedIdx);
				menu.draftNumber = InviteEntry.formatAddress(entry, InviteEntry.getAddress(entry));
				manager.handleScreenCommand(this, 18);
				// The entry is removed after its address is copied, so an invitation that is acted
				// on leaves the log.
				removeInvite(selectedIdx);
			break;
	        default:  
	        break;
	        }
			// After the switch, cmdMenu toggles the action menu: it opens from this screen
			// and closes when the submenu is in front.
			if (cmd == this.cmdMenu) {
				ScreenController current = ScreenManager.getInstance().getCurrentScreen();
				if (current == this) {
					// A new SubMenu is built each time, and bindListener ties cmdMenu to it; with
					// that submenu in front, the same command reaches the close branch below.
					actionMenu = new SubMenu(this, this.lobbyOptions);
					this.bindListener(this.cmdMenu, actionMenu);
					ScreenManager.getInstance().showScreen(actionMenu);
					return;
				}
				if (current == actionMenu) {
					actionMenu = null;
                    ScreenManager.getInstance().showScreen(this);
                    return;
				}
			}
   	} else if(this.mode == 5){
    	 	// In mode 5 only cmdExit acts, handing off with screen command 7.
    	 	if(cmd == this.cmdExit){
                ScreenManager.getInstance().handleScreenCommand(this, 7);
				return;
			} 
		} else if(this.mode == 2){
			// Cancel stops the alert, leaves and disposes the session and stops periodic
			// discovery. Setting discoveryCancelled lets a DiscoveryTask still waiting see the
			// cancel.
			if (cmd == this.cmdCancel) {
				this.stopAlert();
		        this.leaveChat();
    		    if (discoveryTimer != null) {
    			    discoveryTimer.cancel();
    			    discoveryTimer = null;
    			    discoveryCancelled = true;
    		    }
				this.setScreenState(0);
    		    ScreenManager.getInstance().handleScreenCommand(this, 7);
				return;
			}
			
			// A selection in the inquiry list; discoveredServices holds {address, nickname}
			// at the same index.
			if(this.screenState == 7){
				this.stopAlert();
                int selectedIdx = ((List) dsp).getSelectedIndex();
				String[] serviceRecord = (String[])discoveredServices.elementAt(selectedIdx);
				try{
				    // cmdCancel is removed while connecting and added back if the connection
				    // throws, so the list can be left again after the failure popup.
				    inquiryList.removeCommand(this.cmdCancel);
					inquiry.connectToSlave(serviceRecord[0], serviceRecord[1]);
					this.setScreenState(0);
					return;
	        	
	        	} catch(IOException e){
		            inquiryList.addCommand(this.cmdCancel);
                    // The localized message's $NICKNAME$ placeholder is filled with the chosen
                    // device's nickname.
                    String output = TextUtil.replaceAll(
                    		Localization.getString(12), 
                    		"$NICKNAME$", serviceRecord[1]);
			        new OptionPane(output);
			        return;
			    }
			}
	} else if(this.mode == 4){
	        switch(this.screenState){
	        case 0: {
                    ScreenController current = ScreenManager.getInstance().getCurrentScreen();
                    // cmdOptions toggles the look menu. If the action menu is in front, it is
                    // closed first and the look menu opens in its place. The same command also
                    // closes the background menu.
                    if (cmd == this.cmdOptions) {
                        if (current == actionMenu){
                            actionMenu = null;
                            ScreenManager.getInstance().showScreen(this);
                            current = this;
                        }
    				    if(current == this){
    				        lookMenu = new SubMenu(this, this.chatLookOptions);
    				        this.bindListener(this.cmdOptions, lookMenu);
    				        ScreenManager.getInstance().showScreen(lookMenu);
    				        return;
                        }
                        if (current != this.lookMenu && current != this.backgroundMenu) {
                            break;
                        }
                        lookMenu = null;
                        this.backgroundMenu = null;
    				    ScreenManager.getInstance().showScreen(this);
    				    return;
				    }				    
                    // cmdMenu toggles the action menu in the same way, closing the look
                    // submenu first.
                    if (cmd == this.cmdMenu) {
                        if (current == this.lookMenu){
                            lookMenu = null;
                            ScreenManager.getInstance().showScreen(this);
                            current = this;
                        }
                        if (current == this) {
                            actionMenu = new SubMenu(this, this.chatActionOptions);
                            this.bindListener(this.cmdMenu, actionMenu);
                            ScreenManager.getInstance().showScreen(actionMenu);
                            return;
                        }
                        if (current == actionMenu) {
                            actionMenu = null;
                            ScreenManager.getInstance().showScreen(this);           
                            return;
                        }
                    }
			break;
	        }
	        case 1: // status text box
	            // Pending avatar actions are flushed first, then the text is sent as a public
	            // message and only then becomes my status. If sending throws, only a log entry is
	            // written and the status stays unchanged.
	            if (cmd == this.cmdSendText) { 
                    String name = ((TextBox) dsp).getString();
                    try {
                        this.avatar.flushPendingActions();
                        chatSession.sendPublicMessage(name);				                    
                        setStatusText(name);
                        
                    } catch (Exception e) {
                        Log.error("cannot send public message");
                    }
                    
                    this.showMainMenu();
                    return;
                }
                if (cmd == this.cmdBack) {
                   showMainMenu(); 
                   return;
                }
			break;
			
	        // Any command on the emoticon screen returns to the canvas; the choice itself is made
	        // by FIRE in onKeyPressed.
	        case 2: // emoticon selection
				this.setScreenState(0);
				return;
			
			// ---------------------------------------------------------------------
            case 4: { // backgrounds from the jar
                if (cmd != List.SELECT_COMMAND && cmd != this.cmdOk) {
                    if (cmd == this.cmdCancel) { 
                        setScreenState(0);
                        return;
                    }
                    break;
                }
                // The list index is passed to ImageLoader.getBackgroundPath to get the jar path.
                // The change is saved; a failed load is ignored, and the change is still
                // broadcast.
                int selected = ((List) dsp).getSelectedIndex();
                String bgId = ImageLoader.getBackgroundPath(selected);  
                try {
                    changeBackground(bgId, 0, true);
                } catch (Exception ee) {
                }
                this.setScreenState(0);

                try {
                    chatSession.sendBackgroundChange(0, bgId);
                    return;
                } catch (Exception e) {
                    Log.error("Cannot broadcast changeBackground message");
                    return;
                }                        
            }
			// ---------------------------------------------------------------------
			case 5: { // members to add as buddy
                if (cmd != this.cmdOk && cmd != List.SELECT_COMMAND) {
                    if (cmd == this.cmdBack) { 
                        this.setScreenState(0);
                    }
                    break;
                }
                // The row text is used as the member id for getMember; createScreen(5) fills the
                // rows with each member's currentText.
                final String id = ((List) dsp).getString(((List) dsp).getSelectedIndex());
                try {
                    Vector buddies = BuddyList.getBuddies();
                    BuddyEntry buddy = chatSession.getMember(id).profile;
                    // A member already in the buddy list, by BuddyEntry.isSameBuddy, gets a popup
                    // and no request. A null profile or a lookup exception skips this check, and
                    // the request is still sent.
                    if (buddy != null) {
                        for (int i = 0; i < buddies.size(); i++) {
                            BuddyEntry buddyTemp = (BuddyEntry) buddies.elementAt(i);
                            if (BuddyEntry.isSameBuddy(buddyTemp, buddy)) {
                                new OptionPane(id + " "
                                		+ Localization.getString(49));
                                return;
                            }
                        }
                    }
                } catch (Exception ee) {
                    Log.error("Select Buddy", ee);
                }                                      
                this.setScreenState(0);
                
                // The request goes out from a new thread after a 500 ms pause, so onCommand
                // returns before the send.
                new Thread() {
                    public final void run() {
                        try {
                            Thread.sleep(500L);
                            
                        } catch (Exception e) {}
                                            
                        try {
                            chatSession.sendBuddyRequest(id, avatar.getFirstName(), 
                                    avatar.getLastName(), avatar.getPhoneNumber(), 
                                    avatar.getBirthDate());
                            
                            new OptionPane(Localization.getString(42));		                            
                        } catch (Exception ee) {
                            Log.error("Error in sending buddy request", ee);	                            
                        } 
                    }
                }.start();
                return;
			}
            // ---------------------------------------------------------------------
		    case 6: { // background images from the file system
		        if (cmd != List.SELECT_COMMAND && cmd != this.cmdOk) {
		            if (cmd == this.cmdCancel) {
		                this.setScreenState(0);
		                return;
		            }
		            break;
		        }
	            List list = (List) dsp;
	            this.setScreenState(0);
	            int selectedIdx = list.getSelectedIndex();
	            String bgFile = list.getString(selectedIdx);
				// The list shows only file names, so the full path is rebuilt under the folder
				// that createScreen(6) lists and isPictureFile accepts.
				final String fileName = "/c/mobile/picture/" + bgFile;
				
				// Decoding runs on a separate thread, apart from the command handler, and
				// OutOfMemoryError is caught and logged there. The broadcast is sent only when
				// changeBackground returns normally.
				new Thread() {
				    public final void run(){ 
	                	try {
					        changeBackground(fileName, 1, false);
	                                  
	                        try {
	                        	chatSession.sendBackgroundChange(1, fileName);
	                            
				            } catch (Exception e) {
				                Log.error("Cannot broadcast changeBackground message");
				            }
				        } catch(Exception e){  
    	                	Log.error("Error in performing background change", e);                   	

    	                } catch (OutOfMemoryError e){
							Log.error("OutOfMemoryError in performing background change", e);
    	                }
            		}
            	}.start();
            	return;
		    }
		    default:
		    	break;
		    }
   	}
    }  

    /** Handles a selection in one of the submenus. */
    public final void navigate(ScreenController source, int index) {
        // Maps a submenu row to an action by mode and by which open submenu sent it; a source that
        // matches none is ignored.
        ScreenManager manager = ScreenManager.getInstance();
        if (mode == 0) {
            if (source == actionMenu) {
                switch (index) {
                    case 0:
                        // Lobby rows: 0 hands off with screen command 2, 1 opens the invite log or
                        // a popup when it is empty, and 2 hands off with command 7.
                        manager.handleScreenCommand(this, 2);
                        break;
                    case 1:
                        manager.showScreen(this);
                        if (getInviteNames().size() == 0) {
                            new OptionPane(Localization.getString(86));
                            break;
                        }
                        showScreen(3);
                        break;
                    case 2:
                        manager.handleScreenCommand(this, 7);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (mode == 4) {
            switch (screenState) {
                case 0:
                    // Look menu rows: 0 opens emoticon selection on the canvas (state 2), and 1
                    // picks a background.
                    if (source == lookMenu) {
                        switch (index) {
                            case 0:
                                setScreenState(2);
                                manager.showScreen(this);
                                break;
                            case 1:
                                // In chat mode 2 a further submenu chooses between the jar list
                                // (row 0) and the file list (row 1); other modes go straight to
                                // the jar list.
                                if (chatMode == 2) {
                                    backgroundMenu = new SubMenu(this, this.backgroundOptions);
                                    this.bindListener(this.cmdOptions, backgroundMenu);
                                    ScreenManager.getInstance().showScreen(backgroundMenu);
                                    break;
                                }
                                showScreen(4);
                                manager.showScreen(this);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Action menu rows: 0 hands off with command 21, 1 opens the member list to
                    // add a buddy, and 2 ends the chat.
                    if (source == actionMenu) {
                        switch (index) {
                            case 0:
                                manager.showScreen(this);
                                manager.handleScreenCommand(this, 21);
                                break;
                            case 1:
                                // A full buddy list is reported with a popup, and no member list
                                // is shown.
                                if (BuddyList.isFull()) {
                                    new OptionPane(Localization.getString(23));
                                    break;
                                }
                                manager.showScreen(this);
                                showScreen(5);
                                break;
                            case 2:
                                manager.showScreen(this);
                                // suppressCommands blocks onCommand while the session is left and
                                // mode 5 is set. It is cleared again even when those steps throw,
                                // since the exception is caught.
                                suppressCommands = true;
                                try {
                                    leaveChat();
                                    setMode(5);
                                    new OptionPane(Localization.getString(28));
                                } catch (Exception e) {
                                    Log.error("end chat error", e);
                                }
                                suppressCommands = false;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Background menu rows: 0 opens the jar list and 1 opens the file list.
                    if (source == backgroundMenu) {
                        switch (index) {
                            case 0:
                                showScreen(4);
                                manager.showScreen(this);
                                return;
                            case 1:
                                showScreen(6);
                                manager.showScreen(this);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
     
    // ========================================================================
    // PRIVATE METHODS    
    // ------------------------------------------------------------------------
    
    /**
    * Resets flags and disposes the current chat session.
    */
    private void leaveChat() {
        // chatActive is cleared first and the avatar's sender detached last, both outside the try,
        // so both happen even if leave or stop throws. In that case chatMembers keeps its value.
        chatActive = false;
        
        try {
            ChatModel.chatSession.leave();            
            endChatSession();
            chatMembers = null;
            
        } catch (Exception e) {
            Log.error("Error in chatroom.leave()", e);
        } 

        Avatar.getInstance().setActionSender(null);
    }

    // ========================================================================
    // PUBLIC METHODS
    // ------------------------------------------------------------------------
    
    /** transitions to main menu */
    public final void showMainMenu() {
        screenState = 0;
        display.exitToMenu();
    }
    
    /** displays the screen of the given state */
    public final void showScreen(int state) {  
		this.screenState = state;
    	// createScreen builds a new screen on each call, so lists show the current log, members or
    	// files.
    	display.showDisplayable(this.createScreen(state));
    }
    
    /**
     * States without a case, such as 0 and 2, return null; those are canvas states reached through
     * setScreenState.
     */
    public final Screen createScreen(int state){
    	Screen result = null;
        switch(state){
            case 1:
                // The text box's limit comes from maxInputSize, which is 36 or 54 depending on
                // setChatMode.
                result = new TextBox(
                		Localization.getString(77), "", 
                		maxInputSize, TextField.ANY);
                result.addCommand(this.cmdSendText);
                result.addCommand(this.cmdBack);
            break;
	        case 3: {
	        	result  = new List(Localization.getString(75), List.IMPLICIT);
	        	Vector names = getInviteNames();
		    	// An empty log offers only cmdBack, so the select, invite and delete commands
		    	// never act on an empty list.
		    	if (names.size() == 0) {
		    		result.addCommand(this.cmdBack);
		    		break;
		    	}
		    	int size = names.size();
				for (int i = 0; i < size; i++){
					String name = (String) names.elementAt(i);
					((List) result).append(name, null);								
				}
				result.addCommand(this.cmdInvite);
		        result.addCommand(this.cmdBack);
	    	    result.addCommand(this.cmdDelete);
		    break;
	        }
			case 4: {
	            result = new List(Localization.getString(94), List.IMPLICIT);
				String[] sceneNames = Localization.getSceneNames();
				for (int i = 0; i < sceneNames.length; i++) {
				    ((List) result).append(sceneNames[i], null);
				}  
				result.addCommand(this.cmdOk);
                result.addCommand(this.cmdCancel);
		    break;			
			}
			case 5: {
		        result = new List(Localization.getString(2), List.IMPLICIT);
				Enumeration en = this.getMembers();
				if(en != null){
				    while(en.hasMoreElements()){
				        Avatar member = (Avatar) en.nextElement();
				        ((List) result).append(member.currentText, null);
				    }  
			    }
				result.addCommand(this.cmdOk);
				result.addCommand(this.cmdBack);
			break;
			}
			case 6:
                result = new List(Localization.getString(97), List.IMPLICIT);
	            try {
	                // Only .png and .jpg names are listed. A listing failure leaves an empty list
	                // that still has cmdOk and cmdCancel.
	                Vector files = Log.listFiles("/c/mobile/picture/", "*");
	                for (Enumeration e = files.elements(); e.hasMoreElements();) {
	                    String elem = (String) e.nextElement();
	                    if (elem.endsWith(".png") || elem.endsWith(".jpg")) {
	                        ((List) result).append(elem, null);
	                    }
	                }  
	            } catch (Exception e) {
	                Log.error("List User's Images", e);
	            }
				result.addCommand(this.cmdOk);
                result.addCommand(this.cmdCancel);
			break;
		    case 7:
		        // Kept in inquiryList so the discovery callbacks can fill it. It starts empty with
		        // only cmdCancel, and cmdOpen is added when results arrive.
		        result = inquiryList = new List(Localization.getString(13), List.IMPLICIT);
		    	inquiryList.setTicker(new Ticker(Localization.getString(59) + "..."));
		        result.addCommand(this.cmdCancel);
			break;
			default:
			break;
		}    	
		return result;		
    }
    
    /** Sets the screen state and shows the canvas */
    public final void setScreenState(int state) { 
        // Changes state without building a screen and shows the canvas; used for states drawn on
        // the canvas and to close list screens.
        this.screenState = state;
        display.exitToMenu();
    } 

	/**
	 * Minutes for the current index; 0 disables periodic discovery in setMode(2). Example: index 3
	 * gives 20.
	 */
	public final int getBtInterval() {
		return intervalOptions[intervalIndex];
	}

	public final boolean isMinInterval() {
		if (intervalIndex == 0) {
			return true;
		}
		return false;
	}

	public final boolean isMaxInterval() {
		// With six options the last index is 5.
		if (intervalIndex == intervalOptions.length - 1) {
			return true;
		}
		return false;
	}
	
	public final void decreaseInterval() {
		// The index stays within 0 to 5; each change is saved, so it survives a restart.
		if (intervalIndex > 0) {
			intervalIndex--;
		}
		saveSettings();
	}

	public final void increaseInterval() {
		if (intervalIndex < intervalOptions.length - 1) {
			intervalIndex++;
		}
		saveSettings();
	}
    
	/**
	 * Failures are ignored, so an unsaved value lasts only until restart.
	 */
	public final void saveSettings() {
		try {
            MainMIDlet.getInstance().storage.putInt("BTInterval", intervalIndex);
		} catch (Exception e) {}
	}
    
    // ========================================================================
    // PEER SESSION EVENT HANDLERS    
    // ------------------------------------------------------------------------
    
    public final void onPeerJoined(String sessionName, Avatar peerAvatar) { 
    	// Unless connectionState is 2 (host), a repeating alert and a popup start. A non-null
    	// popup prevents a second one, and dismissing it stops the alert and clears the field.
    	if (this.connectionState != 2 && this.popup == null) {
            startAlert();
		    this.popup = new OptionPane(Localization.getString(125), -1);
		    popup.listener = new ResultListener() {
		        public final void onResult(OptionPane source, int optionSelected) {
	                stopAlert();
		            popup = null;
	            }
		    };
    	}
    	
        Log.info(sessionName + " joins chatroom; avatar [" + peerAvatar.toString() + "]");
        // Only an outgoing or pending invitation (modes 1 to 3) moves to mode 4; in other modes
        // only the alert, popup and log happen. The response timer is cancelled so it cannot fail
        // an invitation that was accepted.
        if (mode == 1 || mode == 2 || mode == 3) {
            if (peerTimeoutTimer != null) {
                System.out.println("cancel timer " + new Date());
		        peerTimeoutTimer.cancel();
		        peerTimeoutTimer = null;
            }
            
            this.setMode(4);
        }
    }
    
    public final void onPeerRefused(String sessionName, String message) {
        Log.info(sessionName + " refuses to join chatroom. ");
        // A refusal while inviting returns to mode 0 and shows localized strings 33 and 116 as my
        // status text.
        if (mode == 1 || mode == 2 || mode == 3) {
            this.setMode(0);
            setStatusText(Localization.getString(33) + " " 
            		+ Localization.getString(116));
        }
    }
    
    public final void onPeerBusy(String sessionName, String message) {
        Log.info(sessionName + " is engaged in another session. ");
        // A busy peer ends the invitation the same way, with string 24 as my status.
        if (mode == 1 || mode == 2 || mode == 3) {
            this.setMode(0);
            setStatusText(Localization.getString(24));
        }
    }

    public final void onPeerLeft(String sessionName) {
        Log.info(sessionName + " leaves chatroom...");
        
        // The alert is stopped, and a popup naming the one who left is shown in every case.
        stopAlert();
        
        OptionPane popup = new OptionPane(sessionName + " " + Localization.getString(47));

        // When no member remains, dismissing the popup ends the chat session and shows mode 5.
        if (getMembers() != null && !getMembers().hasMoreElements()) {
            popup.listener = new ResultListener(){
                public final void onResult(OptionPane op, int i) {
                    Log.info("all has left...");
                    endChatSession();
                    setMode(5);
                    display.exitToMenu();
                }   
            };
        }
    }
    
    public final void onChatMessage(String fromUserName, String message) {
        Log.alert();
        Log.info(fromUserName + ": " + message);
        // A sender that is not a member has no avatar to show the text over.
        Avatar member = ChatModel.chatSession.getMember(fromUserName);
        if (member != null) {
            member.setText(message);
        }
    }
    
    public final void onChatAction(String fromUserName, Vector actions) {
        Log.info(fromUserName + ": [Action]" + actions);
        
        // A sender not found among members is compared with my avatar's currentText; on a match
        // its actions go to my avatar, and other unknown senders are dropped.
        Avatar member = ChatModel.chatSession.getMember(fromUserName);
        if (member != null) {
            member.queueActions(actions);
            return;
        }
        if (fromUserName.equals(avatar.currentText)) {
            avatar.queueActions(actions);
        }
    }

    /**
     * Asks the user whether to accept a buddy request and sends the answer.
     */
    public final void onBuddyRequest(
    		final String buddyName, String firstName, String lastName, 
    		String phone, Date birthDate) {
        
        Log.info("Buddy request received from [" + buddyName + "]...");            
                
        // Row 0 accepts and row 1 rejects. The listener sends the answer on whatever session is
        // current when the popup is dismissed.
        String exec[] = new String[] { 
        		Localization.getString(1), 
        		Localization.getString(32) };
        
        OptionPane popup = new OptionPane(
        		buddyName + " " + Localization.getString(3), 
        		exec);

        popup.listener = new ResultListener() {
            public final void onResult(OptionPane optionPane, int switchValue) {
                switch(switchValue){
                    case 0: // yes
                        try{                                      
                            String myFirstName = ChatModel.this.avatar.getFirstName();
                            String myLastName = ChatModel.this.avatar.getLastName();
                            String myPhone = ChatModel.this.avatar.getPhoneNumber();
                            
                            // Empty or null profile fields are replaced by a single space before
                            // sending.
                            if(myFirstName == null || myFirstName.length() == 0){
                                myFirstName = " ";
                            }
                            
                            if(myLastName == null || myLastName.length() == 0){
                                myLastName = " ";
                            }
                            
                            if(myPhone == null || myPhone.length() == 0){
                                myPhone = " ";
                            }
                            
                            ChatModel.chatSession.sendBuddyAccept(
                            		buddyName, myFirstName, myLastName, myPhone, 
                            		ChatModel.this.avatar.getBirthDate());

                        } catch(Exception e){
                            Log.error("Error sending out accept buddy message");
                        }
                    break;
                    case 1: // no
                        try{
                            ChatModel.chatSession.sendBuddyReject(buddyName);
                            
                        } catch (Exception e){
                            Log.error("Error sending out accept buddy message");
                        }
                    break;
                    default: 
                    break;
                }    
            }
        };
    }

    public final void onBuddyRejected(String buddyName){
        Log.info("Buddy request to [" + buddyName + "] rejected...");            
        new OptionPane(Localization.getString(33));
    }

    /**
     * Presents an accepted buddy request; on 'Yes' adds the buddy to the buddy list.
     */
    public final void onBuddyAccepted(
    		final String buddyName, final String firstName, final String lastName, 
    		final String phone, final Date dob) {
        
        Log.info("Buddy request to [" + buddyName + "] accepted...");
        
        String exec[] = new String[] { 
        		Localization.getString(87), 
        		Localization.getString(26) };
        
        OptionPane popup = new OptionPane(
        		Localization.getString(19), 
        		exec);
        // Only row 0 adds the buddy, built from the details the peer sent, and confirms with a
        // popup; any other choice drops them.
        popup.listener = new ResultListener() {
            public final void onResult(OptionPane optionPane, int switchValue) {
                if (switchValue == 0) {
                    System.out.println("Buddy's contact: " + phone);
                    BuddyList.add(new BuddyEntry(
                    		buddyName, firstName, lastName, 
                    		dob, phone));                        
                    new OptionPane(Localization.getString(20));
                }
            }
        };
    }
    
    /**
     * Type 0 loads a jar background by id. Type 1 accepts only a path directly inside the picture
     * folder, checked by isPictureFile, before reading the file. Backgrounds received from peers
     * are not saved, since save is false.
     */
    public final void onBackgroundChanged(int type, String location){
        switch(type){
            case 0:
                try{
                    this.changeBackground(location, 0, false);
                    Log.info("Background changed to " + location + " [from jar] ");
                } catch (Exception e){
                    Log.error("Error in performing background change; type=fs; file=" + location, e);
                }
                return;
            case 1:
                if (!isPictureFile(location)) {
                    Log.error("Unrecognized background file received: " + location);
                    return;
                }
                try{
                    this.changeBackground(location, 1, false);
                    Log.info("Background changed to " + location + " [from file system] ");                                     
                } catch(Exception e){
                    Log.error("Error in performing background change; type=fs; file=" + location, e);                                         
                }
                return;
            default:
                Log.error("Unrecognized background type received..");
                return;
        }
    }

    /** @return true if the location names a file directly inside the picture folder */
    private static boolean isPictureFile(String location) {
        String folder = "/c/mobile/picture/";
        // Example: "/c/mobile/picture/a.png" passes, while "/c/mobile/picture/sub/a.png",
        // "/c/mobile/picture/.." and the bare folder fail.
        if (location == null || !location.startsWith(folder)) {
            return false;
        }
        String name = location.substring(folder.length());
        return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    public final void onChatError(int code, int protocol) {
        Log.error("Chatroom Error: code[" + code + "], protocol[" + protocol + "]");
    }
    
    /**
     * The field is cleared in finally, so the session is null afterwards even when stop throws; a
     * new one must be created before further use.
     */
    public final void endChatSession() {
        Log.info("chat session end...");
             
        try {
            chatSession.stop();
            
        } catch (Exception e) {
            Log.error("End chat error", e);
            
        } finally {
            ChatModel.chatSession = null;
        }        
    }

    /** Starts the peer response timeout, or fails the invitation if not enabled. */
    public final void setTimeoutEnabled(boolean enable) {
		// false fails the invitation at once: a popup, leaving the chat and a return to mode 0.
		if (!enable) {
            showErrorAndLeave(Localization.getString(40));
            setMode(0);
            return;
		}
		// An earlier invitation's timer is cancelled, so each invitation gets its own 2 minutes.
		if (peerTimeoutTimer != null) {
			peerTimeoutTimer.cancel();
		}
        peerTimeoutTimer = new Timer();
        System.out.println("schedule timer " + new Date());
		// After 120000 ms (2 minutes) the task fails the invitation only if mode is still 1. A
		// reply that changed the mode, or onPeerJoined cancelling the timer, prevents that.
		peerTimeoutTimer.schedule(new TimerTask() {
			public final void run() {
			    System.out.println("check timeout " + new Date());
				if (mode == 1) {
					Log.warn("No response from " + peerNumber);
					showErrorAndLeave(Localization.getString(105));
					setMode(0);
				}
				peerTimeoutTimer = null;
			}
	    }, 120000L);
	}

	/**
	 * The popup is created before leaving; any error from leaveChat is swallowed.
	 */
	public final void showErrorAndLeave(String msg) {
        new OptionPane(msg, -1);  
        try {
            this.leaveChat();
        } catch (Exception ee) {}
	}
    
    /**
     * @return All invites in the log.
     */
    public static final Vector getInviteNames() {
    	// Mask 7 matches any entry with one of the three lowest bits set. Example: a declined
    	// invite logged with flag 4 gives 4 & 7 = 4, so it is listed.
    	return getInvitesByFlag(7);
    }
    
    /**
     * Returns display strings from InviteEntry.toString, not entries, in log order, for each entry
     * sharing a bit with flags.
     */
    public static final Vector getInvitesByFlag(int flags) {
        Vector vector = new Vector();
        Enumeration e = inviteLog.elements();
        while (e.hasMoreElements()) {
        	InviteEntry entry = (InviteEntry) e.nextElement();
        	if ((entry.flags & flags) != 0) {
        		vector.addElement(entry.toString());
            }
        }
        return vector;
    }
    
    /** Adds an invite to the top of the log, keeping at most 10 entries. */
    public static final void addInvite(InviteEntry entry) {
    	// Newest first; the loop trims from the end, so the oldest entries drop off. Example: an
    	// 11th entry leaves 10 and removes the last one. Each change is saved at once.
    	inviteLog.insertElementAt(entry, 0);
        int size;
        while ((size = inviteLog.size()) > 10) {
            inviteLog.removeElementAt(size - 1);
        }
        
        instance.saveInviteLog();
    }
    
    public static final void removeInvite(int index) {
    	// index must be valid for the log; the log is saved after each removal.
    	inviteLog.removeElementAt(index);
        instance.saveInviteLog();
    }

    /** Loads the invite log from persistent storage */
    public final void loadInviteLog() {
        System.out.println("loadInviteLog");
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        // Record layout: an int count, then for each entry the name and address as UTF strings, an
        // int of flags and a long time in milliseconds, the same layout saveInviteLog writes. A
        // missing record creates and saves an empty log.
        byte[] data = MainMIDlet.getInstance().storage.getBytes("InviteLog");
        try {
            if (data != null) {
                System.out.println("load from data...");
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                int count = dis.readInt();
                System.out.println("num of entries: " + count);
                // inviteLog is set before the entries are read, so when a truncated record throws
                // midway, the entries read so far are kept.
                inviteLog = new Vector(count);
                for (int i = 0; i < count; i++) {
                    String name = dis.readUTF();
                    String address = dis.readUTF();
                    int flags = dis.readInt();
                    Date time = new Date(dis.readLong());
                    inviteLog.addElement(new InviteEntry(this, name, address, flags, time));
                }
            } else {
                System.out.println("create new...");
                inviteLog = new Vector();
                saveInviteLog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable log starts empty rather than leaving no log at all.
            if (inviteLog == null) {
                inviteLog = new Vector();
            }
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Saves invite log to persistent storage */
    public final void saveInviteLog() {
        // Writes entries in log order. writeUTF needs non-null name and address; any failure is
        // only printed, and putRecord is then not reached, so the stored record stays as it was.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(inviteLog.size());
            
            for (int i = 0, size = inviteLog.size(); i < size; i++) {
            	InviteEntry entry = (InviteEntry) inviteLog.elementAt(i);
            	dos.writeUTF(InviteEntry.getName(entry));
            	dos.writeUTF(InviteEntry.getAddress(entry));
            	dos.writeInt(InviteEntry.getFlags(entry));
            	dos.writeLong(InviteEntry.getTime(entry).getTime());
            }
          
            // The bytes are taken from the buffer before the streams are closed.
            byte[] data = baos.toByteArray();
            
            dos.close();
            baos.close();
            
            MainMIDlet.getInstance().storage.putRecord("InviteLog", (byte)0, data);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Joins an invitation: sets chat mode 1, creates a session for the peer's address and records
     * it as peerAddress, places my avatar at (87, 52), then joins and starts the session before
     * screen command 29 shows the chat.
     */
    public final void joinChat(String peer, String peerNick, Avatar avatar) {
    	try {
	    	this.display.exitToMenu();
	    	this.setChatMode(1);
	        ChatModel.chatSession = ActionSender.create(
	        		Avatar.getInstance().getUserName(), Avatar.getInstance(), this, 
	        		new BroadcastHandler(peer));
	        ChatModel.chatSession.peerAddress = peer;
	        Avatar.getInstance().setPosition(87, 52);
	        ChatModel.chatSession.join(peerNick, peer, avatar);
	    	ChatModel.chatSession.start();
	        // show the chat screen again
	        ScreenManager.getInstance().handleScreenCommand(ScreenManager.getInstance().getCurrentScreen(), 29);
    	} catch (Exception e){
    		Log.error("Error joining chat session", e);
    	}
    }
    
    public final void declineChat(String peer, String peerName) {
    	try{
            // Without a session, a temporary one is made only to send the decline and is dropped
            // again; an existing session is reused and left in place.
            if (ChatModel.chatSession == null) {
                ChatModel.chatSession = ActionSender.create(
                		Avatar.getInstance().getUserName(), Avatar.getInstance(), this, 
                		new BroadcastHandler(peer));                
                ChatModel.chatSession.sendDecline(peer);
                ChatModel.chatSession = null;
                
            } else {
                ChatModel.chatSession.sendDecline(peer);
            }
            
        } catch (Exception e) {
            Log.error("Error sending decline message", e);
        }
    }

	/**
	 * Logs a declined invitation, shows its message and sends the refusal.
	 */
	public final void declineInvite(String address, String nickname, String content) {
		// Logged with flag 4 before anything is sent, so the invitation appears in the invite log
		// even if sending fails; sending follows the same pattern as declineChat.
		addInvite(new InviteEntry(this, nickname, address, 4));
		
		try {
			new OptionPane(nickname + ": " + content);
			  
	        if (ChatModel.chatSession == null) {
                ChatModel.chatSession = ActionSender.create(
                		Avatar.getInstance().getUserName(), Avatar.getInstance(), this, 
                		new BroadcastHandler(address));
	            ChatModel.chatSession.sendRefusal(address);
	            ChatModel.chatSession = null;
	            
	        } else {
	            ChatModel.chatSession.sendRefusal(address);
	        }
	        
		} catch (Exception e) {
            Log.error("Error sending decline message", e);
		} 
	}

	public final void onInquiryStart() {
		// Each inquiry callback returns early outside mode 2, so an event arriving after a cancel
		// or a join changes nothing.
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyStartInquiry");
		// Each new inquiry clears the previous results and list rows, removes cmdOpen and stops
		// the alert, so earlier devices are not offered again.
		discoveredServices.removeAllElements();
		if (inquiryList != null) {
			inquiryList.deleteAll();
			inquiryList.removeCommand(this.cmdOpen);
			stopAlert();
		}
	}

	public final void onInquiryAbort() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyAbortInquiry");
		// With inquiry cleared, onServiceSearchCompleted lists nothing for this search.
		inquiry = null;
	}

	public final void onInquiryStop() {
		if (mode == 2) {
			System.out.println("---------------notifyStopInquiry");
		}
	}

	public final void onDeviceDiscovered(String address, String deviceName) {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyDeviceDiscovered");
	}

	public final void onServiceSearchStart() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyStartServiceSearch");
	}

	public final void onServiceDiscovered(String address, String nickname) {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyServiceDiscovered");
		// Recorded as {address, nickname}; results are shown only when the search completes.
		discoveredServices.addElement(new String[]{address, nickname});
	}

	private void startAlert() {
		if (alertTimer == null) {
	        System.out.println("start alert");
	        alertTimer = new Timer();
	        alertTimer.scheduleAtFixedRate(new AlertTask(this), 0L, 2000L);
		}
	}
	
	private void stopAlert() {
		if (alertTimer != null) {
	        System.out.println("stop alert");
	        alertTimer.cancel();
	        alertTimer = null;
		}
	}
	
	public final void onServiceSearchCompleted(boolean found) {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyServiceSearchCompleted");
		// If the list screen is not shown yet, it is built and the alert starts; otherwise it is
		// emptied and the alert stopped. Rows are appended from discoveredServices in the same
		// order, so a selected index finds its record, and cmdOpen and the alert are added when at
		// least one service exists. A failed search clears the list.
		if (found) {
			if (inquiry != null) {
				if (screenState != 7) {
                    this.showScreen(7);
	                startAlert();
				} else {
					inquiryList.deleteAll();
					inquiryList.removeCommand(this.cmdOpen);
					stopAlert();
				}
				
				if (discoveredServices.size() > 0) {
					int size = discoveredServices.size();
					for (int i = 0; i < size; i++) {
						String[] serviceRecord = (String[]) discoveredServices.elementAt(i);
						inquiryList.append(serviceRecord[1], null);
					}
					
					inquiryList.addCommand(this.cmdOpen);
					startAlert();
				}
			}
		} else {
			if (inquiryList != null) {
				inquiryList.deleteAll();
				inquiryList.removeCommand(this.cmdOpen);
				stopAlert();
			}
		}
	}
	
	public final void onSlaveServiceStart() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyStartSlaveService");
	}

	public final void onSlaveServiceStop() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyStopSlaveService");
	}

	public final void onConnectorOpening() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyOpeningConnector");
	}

	public final void onWaitingConnection() {
		if (mode != 2) {
			return;
		}
		
		System.out.println("---------------notifyWaitingConnection");
	}

	public final boolean onAcceptConnection(String address, String name, int connectionState) {
		if (mode != 2) {
			return false;
		}
		
		System.out.println("---------------notifyAcceptAndOpenConnection");
		// Every incoming connection is accepted while in mode 2; in other modes false refuses it.
		return true;
	}

	/**
	 * The mode is recorded on every suspend, but only a Bluetooth search (mode 2) is torn down, as
	 * cmdCancel does, except that screen command 7 is not sent.
	 */
	public final void onSuspend() throws Exception {
		savedMode = mode;
		System.out.println("mode: " + mode);
		if (mode == 2) {
			stopAlert();
	        this.leaveChat();
	        if (discoveryTimer != null) {
		        discoveryTimer.cancel();
		        discoveryTimer = null;
			    discoveryCancelled = true;
	        }
	        this.setScreenState(0);
		}	
	}
	
	public final void onResume() throws Exception {
		System.out.println("resumeMode: " + savedMode);
		// Only a suspended search is restored: setMode(2) builds a new session and discovery, and
		// chat mode 2 follows. savedMode is reset first, so a second resume does nothing.
		if (savedMode == 2) {
			savedMode = -1;
			this.setMode(2);
			this.setChatMode(2);						
		}	
	}

    // ========================================================================
    // ACCESSORS
    // ------------------------------------------------------------------------

    public static final String getPeerNumber(ChatModel model) {
        return model.peerNumber;
    }

    /**
     * Static accessors let the starter threads and DiscoveryTask reach the model's private state;
     * the setters return the value they store.
     */
    public static final ActionSender setChatSession(ActionSender session) {
        ChatModel.chatSession = session;
        return session;
    }

    public static final ActionSender getChatSession() {
        return chatSession;
    }

    public static final String getBackgroundId(ChatModel model) {
        return model.backgroundId;
    }

    public static final int setBackgroundType(ChatModel model, int type) {
        model.backgroundType = type;
        return type;
    }

    public static final String getStatusText(ChatModel model) {
        return model.statusText;
    }

    public static final Avatar getAvatar(ChatModel model) {
        return model.avatar;
    }

    public static final int getConnectionState(ChatModel model) {
        return model.connectionState;
    }

    public static final void cancelAlert(ChatModel model) {
        model.stopAlert();
    }

    public static final OptionPane setPopup(ChatModel model, OptionPane popup) {
        model.popup = popup;
        return popup;
    }

    public static final MainCanvas getDisplay(ChatModel model) {
        return model.display;
    }

    public static final int getMode(ChatModel model) {
        return model.mode;
    }

    public static final Timer setPeerTimeoutTimer(ChatModel model, Timer timer) {
        model.peerTimeoutTimer = timer;
        return timer;
    }

    public static final Timer getDiscoveryTimer(ChatModel model) {
        return model.discoveryTimer;
    }

    public static final boolean setDiscoveryCancelled(ChatModel model, boolean cancelled) {
        model.discoveryCancelled = cancelled;
        return cancelled;
    }

    public static final Timer setDiscoveryTimer(ChatModel model, Timer timer) {
        model.discoveryTimer = timer;
        return timer;
    }

    public static final boolean isDiscoveryCancelled(ChatModel model) {
        return model.discoveryCancelled;
    }
}
