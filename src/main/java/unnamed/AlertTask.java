/*
 * Timer task whose every run calls Log.alert; ChatModel.startAlert schedules it at a fixed rate of
 * 2000 ms, and stopAlert cancels that timer.
 */
package unnamed;

import java.util.TimerTask;

public final class AlertTask extends TimerTask {
    public AlertTask(ChatModel model) {
    }

    public final void run() {
        Log.alert();
    }
}
