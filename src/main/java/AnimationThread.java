import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Timer;

/**
 * Runs the bug while BugApplet.allowAnimation holds and this is still BugApplet.animation, for
 * numIters steps (0 = until stopped). Each step runs on the event thread and, a millisecond after
 * it ends, a timer starts the next there, leaving the event thread free between steps for input
 * and painting. The handlers that suspend this thread thus never catch it inside AWT: the thread
 * itself only sleeps until the run ends.
 */
class AnimationThread extends Thread implements ActionListener {
	BugApplet applet;
	int numIters;
	int itersDone = 0;
	Timer timer = new Timer(1, this);

	AnimationThread(BugApplet a, int n) {
		applet = a;
		numIters = n;
		timer.setRepeats(false);
		// Not coalesced: a coalescing timer may drop a start that comes while the last is ending.
		timer.setCoalesce(false);
		setDaemon(true);
	}

	boolean running() {
		return BugApplet.allowAnimation && BugApplet.animation == this &&
			(numIters == 0 || itersDone < numIters);
	}

	public void actionPerformed(ActionEvent e) {
		if (!running()) return;
		applet.IterateBug();
		itersDone++;
		timer.restart();
	}

	public void run() {
		timer.start();
		while (running()) {
			try {
				sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
