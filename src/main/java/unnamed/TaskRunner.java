/*
 * Runs one of several periodic callbacks on a java.util.Timer thread, picking the target method by
 * a kind code fixed at construction.
 */
package unnamed;

import java.util.TimerTask;

public final class TaskRunner extends TimerTask {
    private Object target = null;
    private byte kind = 0;

    public TaskRunner(int kind, Object target) {
        this.kind = (byte)kind;
        this.target = target;
    }

    /**
     * An exception escaping run would end the Timer's thread and its other tasks, so every
     * Throwable is swallowed; unknown kinds do nothing.
     */
    public final void run() {
        try {
            switch(this.kind) {
                case 0:
                    ((Network)this.target).poll();
                    return;
                case 1:
                    ((App)this.target).onTimer();
                    return;
                case 2:
                    ((Renderer)this.target).notifyClient();
                    return;
                case 4:
                    App.flushAll();
                    return;
                case 3:
                    ((DownloadScreen)this.target).onTick();
                default:
            }
        } catch (Throwable ignored) {
        }
    }
}
