/*
 * Checks PIDController through the Controller cycle: at() feeds a perception and a time and then
 * calls update, and each test compares the output and the accumulated error with values worked out
 * by hand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ControllerTest {

	static PIDController at(PIDController c, double perception, double time) {
		c.acceptPerception(perception);
		c.acceptTime(time);
		c.update();
		return c;
	}

	@Test public void outputTakesTheErrorsSignWithDerivativeAndLeakyIntegral() {
		PIDController c = new PIDController(2, 0.5, 1, 0.5);
		c.acceptReference(10);
		at(c, 4, 0.1);
		assertEquals(6, c.error(), 0);
		// From time 0 to 0.1, error 6 gives 2 × 6 = 12 proportional, 0.5 × 6 / 0.1 = 30
		// derivative, and an integral of 6 × 0.1 = 0.6.
		assertEquals(2 * 6 + 0.5 * 6 / 0.1 + 0.6, c.output, 1e-9);
		at(c, 12, 0.3);
		// Over the 0.2 step the earlier 0.6 decays by exp(−0.5 × 0.2) and then gains the new error
		// −2 times 0.2.
		double sum = 0.6 * Math.exp(-0.5 * 0.2) - 2 * 0.2;
		assertEquals(sum, c.accumulatedError, 1e-12);
		assertEquals(2 * -2 + 0.5 * (-2 - 6) / 0.2 + sum, c.output, 1e-9);
	}

	@Test public void outputHoldsWhenTimeStandsIsClampedAndZeroWhenDisabled() {
		PIDController c = new PIDController(50, 0, 0, 0);
		c.acceptReference(100);
		at(c, 0, 1);
		assertEquals(PIDController.MAXABSOUTPUT, c.output, 0);
		at(c, 99, 1);
		assertEquals(PIDController.MAXABSOUTPUT, c.output, 0);
		c.enable(false);
		at(c, 99, 2);
		assertEquals(0, c.output, 0);
	}
}
