import java.util.TimerTask;

public class TickTask extends TimerTask {
    public BookReader manager;

    public TickTask(BookReader instance) {
        manager = instance;
    }

    public final void run() {
        manager.stepTimer();
    }
}
