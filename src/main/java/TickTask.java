/*
 * Timer task that calls the reader's stepTimer on each run.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {
    public BookReader reader;

    public TickTask(BookReader reader) {
        this.reader = reader;
    }

    public final void run() {
        reader.stepTimer();
    }
}
