import java.awt.EventQueue;

/**
 * Runs the bug while BugApplet.allowAnimation holds and this is still BugApplet.animation, for
 * numIters steps (0 = until stopped). Each step runs on the event thread and schedules the next
 * one there, so the handlers that suspend this thread never catch it inside AWT; the thread itself
 * only sleeps until the run ends.
 */
class AnimationThread extends Thread {
	BugApplet applet;
	int numIters;
	int itersDone = 0;

	AnimationThread(BugApplet a, int n) {
		applet = a;
		numIters = n;
		setDaemon(true);
	}

	boolean running() {
		return BugApplet.allowAnimation && BugApplet.animation == this &&
			(numIters == 0 || itersDone < numIters);
	}

	public void run() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (!running()) return;
				applet.IterateBug();
				itersDone++;
				EventQueue.invokeLater(this);
			}
		});
		while (running()) {
			try {
				sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
