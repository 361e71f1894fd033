/*
 * Builds the applet on the event thread before each test and waits for its first paint. Its
 * helpers drive controls, step the simulation, read the bug and count pixels. Slider settings are
 * captured once, when the class loads, and written back after every test.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import org.junit.rules.ExternalResource;

/**
 * A JUnit rule: BugApplet in a shown Frame after init(), as the applet viewer opens it, with its
 * handlers fired on the event thread by the real components. Afterwards it puts back the settings
 * that the sliders keep in static fields.
 */
class BugFixture extends ExternalResource {
	/**
	 * Read at class load, before any test moves a slider, so every test restores the same starting
	 * values.
	 */
	static final double[] SETTINGS = settings();

	Frame frame = new Frame("BugApplet");
	BugApplet applet = new BugApplet();

	protected void before() {
		onEventThread(new Runnable() {
			public void run() {
				applet.setPreferredSize(new Dimension(1000, 800));
				frame.add(applet);
				applet.init();
				frame.pack();
				frame.setVisible(true);
			}
		});
		// The canvas makes its buffers at its first paint.
		for (int i = 0; i < 200 && applet.bugCanvas.offScreen == null; i++) {
			try {
				// Polls every 10 ms for at most two seconds; an interrupt ends the wait early.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	static double[] settings() {
		// The order here fixes the indices s[0] to s[10] that after() reads back.
		return new double[] {BugApplet.delta_t, BugApplet.pokeInterval, BugApplet.pokePeriod,
			BugApplet.pokeForce, BugApplet.pokeTorque, BugApplet.pokePointiness,
			BugApplet.correlationInterval, BugApplet.walkInterval, Bug.disturbForceScale,
			Bug.disturbTorqueScale, Bug.disturbLeakage};
	}

	protected void after() {
		onEventThread(new Runnable() {
			public void run() {
				applet.stop();
				frame.dispose();
			}
		});
		double[] s = SETTINGS;
		BugApplet.delta_t = s[0]; BugApplet.pokeInterval = s[1]; BugApplet.pokePeriod = s[2];
		BugApplet.pokeForce = s[3]; BugApplet.pokeTorque = s[4]; BugApplet.pokePointiness = s[5];
		BugApplet.correlationInterval = s[6]; BugApplet.walkInterval = s[7];
		Bug.disturbForceScale = s[8]; Bug.disturbTorqueScale = s[9]; Bug.disturbLeakage = s[10];
		// showForces is set back to true rather than to a captured value.
		BugApplet.showForces = true;
	}

	static void onEventThread(Runnable r) {
		try {
			// invokeAndWait blocks until r has run, so each helper returns only after the handler
			// has finished; it must not be called from the event thread itself.
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			// For an InvocationTargetException the cause is what r threw, such as a failed
			// assertion, so that becomes the test's failure.
			throw new RuntimeException(e.getCause());
		}
	}

	void click(final Button b) {
		onEventThread(new Runnable() {
			public void run() {
				// Calls the applet's listener directly, with the button's label as the command,
				// instead of pressing the button.
				applet.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
			}
		});
	}

	void tick(final Checkbox c, final boolean on) {
		onEventThread(new Runnable() {
			public void run() {
				// The state is set before the event so that the box and the event agree.
				c.setState(on);
				applet.itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c,
					on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			}
		});
	}

	void slide(final Scrollbar s, final int value) {
		onEventThread(new Runnable() {
			public void run() {
				// The bar is moved too, so that its value matches the event's.
				s.setValue(value);
				applet.adjustmentValueChanged(new AdjustmentEvent(s,
					AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));
			}
		});
	}

	void card(int index) {
		// Picks a control card by ticking its selector box.
		tick(applet.cardSelectorBoxes[index], true);
	}

	void steps(final int n) {
		onEventThread(new Runnable() {
			public void run() {
				// All n steps run as one event-thread task, so no painting or input comes between
				// them.
				for (int i = 0; i < n; i++) applet.IterateBug();
			}
		});
	}

	Bug bug() {
		return applet.theBug;
	}

	double height() {
		return bug().terrain.HeightAboveGround(bug().translation);
	}

	static String messages() {
		return BugApplet.messageArea.getText();
	}

	// Pixels of the given colour in the animation view as last drawn.
	int pixels(int rgb) {
		BufferedImage im = (BufferedImage) applet.bugCanvas.offScreen;
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++)
				if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
		return n;
	}
}
