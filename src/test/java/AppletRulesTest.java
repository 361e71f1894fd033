/*
 * Checks single BugApplet rules on the live fixture: the correlation figures, the poke waveform,
 * the oscilloscope ring and the reset after the bug leaves the terrain.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class AppletRulesTest {
	@Rule public BugFixture fx = new BugFixture();
	BugApplet ap = fx.applet;


	@Test public void correlationsAreTheSeriesPearsonFiguresAndN() {
		BugApplet.messageArea.setText("");
		ap.StartCorrelations();
		// For i = 1..4 the first series has mean 2.5 and variance 1.25, and its covariance with
		// 2i+1 is 2.5, which is twice that variance.
		for (int i = 1; i <= 4; i++) ap.IncrCorrelations(i, 2 * i + 1, 5 - i);
		assertEquals(1.25, ap.x_sq, 1e-12);
		assertEquals(2.5, ap.xy_moment, 1e-12);
		ap.StopCorrelations();
		String m = BugFixture.messages();
		// 2.5 / sqrt(1.25 × 5): the covariance over the root of the product of both variances,
		// 2i+1 having variance 4 × 1.25 = 5.
		assertTrue(m, m.contains("perception =\n  1.000 = 2.500/sqrt(6.250)"));
		assertTrue(m, m.contains("output =\n  -1.000"));
		assertTrue(m, m.contains("ratio =\n  -6.021 dB"));
		assertTrue(m, m.endsWith("N = 4\n"));
		assertEquals(0, BugApplet.correlationStop, 0);
		// With no samples between start and stop, N is 0 and no figures can be given.
		ap.StartCorrelations();
		ap.StopCorrelations();
		assertTrue(BugFixture.messages().endsWith("Correlation not defined, N = 0.\n"));
	}

	@Test public void disturbanceIsASineSharpenedByPointiness() {
		BugApplet.pokePeriod = 4;
		BugApplet.pokePointiness = 0;
		// With period 4 the expected values follow sin(2πt/4): t = 1 gives 1, t = 7 gives −1, and
		// t = 1/3 gives sin(π/6) = 0.5.
		assertEquals(1, ap.DisturbanceSize(1), 1e-12);
		assertEquals(-1, ap.DisturbanceSize(7), 1e-12);
		assertEquals(Math.sin(Math.PI / 6), ap.DisturbanceSize(1.0 / 3), 1e-12);
		BugApplet.pokePointiness = 0.5;
		// At pointiness 0.5 the sine 0.5 becomes sqrt(0.5), as though its size were raised to the
		// power 1 − pointiness with its sign kept.
		assertEquals(Math.sqrt(0.5), ap.DisturbanceSize(1.0 / 3), 1e-12);
		BugApplet.pokePointiness = 1;
		// At pointiness 1 a nonzero sine becomes ±1, so t = 2.5, with sine −0.707, gives −1, while
		// t = 0 must stay at 0.
		assertEquals(-1, ap.DisturbanceSize(2.5), 1e-12);
		assertEquals(0, ap.DisturbanceSize(0), 0);
		// A zero period must give no disturbance at all.
		BugApplet.pokePeriod = 0;
		assertEquals(0, ap.DisturbanceSize(1), 0);
	}

	@Test public void oscilloscopeWritesARingOfChannels() {
		OscilloscopeCanvas o = new OscilloscopeCanvas(fx.bug(), 2.5);
		assertEquals(4, o.channelLength);
		o.acceptPoint(null, 0, 40);
		// Channel MAXCHANNELS must be accepted without throwing.
		o.acceptPoint(null, OscilloscopeCanvas.MAXCHANNELS, 1);
		// Four steps on a ring of length 4 bring channelPos back to 0.
		for (int i = 0; i < 4; i++) o.stepTime(null);
		assertEquals(0, o.channelPos);
		// 40 on channel 0 is stored as 0.5, the same division by 80 that JobsTest expects for the
		// height perception.
		assertEquals(0.5, o.dataY[0][0], 0);
		// clear drops the channel arrays themselves, not only their contents.
		o.clear();
		assertNull(o.dataY[0]);
	}

	@Test public void leavingTheTerrainPutsTheBugBackAtItsStart() {
		Bug bug = fx.bug();
		double h = fx.height();
		// At x = 805 and moving +3, one step must put the bug back at its start, x = −290, with
		// zero x velocity and its height within 0.1 of before.
		bug.translation.xyz[0] = 805;
		bug.velocity.xyz[0] = 3;
		fx.steps(1);
		assertEquals(-290, bug.translation.xyz[0], 1e-9);
		assertEquals(0, bug.velocity.xyz[0], 0);
		assertEquals(h, fx.height(), 0.1);
	}
}
