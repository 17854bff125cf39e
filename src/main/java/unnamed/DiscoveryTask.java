/*
 * Runs on the timer that setMode(2) schedules when the interval is nonzero. Each run starts a
 * session discovery, then sleeps in 30-second steps until ChatModel's discoveryCancelled flag is
 * set or 3 minutes pass. On timeout it stops the session, provided the timer field is still set.
 * With no session, the task cancels its own timer instead. It shares state with ChatModel only
 * through the static accessors.
 */
package unnamed;

import java.util.Date;
import java.util.TimerTask;

/**
 * Bluetooth discovery task. Starts an inquiry and stops it
 * after 3 minutes unless cancelled before.
 */
public final class DiscoveryTask extends TimerTask {

    private final ChatModel model;

    public DiscoveryTask(ChatModel model) {
        this.model = model;
    }

    public final void run() {
        final int maxDuration = 3 * 60 * 1000;
        final int interval = 30000;
        long start = System.currentTimeMillis();
        long end = start + maxDuration;

        if (ChatModel.getChatSession() == null) {
            Log.info("chatroom already stopped");
            try {
                if (ChatModel.getDiscoveryTimer(model) != null) {
                    Log.info("discovery cancelled..." + new Date());
                    ChatModel.getDiscoveryTimer(model).cancel();
                    ChatModel.setDiscoveryCancelled(model, false);
                    ChatModel.setDiscoveryTimer(model, null);
                }
            } catch (Exception e) {
                Log.error("BackgroundDiscoveryTask stop error...", e);
            }

            return;
        }

        try {
            Log.info("start discovery..." + new Date());
            ChatModel.getChatSession().startDiscovery();
            // The flag is read only between sleeps, so a cancel can take up to 30000 ms to be
            // noticed.
            while (!ChatModel.isDiscoveryCancelled(model)
                    && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(interval);
                } catch (Exception e) {
                }
            }

            if (ChatModel.isDiscoveryCancelled(model)) {
                Log.info("discovery cancelled..." + new Date());
                // The flag is reset once consumed, so the next discovery timer starts clean.
                ChatModel.setDiscoveryCancelled(model, false);
                ChatModel.setDiscoveryTimer(model, null);
                return;
            }

            if (ChatModel.getDiscoveryTimer(model) != null) {
                Log.info("stop discovery..." + new Date());
                ChatModel.getChatSession().stop();
            }

        } catch (Exception e) {
            Log.error("BackgroundDiscoveryTask error...", e);
        }
    }
}
