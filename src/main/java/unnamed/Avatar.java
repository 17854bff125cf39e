/*
 * Models a user's avatar on a shared screen: its position, outfit item ids, a timed pose, emote
 * badges and a speech bubble, along with the code that draws it and writes it to messages. The
 * single instance returned by getInstance stands for the local user. Its moves, poses and emotes
 * are recorded by queueAction into pendingActions and handed to the static actionSender by
 * flushPendingActions, either right after a move or when checkPendingFlush finds the batch old or
 * large. Other instances come from readFrom and are driven by a per-avatar ActionThread, which
 * replays queued actions with their recorded gaps. update is meant to run once per frame: it ages
 * the emote and pose timers, steps movement by 3 pixels and expires the local bubble, while paint
 * and paintAvatar draw the layered images, the label and the badge.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor is private, so instances come only from getInstance and readFrom.
 */
public final class Avatar {
    /**
     * Pixel offsets used by paintAvatar, relative to the (x, y) it translates to; two-value arrays
     * are {x, y}.
     */
    public static final int[] originPoint = { 0, 0 };
    /**
     * Indexed by the direction paintAvatar derives for states 9 (0) and 10 (1); altOffsets places
     * the hair image and bubbleOffsets places the base image.
     */
    public static final int[][] altOffsets = { { -2, 2 }, { 1, 2 } };
    public static final int[] imageOrigin = { 12, 28 };
    public static final int[][] bubbleOffsets = { { 10, 30 }, { 27, 30 } };
    public static final int[] bodyPos = { 39, 69 };
    public static final int[] hairPos = { 39, 69 };
    public static final int[] lowerLeftPos = { 17, 66 };
    public static final int[] lowerRightPos = { 61, 66 };
    public static final int[] eyesPos = { 39, 69 };
    public static final int[] hatPos = { 39, 59 };
    public static final int[] legPos = { 39, 91 };
    public static final int[] shoePos = { 39, 92 };
    public static final int[] badgePos = { 45, -1 };
    public static final int[] sideBadgePos = { 35, 75 };
    /**
     * Cell size of the emoticon icon sheet; paintAvatar multiplies it by the emote's column and
     * row to find the source region.
     */
    public static final int[] iconSize = { 33, 33 };
    public static final int[] namePos = { 39, 120 };
    /**
     * Four-value rectangles passed as the last argument of the ImageDrawer sprite calls along with
     * a layer image; each state branch in paintAvatar chooses which rectangle goes with which
     * layer.
     */
    public static final int[] bodyRect = { 31, 27, 16, 27 };
    public static final int[] legRect = { 30, 0, 24, 27 };
    public static final int[] headRect = { 0, 0, 30, 27 };
    public static final int[] armRect = { 47, 37, 21, 17 };
    public static final int[] faceRect = { 54, 0, 24, 37 };
    public static final int[] hairRect = { 0, 27, 13, 26 };
    public static final int[] badgeRect = { 13, 27, 18, 22 };
    /**
     * Age of the last queued action, in milliseconds, beyond which checkPendingFlush sends a
     * non-empty batch even when it holds fewer than 15 entries.
     */
    public static int flushIntervalMs = 5000;
    /**
     * How long, in milliseconds, the local avatar's bubble stays up before update moves on to the
     * next queued text.
     */
    public static int idleTimeoutMs = 3000;
    /**
     * Created lazily by getInstance. An avatar records outgoing actions and times out its own text
     * only when it is this object.
     */
    private static Avatar instance;
    /**
     * Shared by every avatar; flushPendingActions passes it the local pending batch.
     */
    public static ActionSender actionSender;
    public int posX;
    public int posY;
    /**
     * Time the current left or right walk began. queueAction uses it as the interval of a stop
     * action, so the stop carries the walk's duration rather than the gap since the last action.
     */
    private long stateStartTime;
    /**
     * The x-coordinate the avatar is moving towards, or -1 if none.
     */
    private int lastTarget = -1;
    /**
     * The start methods stop the opposite direction first, so at most one of these flags is left
     * true. update steps posX while either one is set.
     */
    private boolean movingLeft;
    private boolean movingRight;
    /**
     * Set each time an action is queued; checkPendingFlush measures the batch's age from it.
     */
    public long lastActionTime;
    /**
     * Label drawn under the avatar by paintDefault. ActionThread compares it with the local
     * avatar's label to choose how each action is handled.
     */
    public String currentText = null;
    /**
     * Per-layer item ids. paintAvatar passes them to ImageLoader as the face for the base image,
     * hair for layer 1, bottom for layer 2 and shirt for layer 3.
     */
    public int faceItem = 0;
    public int hairItem = 0;
    public int shirtItem = 0;
    public int bottomItem = 0;
    /**
     * emoteId is the selected emote. emoteFrame replaces it in drawing while emoteTimer counts
     * down update ticks.
     */
    private int emoteId = 0;
    private int emoteFrame = 0;
    private int emoteTimer = 0;
    /**
     * Pose id: 0 after clearState or reset, otherwise the id stored by a set*State method (1 or 5
     * to 10). paintAvatar picks its drawing branch from it.
     */
    public int actionState;// state
    /**
     * Update ticks left in the pose. A value of -1 holds the pose until clearState; 0 means no
     * countdown is running.
     */
    private int actionTimer;
    public BuddyEntry profile;
    /**
     * Outgoing actions that actionSender has not yet accepted; access is guarded by synchronizing
     * on the vector itself.
     */
    public Vector pendingActions = new Vector();
    /**
     * lines of text
     */
    public String[] textLines = null;
    /**
     * Time the shown text was laid out, or -1 when no bubble is on a timer.
     */
    private long textStartTime = -1;
    /**
     * Texts waiting to be shown, including the overflow chunks that layoutText splits off.
     */
    private Vector textQueue = new Vector();
    /**
     * Created on the first queueActions call and reused after that.
     */
    private ActionThread actionThread;
    /**
     * Monitor that ActionThread uses for its queue and for its wait/notify.
     */
    private Object lock = new Object();
    /**
     * Emote waiting to be applied, 0 meaning none; queuedEmoteTime holds when it was set.
     */
    private int queuedEmote = 0;
    private long queuedEmoteTime;

    /**
     * Not synchronized. The first call creates the instance and loads the stored profile into it
     * before returning it; every later call returns that same object.
     */
    public final static Avatar getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new Avatar();
        AvatarStore.loadProfile(instance);
        return instance;
    }

    private Avatar() {
    }

    public final void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Horizontal screen position, 38 pixels to the right of posX, used by the movement bounds and
     * by compareWith.
     */
    public final int getScreenX() {
        return this.posX + 38;
    }

    /**
     * Replaces any earlier profile object with a new one. The phone number is kept as the
     * profile's buddyId, which getPhoneNumber returns.
     */
    public final void setProfile(String userName, String firstName, String lastName, Date birthDate, String phoneNumber) {
        this.profile = new BuddyEntry();
        this.profile.nickname = userName;
        this.profile.firstName = firstName;
        this.profile.lastName = lastName;
        this.profile.birthDate = birthDate;
        this.profile.buddyId = phoneNumber;
        // by default, show username
        this.currentText = userName;
    }

    /**
     * These getters dereference profile, so profile must have been assigned, for example by
     * setProfile, before they are called.
     */
    public final String getUserName() {
        return this.profile.nickname;
    }

    public final String getFirstName() {
        return this.profile.firstName;
    }

    public final String getLastName() {
        return this.profile.lastName;
    }

    public final Date getBirthDate() {
        return this.profile.birthDate;
    }

    public final String getPhoneNumber() {
        return this.profile.buddyId;
    }

    /**
     * Takes up to count steps of 3 pixels, skipping each step once the screen x drops below 3.
     * Every step taken queues action 3 with type 2 carrying the new posX, and the batch is sent at
     * the end. Example: from screen x 10 with count 5, steps go to 7, 4 and 1, and the last two
     * are skipped.
     */
    private void moveLeft(int count) {
        for (int i = 0; i < count; i++) {
            if (getScreenX() >= 3) {
                this.posX -= 3;
                sendAction(3, 2);
            }
        }
        flushPendingActions();
    }

    /**
     * Mirror of moveLeft with the bound MainCanvas.width - 3. Because the check comes before the
     * step, the screen x can reach the canvas width itself.
     */
    private void moveRight(int count) {
        for (int i = 0; i < count; i++) {
            if (getScreenX() <= MainCanvas.width - 3) {
                this.posX += 3;
                sendAction(4, 2);
            }
        }
        flushPendingActions();
    }

    /**
     * Far steps move up to 21 pixels, plain steps up to 15 and nudges up to 3.
     */
    public final void stepLeftFar() {
        moveLeft(7);
    }

    public final void stepRightFar() {
        moveRight(7);
    }

    public final void stepLeft() {
        moveLeft(5);
    }

    public final void stepRight() {
        moveRight(5);
    }

    public final void nudgeLeft() {
        moveLeft(1);
    }

    public final void nudgeRight() {
        moveRight(1);
    }

    /**
     * Reversing direction first stops, which for the local avatar records and sends a stop action.
     * The start time is reset only when the walk actually begins, so repeated calls keep the
     * original start.
     */
    public final void startMovingLeft() {
        if (this.movingRight) {
            stopMoving();
        }
        if (!this.movingLeft) {
            this.movingLeft = true;
            this.stateStartTime = System.currentTimeMillis();
        }
    }

    public final void startMovingRight() {
        if (this.movingLeft) {
            stopMoving();
        }
        if (!this.movingRight) {
            this.movingRight = true;
            this.stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing unless a walk is in progress. Otherwise it queues action 2 with type 2, which
     * carries the current posX and the walk's duration, and sends the batch.
     */
    public final void stopMoving() {
        if (this.movingLeft || this.movingRight) {
            this.movingLeft = false;
            this.movingRight = false;
            sendAction(2, 2);
            flushPendingActions();
        }
    }

    /**
     * Each set*State stores its pose id. With flushData the timer is -1, which update never counts
     * down, so the pose holds until clearState; without it the pose lasts 3 update ticks.
     */
    private void setWaveState(boolean flushData) {
        this.actionState = 1;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setNoneState(boolean flushData) {
        this.actionState = 9;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setLaughState(boolean flushData) {
        this.actionState = 10;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setJumpState(boolean flushData) {
        this.actionState = 5;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setSitState(boolean flushData) {
        this.actionState = 6;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setDanceState(boolean flushData) {
        this.actionState = 7;
        this.actionTimer = flushData ? -1 : 3;
    }

    private void setSpinState(boolean flushData) {
        this.actionState = 8;
        this.actionTimer = flushData ? -1 : 3;
    }

    /**
     * Clears the emote, the pose and the bubble, but leaves actionTimer, movement and queued text
     * as they are.
     */
    public final void reset() {
        this.emoteId = 0;
        this.actionState = 0;
        this.textLines = null;
        this.emoteFrame = 0;
        this.emoteTimer = 0;
    }

    /**
     * Sends the whole batch while holding its monitor, so queueAction waits meanwhile. The batch
     * is cleared only when sendActions returns true; a false result or an exception keeps every
     * action for the next attempt.
     */
    public final void flushPendingActions() {
        synchronized (this.pendingActions) {
            if (this.pendingActions.size() > 0) {
                try {
                    boolean success = actionSender.sendActions(this.pendingActions);
                    if (success) {
                        this.pendingActions.removeAllElements();
                    }
                } catch (final Exception e) {
                    Log.error("Error sending pending actions", e);
                }
            }
        }
    }

    /**
     * A null sender also empties this avatar's replay queue and its outgoing batch. The replay
     * thread itself keeps running.
     */
    public final void setActionSender(ActionSender sender) {
        actionSender = sender;
        if (sender == null) {
            stopThread();
            this.pendingActions.removeAllElements();
        }
    }

    /**
     * Unlike reset, this also zeroes actionTimer so that no countdown is left pending.
     */
    public final void clearState() {
        this.actionState = 0;
        this.actionTimer = 0;
    }

    public final void update() {
        if (this.emoteTimer > 0) {
            this.emoteTimer--;
        }
        // A queued emote is applied once it is more than 500 ms old; flushQueuedEmote then sees
        // the same age and applies it as a held pose.
        if (this.queuedEmote > 0) {
            long current = System.currentTimeMillis();
            if (current - this.queuedEmoteTime > 500) {
                flushQueuedEmote(this.queuedEmote);
            }
        }
        // Only positive timers count down, so -1 holds a pose; when the count reaches 0 the pose
        // returns to 0.
        if (this.actionTimer > 0) {
            this.actionTimer--;
            if (this.actionTimer == 0) {
                clearState();
            }
        }
        // When ActionThread has set a target, the walk stops once posX is within 3 pixels of it;
        // otherwise posX moves 3 pixels while the screen bound allows. No action is queued here.
        // Example: posX 100 with target 41 goes 97, 94, ... 43, where the distance of 2 ends the
        // walk.
        if (this.movingLeft) {
            if (this.lastTarget != -1 && Math.abs(this.posX - this.lastTarget) < 3) {
                this.lastTarget = -1;
                this.movingLeft = false;
            } else if (getScreenX() >= 3) {
                this.posX -= 3;
            }
        }
        if (this.movingRight) {
            if (this.lastTarget != -1 && Math.abs(this.posX - this.lastTarget) < 3) {
                this.lastTarget = -1;
                this.movingRight = false;
            } else if (getScreenX() <= MainCanvas.width - 3) {
                this.posX += 3;
            }
        }
        // Only the local avatar's text times out here. Other avatars keep their bubble until
        // nextText is called for them.
        if (this == getInstance() && this.textStartTime >= 0) {
            final long now = System.currentTimeMillis();
            if (now - this.textStartTime > idleTimeoutMs) {
                nextText();
            }
        }
    }

    /**
     * Sends when the batch is non-empty and either more than flushIntervalMs has passed since the
     * last queued action or 15 or more actions are waiting. Example: 3 actions, the last one
     * queued 6000 ms ago, are sent under the default 5000.
     */
    public final void checkPendingFlush() {
        long interval = System.currentTimeMillis() - this.lastActionTime;
        if (this.pendingActions.size() > 0
                && (interval > flushIntervalMs || this.pendingActions.size() >= 15)) {
            flushPendingActions();
        }
    }

    /**
     * Reach used by compareWith. The dance pose (7) widens the left side from 16 to 37 pixels, and
     * the spin pose (8) does the same for the right side.
     */
    private int getLeftBodyWidth() {
        if (this.actionState == 7) {
            return 37;
        }
        return 16;
    }

    private int getRightBodyWidth() {
        if (this.actionState == 8) {
            return 37;
        }
        return 16;
    }

    /**
     * Tests two avatars for overlap using the width of each one's facing side, and returns 0 when
     * the gap is larger than the two widths together. Equal widths return 1 if this avatar is to
     * the right and -1 otherwise, without moving anything. If this side is wider, the other avatar
     * is pushed 7 steps away and shows emote frame 2; if it is narrower, this avatar moves up to
     * 21 pixels away without queueing actions and shows the frame itself. Both push cases return
     * 0.
     */
    public final int compareWith(Avatar other) {
        int x1 = getScreenX();
        int x2 = other.getScreenX();
        boolean leftside = x1 > x2;
        int width1;
        int width2;
        if (leftside) {
            width1 = getLeftBodyWidth();
            width2 = other.getRightBodyWidth();
        } else {
            width1 = getRightBodyWidth();
            width2 = other.getLeftBodyWidth();
        }
        // Example: this avatar is dancing at screen x 100 and the other is idle at 80. The widths
        // are 37 and 16, and the gap of 20 is not above 53, so the other avatar is pushed left.
        if (Math.abs(x1 - x2) > width1 + width2) {
            return 0;
        }
        if (width1 == width2) {
            return leftside ? 1 : -1;
        } else if (width1 > width2) {
            if (leftside) {
                other.moveLeft(7);
            } else {
                other.moveRight(7);
            }
            other.setEmoteFrame(2);
            return 0;
        } else {
            if (leftside) {
                for (int i = 0; i < 7 && getScreenX() <= MainCanvas.width - 3; i++) {
                    this.posX += 3;
                }
            } else {
                for (int i = 0; i < 7 && getScreenX() >= 3; i++) {
                    this.posX -= 3;
                }
            }
            setEmoteFrame(2);
            return 0;
        }
    }

    /**
     * While emoteTimer runs, the brief emoteFrame is drawn in place of the selected emote.
     */
    public final void paint(Graphics g, String text, int x, int y) {
        paintAvatar(g, text, x, y, this.faceItem, this.hairItem,
                this.bottomItem, this.shirtItem,
                this.emoteTimer > 0 ? this.emoteFrame : this.emoteId,
                this.actionState);
    }

    public final void paintDefault(Graphics g, int x, int y) {
        paint(g, this.currentText, x, y);
    }

    /**
     * Static, so it can draw any outfit without an instance. It translates to (x, y), draws the
     * base and layer images in an order chosen by state, then the label and the emote badge, and
     * undoes the translate in finally. The layer numbers passed to getAvatarImage are 0 for the
     * base, 1 for hair, 2 for bottom and 3 for shirt.
     */
    public final static void paintAvatar(Graphics g, String text, int x, int y,
            int face, int hair, int bottom, int shirt, int emote, int state) {
        // The wave pose is drawn 15 pixels higher. The label code below shifts back by 15 so the
        // text stays at the same height.
        if (state == 1) {
            y -= 15;
        }
        boolean low = ImageLoader.isGuyFace(face); // used for switching to
                                                    // another image
        Image emoticonImage = ImageLoader.getEmoticonImage(face, emote, true);
        Image baseImage;
        // States 9 and 10 always use the plain base image. Other states prefer the face's emote
        // image and fall back to the plain image when ImageLoader returns null.
        if (state == 9 || state == 10 || emoticonImage == null) {
            baseImage = ImageLoader.getAvatarImage(low, 0, face, state);
        } else {
            baseImage = emoticonImage;
        }
        // Everything up to the finally block is drawn relative to (x, y).
        g.translate(x, y);
        try {
            ImageDrawer.resetClip(g);
            Image part1;
            Image part2;
            // A state with no case here draws no images but still gets the label and the badge.
            switch (state) {
            case 0:
                // draw body
                ImageDrawer.drawImageAt(g, baseImage, Avatar.imageOrigin[0],
                        Avatar.imageOrigin[1]);
                // draw hair
                part1 = ImageLoader.getAvatarImage(low, 1, hair, state);
                ImageDrawer.drawImageAt(g, part1, Avatar.originPoint[0],
                        Avatar.originPoint[1]);
                // draw pant
                part2 = ImageLoader.getAvatarImage(low, 2, bottom, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.legPos[0],
                        Avatar.legPos[1], Avatar.hairRect);
                // draw jacket
                part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.bodyPos[0],
                        Avatar.bodyPos[1], Avatar.bodyRect);
                break;
            case 1:
                // draw body
                ImageDrawer.drawImageAt(g, baseImage, Avatar.imageOrigin[0],
                        Avatar.imageOrigin[1]);
                // draw hair
                part1 = ImageLoader.getAvatarImage(low, 1, hair, state);
                ImageDrawer.drawImageAt(g, part1, Avatar.originPoint[0],
                        Avatar.originPoint[1]);
                // draw shoe
                part2 = ImageLoader.getAvatarImage(low, 2, bottom, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.shoePos[0],
                        Avatar.shoePos[1], Avatar.badgeRect);
                // draw hat
                part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.hatPos[0],
                        Avatar.hatPos[1], Avatar.faceRect);
                break;
            // Jump (5) and sit (6) share the base, hair and bottom layers. Each splits the shirt
            // layer between the state's image and the idle (state 0) image, with one of the two
            // parts mirrored.
            case 5:
            case 6:
                // draw body
                ImageDrawer.drawImageAt(g, baseImage, Avatar.imageOrigin[0],
                        Avatar.imageOrigin[1]);
                // draw hair
                part1 = ImageLoader.getAvatarImage(low, 1, hair, state);
                ImageDrawer.drawImageAt(g, part1, Avatar.originPoint[0],
                        Avatar.originPoint[1]);
                // draw pant
                part2 = ImageLoader.getAvatarImage(low, 2, bottom, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.legPos[0],
                        Avatar.legPos[1], Avatar.hairRect);
                // draw jacket
                if (state == 5) {
                    // jacket, hands
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawSpriteAnchored(g, part2, Avatar.eyesPos[0],
                            Avatar.eyesPos[1], Avatar.legRect);
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, 0);
                    ImageDrawer.drawMirroredSpriteAnchored(g, part2,
                            Avatar.bodyPos[0], Avatar.bodyPos[1], Avatar.bodyRect);
                } else {
                    // chest, belly
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, 0);
                    ImageDrawer.drawSpriteAnchored(g, part2, Avatar.bodyPos[0],
                            Avatar.bodyPos[1], Avatar.bodyRect);
                    // face, arms
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawMirroredSpriteAnchored(g, part2,
                            Avatar.eyesPos[0], Avatar.eyesPos[1], Avatar.legRect);
                }

                break;
            // Dance (7) and spin (8) also build the upper body from the state's shirt image and
            // the idle one. Spin mirrors its head and arm parts and puts the arm at lowerRightPos
            // instead of lowerLeftPos.
            case 7:
            case 8:
                // draw body
                ImageDrawer.drawImageAt(g, baseImage, Avatar.imageOrigin[0],
                        Avatar.imageOrigin[1]);
                // draw hair
                part1 = ImageLoader.getAvatarImage(low, 1, hair, state);
                ImageDrawer.drawImageAt(g, part1, Avatar.originPoint[0],
                        Avatar.originPoint[1]);
                // draw pant
                part2 = ImageLoader.getAvatarImage(low, 2, bottom, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.legPos[0],
                        Avatar.legPos[1], Avatar.hairRect);
                // draw upper body
                if (state == 7) {
                    // head, right arm
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawSpriteAnchored(g, part2,
                            Avatar.hairPos[0], Avatar.hairPos[1], Avatar.headRect);
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, 0);
                    ImageDrawer.drawMirroredSpriteAnchored(g, part2,
                            Avatar.bodyPos[0], Avatar.bodyPos[1], Avatar.bodyRect);
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawSpriteAnchored(g, part2,
                            Avatar.lowerLeftPos[0], Avatar.lowerLeftPos[1],
                            Avatar.armRect);
                } else {
                    // torso
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, 0);
                    ImageDrawer.drawSpriteAnchored(g, part2, Avatar.bodyPos[0],
                            Avatar.bodyPos[1], Avatar.bodyRect);
                    // head, left arm
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawMirroredSpriteAnchored(g, part2,
                            Avatar.hairPos[0], Avatar.hairPos[1], Avatar.headRect);
                    part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                    ImageDrawer.drawMirroredSpriteAnchored(g, part2,
                            Avatar.lowerRightPos[0], Avatar.lowerRightPos[1],
                            Avatar.armRect);
                }
                break;
            // For states 9 and 10, bottom and shirt are drawn first, and the base image and hair
            // go on top at the offsets for the chosen direction. State 10 passes 8192 instead of 0
            // as the final drawing argument.
            case 9:
            case 10:
                // draw pant
                int direction = state == 9 ? 0 : 1;

                part2 = ImageLoader.getAvatarImage(low, 2, bottom, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.legPos[0],
                        Avatar.legPos[1], Avatar.hairRect);
                // draw jacket
                part2 = ImageLoader.getAvatarImage(low, 3, shirt, state);
                ImageDrawer.drawSpriteFrame(g, part2, Avatar.bodyPos[0],
                        Avatar.bodyPos[1], Avatar.bodyRect);
                Image partHair = ImageLoader.getAvatarImage(low, 1, hair,
                        state);
                if (direction == 0) {
                    ImageDrawer.drawSpriteRegionTransformed(g, baseImage,
                            Avatar.bubbleOffsets[direction][0],
                            Avatar.bubbleOffsets[direction][1], 0, 0,
                            baseImage.getWidth(), baseImage.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
                    ImageDrawer.drawSpriteRegionTransformed(g, partHair,
                            Avatar.altOffsets[direction][0],
                            Avatar.altOffsets[direction][1], 0, 0,
                            partHair.getWidth(), partHair.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
                } else {
                    ImageDrawer.drawSpriteRegionTransformed(g, baseImage,
                            Avatar.bubbleOffsets[direction][0],
                            Avatar.bubbleOffsets[direction][1], 0, 0,
                            baseImage.getWidth(), baseImage.getHeight(), Graphics.TOP | Graphics.LEFT,
                            8192);
                    ImageDrawer.drawSpriteRegionTransformed(g, partHair,
                            Avatar.altOffsets[direction][0],
                            Avatar.altOffsets[direction][1], 0, 0,
                            partHair.getWidth(), partHair.getHeight(), Graphics.TOP | Graphics.LEFT,
                            8192);
                }

                break;
            default:
                break;
            }
            // draw text
            if (text != null) {
                if (state == 1) {
                    g.translate(0, 15);
                }
                // Negating the current translation gives the screen origin in translated
                // coordinates, so the clip covers the whole canvas and no clip set while drawing
                // the layers cuts off the label.
                g.setClip(-g.getTranslateX(), -g.getTranslateY(),
                        MainCanvas.width, MainCanvas.height);
                g.setColor(0xffffff);
                g.drawString(text, Avatar.namePos[0] + 1, Avatar.namePos[1] + 1,
                        Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString(text, Avatar.namePos[0], Avatar.namePos[1],
                        Graphics.TOP | Graphics.HCENTER);
                if (state == 1) {
                    g.translate(0, -15);
                }
            }

            // Emotes from 6 up select a 33 by 33 cell on a five-column icon sheet. Emote 7 gives
            // column 1 and row 1, so its source starts at (33, 33). Ids 6 to 10 draw at badgePos,
            // 11 to 20 at sideBadgePos, and larger ids draw nothing.
            if (emote >= 6) {
                int xIndex = (emote - 1) % 5;
                int yIndex = (emote - 1) / 5;
                int emoteImageX = iconSize[0] * xIndex;
                int emoteImageY = iconSize[1] * yIndex;
                if (emote >= 6 && emote <= 10) {
                    ImageDrawer.drawSpriteRegion(g,
                            ImageLoader.getEmoticonIcons(), badgePos[0],
                            badgePos[1], emoteImageX, emoteImageY, iconSize[0],
                            iconSize[1]);
                } else if (emote >= 11 && emote <= 20) {
                    ImageDrawer.drawSpriteRegion(g,
                            ImageLoader.getEmoticonIcons(), sideBadgePos[0],
                            sideBadgePos[1], emoteImageX, emoteImageY,
                            iconSize[0], iconSize[1]);
                }
            }
        } catch (Exception e) {
            // drawing errors are ignored
        } finally {
            // Undoing the translation here leaves the caller's Graphics as it was, even after an
            // exception.
            g.translate(-x, -y);
        }
    }

    /**
     * Field order is the wire format and must match readFrom: hair, face, shirt, bottom, phone
     * number, x, y, then a constant 1.
     */
    public final void writeTo(SmsMessage message) {
        message.addArg(this.hairItem);
        message.addArg(this.faceItem);
        message.addArg(this.shirtItem);
        message.addArg(this.bottomItem);
        message.addArg(getPhoneNumber());
        // x is written unchanged, and y is always written as 52 because encodePosY ignores its
        // argument.
        message.addArg(encodePosX(this.posX));
        message.addArg(encodePosY(this.posY));
        message.addArg(1);
    }

    /**
     * Only the phone number comes from the message. The other profile fields are empty strings and
     * the current date, and setProfile sets currentText to the empty user name.
     */
    public final static Avatar readFrom(SmsMessage message) {
        final Avatar avatar = new Avatar();
        avatar.hairItem = message.nextInt();
        avatar.faceItem = message.nextInt();
        avatar.shirtItem = message.nextInt();
        avatar.bottomItem = message.nextInt();
        avatar.setProfile("", "", "", new Date(), message.nextToken());
        // decodePosY returns 52 whatever value was read, so every avatar built here sits at y 52.
        avatar.setPosition(decodePosX(message.nextInt()),
                decodePosY(message.nextInt()));
        // the trailing field is read and discarded
        message.nextInt();
        return avatar;
    }

    /**
     * Lists the hair, face, shirt and bottom ids, then the position; the profile is not included.
     */
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Avatar[");
        sb.append(this.hairItem);
        sb.append(" ");
        sb.append(this.faceItem);
        sb.append(" ");
        sb.append(this.shirtItem);
        sb.append(" ");
        sb.append(this.bottomItem);
        sb.append(" (").append(this.posX).append(",").append(this.posY)
                .append(")");
        sb.append("]");
        return sb.toString();
    }

    /**
     * If the string is blank, removes the text bubble; otherwise shows the text
     * or queues it behind the text being shown.
     */
    public final void setText(String text) {
        if (text != null && text.trim().length() == 0) {
            this.textLines = null;
            // if empty text, remove text bubble if any
        } else {
            // The local avatar always replaces its bubble at once and leaves anything queued for
            // later. Other avatars queue new text while a bubble is showing, so their messages
            // appear in order.
            if (this == getInstance()) {
                layoutText(text);
                this.textStartTime = System.currentTimeMillis();
            } else {
                if (this.textLines == null) {
                    layoutText(text);
                    this.textStartTime = System.currentTimeMillis();
                } else {
                    this.textQueue.addElement(text);
                }
            }
        }
    }

    private void layoutText(String text) {
        Vector lines = new Vector();
        TextUtil.wrapText(text, lines, 100, Fonts.largeFont);
        final int maximumLineCount = 3;
        this.textLines = new String[Math.min(maximumLineCount, lines.size())];
        // directly set the first block
        for (int i = 0; i < maximumLineCount; i++) {
            if (i < lines.size()) {
                this.textLines[i] = (String) lines.elementAt(i);
            }
        }
        // separate the remaining lines if needed.
        for (int k = maximumLineCount; k < lines.size(); k += maximumLineCount) {
            StringBuffer sb = new StringBuffer();
            for (int delta = 0; delta < maximumLineCount
                    && k + delta < lines.size(); delta++) {
                sb.append(lines.elementAt(k + delta).toString());
            }
            this.textQueue.addElement(sb.toString());
        }
    }

    /**
     * @return true if anything to show
     */
    public final boolean nextText() {
        // if nothing to speak, clear the text line represents hiding itself
        this.textStartTime = -1;
        this.textLines = null;
        // Shows the oldest queued text and restarts its timer, so update keeps advancing while
        // text remains. With an empty queue the bubble stays hidden and textStartTime stays -1.
        if (this.textQueue.size() > 0) {
            layoutText((String) this.textQueue.elementAt(0));
            this.textStartTime = System.currentTimeMillis();
            this.textQueue.removeElementAt(0);
            return true;
        }
        return false;
    }

    public final boolean hasQueuedText() {
        if (this.textQueue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts the replay thread on first use. Later batches go to the same thread, which keeps the
     * actions in arrival order.
     */
    public final void queueActions(Vector destActions) {
        if (this.actionThread == null) {
            this.actionThread = new ActionThread(this);
        }
        this.actionThread.addAllPending(destActions);
    }

    /**
     * Only empties the replay queue; the thread stays alive, waiting for the next batch.
     */
    public final void stopThread() {
        if (this.actionThread != null) {
            this.actionThread.clearQueue();
        }
    }

    /**
     * Replaces any earlier queued emote and restarts its 500 ms delay.
     */
    public final void setQueuedEmote(int emote) {
        this.queuedEmote = emote;
        this.queuedEmoteTime = System.currentTimeMillis();
    }

    /**
     * Applies and sends the queued emote, as a held pose if it is older than 500 ms and with the
     * 3-tick timer otherwise, then clears it. With nothing queued it does nothing.
     */
    public final void flushQueuedEmote(int requestedEmote) {
        if (this.queuedEmote > 0) {
            boolean persist = System.currentTimeMillis()
                    - this.queuedEmoteTime > 500;
            applyAndSend(this.queuedEmote, persist);
            this.queuedEmote = 0;
        }
    }

    /**
     * Maps action ids to poses. Id 0 clears the pose; 3 and 4 take one 3-pixel step, which is also
     * queued and sent; ids without a case are only logged. flushData chooses a held pose over a
     * 3-tick one.
     */
    public final void applyAction(int actionId, boolean flushData) {
        switch (actionId) {
        case 0:
            clearState();
            break;
        case 1:
            setWaveState(flushData);
            break;
        case 3:
            moveLeft(1);
            break;
        case 4:
            moveRight(1);
            break;
        case 5:
            setJumpState(flushData);
            break;
        case 6:
            setSitState(flushData);
            break;
        case 7:
            setDanceState(flushData);
            break;
        case 8:
            setSpinState(flushData);
            break;
        case 9:
            setNoneState(flushData);
            break;
        case 10:
            setLaughState(flushData);
            break;
        default:
            Log.info("Unknown action: " + actionId);
        }
    }

    /**
     * Type 1 marks a held pose and type 0 a timed one; ActionThread reads these same values as its
     * mode.
     */
    public final void applyAndSend(int actionId, boolean flushData) {
        applyAction(actionId, flushData);
        sendAction(actionId, flushData ? 1 : 0);
    }

    /**
     * Choosing the current emote again clears it. The resulting id, which may be 0, is queued with
     * type 3, and any brief frame is cancelled.
     */
    public final void toggleEmote(int selectedEmote) {
        if (selectedEmote == this.emoteId) {
            this.emoteId = 0;
        } else {
            this.emoteId = selectedEmote;
        }
        sendAction(this.emoteId, 3);
        this.emoteFrame = 0;
        this.emoteTimer = 0;
    }

    /**
     * Shows uiIndex for 10 update ticks in place of the selected emote.
     */
    public final void setEmoteFrame(int uiIndex) {
        this.emoteFrame = uiIndex;
        this.emoteTimer = 10;
    }

    /**
     * Only the local avatar records actions, so replaying actions onto other avatars never adds to
     * the outgoing batch.
     */
    public final void sendAction(int actionId, int type) {
        if (this == getInstance()) {
            queueAction(actionId, type);
        }
    }

    /**
     * The interval is the gap since the previous queued action, or for a stop (id 2, type 2) the
     * time since the walk began; it is -1 when the batch is empty. Move and stop actions with type
     * 2 carry posX as subType, which ActionThread uses as a position or a target.
     */
    private void queueAction(int actionId, int type) {
        long now = System.currentTimeMillis();
        long timeInterval = now - this.lastActionTime;
        if (actionId == 2 && type == 2) {
            timeInterval = now - this.stateStartTime;
        }
        if (this.pendingActions.size() == 0) {
            timeInterval = -1;
        }
        this.lastActionTime = System.currentTimeMillis();
        Action action;
        synchronized (this.pendingActions) {
            action = new Action(actionId, type, timeInterval);
            if ((actionId == 2 || actionId == 3 || actionId == 4) && type == 2) {
                action.subType = encodePosX(this.posX);
            }
            this.pendingActions.addElement(action);
        }
    }

    /**
     * x is encoded and decoded unchanged, while y is always encoded and decoded as 52.
     */
    public final static int encodePosX(int x) {
        return x;
    }

    public final static int decodePosX(int sub) {
        return sub;
    }

    public final static int encodePosY(int i) {
        return 52;
    }

    public final static int decodePosY(int i) {
        return 52;
    }

    /**
     * Replay thread for one avatar. It takes actions from pendingQueue one at a time, applies them
     * to owner and sleeps between them. The constructor starts it, and its loop has no exit.
     */
    private static final class ActionThread extends Thread {

        private Vector pendingQueue;
        private final Avatar owner;

        ActionThread(Avatar owner) {
            this.owner = owner;
            this.pendingQueue = new Vector();
            start();
        }

        public final void addAllPending(Vector destActions) {
            // Appends and notifies under the owner's lock, waking run() if it waits on an empty
            // queue.
            synchronized (Avatar.getLock(this.owner)) {
                for (Enumeration e = destActions.elements(); e.hasMoreElements();) {
                    this.pendingQueue.addElement(e.nextElement());
                }
                Avatar.getLock(this.owner).notify();
            }
        }

        /**
         * Holds the same lock as run, so no action is taken while the queue is being emptied.
         */
        public final void clearQueue() {
            synchronized (Avatar.getLock(this.owner)) {
                this.pendingQueue.removeAllElements();
            }
        }

        public final void run() {
            while (true) {
                // 1.read event: the queue is checked, waited on and taken from under the owner's
                // lock, which addAllPending and clearQueue hold too.
                final Action action;
                // interval becomes the timestamp of the next queued action, and the sleep after
                // this action uses it. Each action is therefore spaced from the previous one by
                // its own recorded gap. With only one action queued there is no sleep.
                long interval = 0;
                synchronized (Avatar.getLock(this.owner)) {
                    while (this.pendingQueue.size() == 0) {
                        try {
                            // wait releases the lock so addAllPending can add and notify; the loop
                            // re-checks the size after every wake.
                            Avatar.getLock(this.owner).wait();
                        } catch (final Exception e) {
                            Log.error(e.toString(), e);
                        }
                    }
                    action = (Action) this.pendingQueue.elementAt(0);
                    if (this.pendingQueue.size() > 1) {
                        final Action nextAction = (Action) this.pendingQueue
                                .elementAt(1);
                        interval = nextAction.timestamp;
                    }
                    this.pendingQueue.removeElementAt(0);
                }
                int actionId = action.actionId;
                int mode = action.type;
                int subAction = 0;
                // Any earlier target is dropped before each action, so only the last mode 2 branch
                // below sets a new one.
                Avatar.setLastTarget(this.owner, -1);
                // 2.process
                try {
                    // When the owner shows the same label as the local avatar, the action is only
                    // applied, held if mode is 1. Otherwise each mode is handled separately below.
                    if (Avatar.getCurrentText(this.owner).equals(
                            Avatar.getCurrentText(getInstance()))) {
                        this.owner.applyAction(actionId, mode == 1);
                    } else {
                        // applyAndSend records actions only for the local avatar, so for any other
                        // owner modes 0 and 1 just apply a timed or held pose.
                        if (mode == 0) {
                            this.owner.applyAndSend(actionId, false);
                        } else if (mode == 1) {
                            this.owner.applyAndSend(actionId, true);
                        } else if (mode == 3) {
                            this.owner.toggleEmote(actionId);
                        } else if (mode == 2) {
                            if (actionId == 3) {
                                Avatar.setPosXOf(this.owner, Avatar
                                        .decodePosX(action.subType));
                            } else if (actionId == 4) {
                                Avatar.setPosXOf(this.owner, Avatar
                                        .decodePosX(action.subType));
                            } else if (actionId == 11) {
                                this.owner.startMovingLeft();
                            } else if (actionId == 12) {
                                this.owner.startMovingRight();
                            } else {
                                Avatar.setLastTarget(this.owner, Avatar
                                        .decodePosX(action.subType));
                                if (Avatar.getPosXOf(this.owner) > Avatar
                                        .getLastTargetOf(this.owner)) {
                                    this.owner.startMovingLeft();
                                } else if (Avatar.getPosXOf(this.owner) < Avatar
                                        .getLastTargetOf(this.owner)) {
                                    this.owner.startMovingRight();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.error("Error in reading pending actions: ", e);
                }
                // 3.sleep
                if (interval > 0) {
                    try {
                        Thread.sleep(interval);
                    } catch (final Exception e) {
                        Log.error(e.toString(), e);
                    }
                }
            }
        }

    }

    /**
     * Static accessors through which the nested thread reads and sets the owner's private fields.
     */
    public static final Object getLock(Avatar avatar) {
        return avatar.lock;
    }

    public static final int setLastTarget(Avatar avatar, int xx) {
        return avatar.lastTarget = xx;
    }

    public static final String getCurrentText(Avatar avatar) {
        return avatar.currentText;
    }

    public static final int setPosXOf(Avatar avatar, int decodePosX) {
        return avatar.posX = decodePosX;
    }

    public static final int getPosXOf(Avatar avatar) {
        return avatar.posX;
    }

    public static final int getLastTargetOf(Avatar avatar) {
        return avatar.lastTarget;
    }

}
