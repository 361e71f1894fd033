/*
 * Drives BugApplet from end to end through its own handlers, as a user would. Each test clicks
 * buttons, ticks boxes or moves sliders, then either steps the simulation on the event thread or
 * lets the animation run. It then checks the bug, the labels, the oscilloscope data or pixels of
 * the drawn view. Most results sit in static fields, such as Bug.globalTime and
 * BugApplet.messageArea, which is why the fixture restores the slider settings after each test.
 */
import static org.junit.Assert.*;

import java.awt.Label;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;

// One test a job of shared/JOBS.md, through BugApplet's own handlers.
public class JobsTest {
	@Rule public BugFixture fx = new BugFixture();
	BugApplet ap = fx.applet;

	/**
	 * Polls every 25 ms, for about five seconds at most, until the running animation's globalTime
	 * reaches time, and fails if it never does.
	 */
	void waitFor(double time) throws InterruptedException {
		for (int i = 0; i < 200 && Bug.globalTime < time; i++) Thread.sleep(25);
		assertTrue("time passes " + time, Bug.globalTime >= time);
	}

	@Test public void opensOnTheStaircaseWithItsPanels() {
		assertTrue(ap.bugCanvas.isShowing());
		assertTrue(ap.bugCanvas.terrainImage != null);
		assertTrue(fx.bug().terrain instanceof Staircase);
		// The staircase start is x = −290, the same point that reset and a change back to the
		// staircase return to.
		assertEquals(-290, fx.bug().translation.xyz[0], 1e-9);
		for (int i = 0; i < Bug.numArms; i++) assertTrue(fx.bug().arms[i].groundContact);
		assertTrue(ap.pokeButtons[5].isShowing() && ap.zoomScroll.isShowing() && ap.runButton.isShowing());
		assertTrue(fx.messages().startsWith("BugApplet version 1.2"));
		assertTrue(ap.cardsPanels[BugApplet.PAR_INDEX].isShowing());
		// The parameter card holds three components for each parameter.
		assertEquals(3 * BugApplet.NUM_PARAMETERS, ap.cardsPanels[BugApplet.PAR_INDEX].getComponentCount());
		// The step length starts at 0.005 and is shown as such.
		assertEquals("0.005", ap.parameterLabel[BugApplet.ANIM_DELTA_PARAM].getText());
	}

	@Test public void runGoesOnWhileOtherControlsWorkAndStops() throws Exception {
		// Run starts an AnimationThread and relabels the button Stop.
		fx.click(ap.runButton);
		assertEquals("Stop", ap.runButton.getLabel());
		waitFor(0.05);
		// A card change, a poke and a slider move arrive while steps are running, and the run must
		// carry on through them.
		fx.card(BugApplet.TOP_INDEX);
		fx.click(ap.pokeButtons[BugApplet.HT_BUTTON]);
		fx.slide(ap.headingScroll, 90);
		assertTrue(ap.cardsPanels[BugApplet.TOP_INDEX].isShowing());
		waitFor(Bug.globalTime + 0.05);
		assertTrue(BugApplet.HaveAnimation());
		assertTrue(BugApplet.timeLabel.getText().startsWith("Time "));
		assertFalse("0.0 fr/sec".equals(BugApplet.frameRateLabel.getText()));
		// Held so that the thread can still be joined after Stop.
		AnimationThread run = BugApplet.animation;
		fx.click(ap.runButton);
		assertEquals("Run", ap.runButton.getLabel());
		// The thread's loop checks running() every 50 ms, so it should end well within the second;
		// after that globalTime must stay fixed.
		run.join(1000);
		assertFalse(run.isAlive());
		double t = Bug.globalTime;
		Thread.sleep(200);
		assertEquals(t, Bug.globalTime, 0);
		assertFalse(BugApplet.HaveAnimation());
	}

	@Test public void stepIsOneTickOfAnimStep() {
		fx.click(ap.stepButton);
		// One step adds delta_t, 0.005 at the start, and the label shows it with three decimals.
		assertEquals("Time 0.005", BugApplet.timeLabel.getText());
		assertEquals(0.005, Bug.globalTime, 1e-12);
	}

	@Test public void standsUnderControlAndSinksWithoutTheHeightLoop() {
		double h0 = fx.height();
		// 2000 steps of 0.005 are 10 simulated seconds, after which the height must be within 0.1
		// of where it started.
		fx.steps(2000);
		assertEquals(h0, fx.height(), 0.1);
		fx.card(BugApplet.TOP_INDEX);
		// With the height loop off, the body must sink below 6.
		fx.tick(BugApplet.enabled2Checkbox[Bug.HEIGHT_DF], false);
		fx.steps(2000);
		assertTrue("sinks " + fx.height(), fx.height() < 6);
	}

	@Test public void pokeAppliesItsDisturbanceForPokeTime() {
		// With the poke interval slider at 1, the height poke must report a downward force of −5
		// and push the constant force's y below zero.
		fx.slide(ap.parameterScroll[BugApplet.POKE_INT_PARAM], 1);
		fx.click(ap.pokeButtons[BugApplet.HT_BUTTON]);
		assertTrue(fx.messages().endsWith("Poke force(1) = -5.000, pointiness = 0.000\n"));
		fx.steps(10);
		assertTrue(Bug.constDisturbingForce.xyz[1] < 0);
		// After 210 steps in all, 1.05 s at 0.005, the poke must be over and its force back to
		// exactly zero.
		fx.steps(200);
		assertTrue(fx.messages().endsWith("Poke force and torque = 0\n"));
		assertEquals(0, Bug.constDisturbingForce.length(), 0);
		// A heading poke must give a positive torque about y.
		fx.click(ap.pokeButtons[BugApplet.HDG_BUTTON]);
		fx.steps(10);
		assertTrue(fx.messages().contains("Poke torque(1) = 100.000"));
		assertTrue(Bug.constDisturbingTorque.xyz[1] > 0);
	}

	@Test public void correlationsReportFiniteFigures() {
		fx.click(ap.pokeButtons[BugApplet.HT_BUTTON]);
		fx.click(ap.corrButton);
		assertTrue(fx.messages().contains("Calculating correlation"));
		fx.steps(1205);
		String m = fx.messages();
		// Each figure is parsed from the message text, so it must be a number and not NaN.
		for (String s : new String[] {"perception =\n  (\\S+) ", "output =\n  (\\S+) ", "ratio =\n  (\\S+) dB"}) {
			Matcher r = Pattern.compile(s).matcher(m);
			assertTrue(s, r.find());
			assertFalse(s, Double.isNaN(Double.parseDouble(r.group(1))));
		}
		Matcher n = Pattern.compile("N = (\\d+)").matcher(m);
		assertTrue(n.find());
		// After 1205 steps N must be within 2 of 1200, so nearly every step adds a sample.
		assertEquals(1200, Integer.parseInt(n.group(1)), 2);
	}

	@Test public void resetBugPutsItBackAtTimeZero() {
		double y0 = fx.bug().translation.xyz[1];
		fx.click(ap.pokeButtons[BugApplet.FWD_BUTTON]);
		fx.steps(300);
		// initGeom must undo a forward poke and 300 steps: time and its label back to zero, the
		// bug at its start and the oscilloscope channels dropped.
		fx.click(ap.initGeomButton);
		assertEquals(0, Bug.globalTime, 0);
		assertEquals("Time 0.000", BugApplet.timeLabel.getText());
		assertEquals(-290, fx.bug().translation.xyz[0], 1e-9);
		assertEquals(y0, fx.bug().translation.xyz[1], 1e-9);
		assertNull(ap.oscilloscopeCanvas.dataY[0]);
	}

	@Test public void viewSlidersMoveTheCameraAndResetViewPutsThemBack() {
		fx.click(ap.initViewButton);
		// v0 is the projection's own object, and Equals compares components, so the reset must
		// bring back the same values.
		Coord3 v0 = ap.projection.v;
		double scale0 = ap.projection.scale;
		fx.slide(ap.headingScroll, 100);
		fx.slide(ap.pitchScroll, -60);
		assertFalse(v0.Equals(ap.projection.v));
		fx.slide(ap.zoomScroll, 60);
		// Zoom 60 must shrink the scale.
		assertTrue(ap.projection.scale < scale0);
		fx.click(ap.initViewButton);
		assertTrue(v0.Equals(ap.projection.v));
		assertEquals(scale0, ap.projection.scale, 0);
	}

	@Test public void clearMessagesEmptiesTheArea() {
		fx.click(ap.clearMessagesButton);
		assertEquals("", fx.messages());
		// After clearing, the next message must open the area.
		fx.click(ap.pokeButtons[BugApplet.HT_BUTTON]);
		assertTrue(fx.messages().startsWith("Poke force(1)"));
	}

	@Test public void oscilloscopePlotsTheHeightLoop() {
		fx.tick(ap.displaySelectorBoxes[BugApplet.OSCILLOSCOPE_DISPLAY], true);
		assertTrue(ap.oscilloscopeCanvas.isShowing());
		fx.click(ap.pokeButtons[BugApplet.HT_BUTTON]);
		fx.steps(50);
		OscilloscopeCanvas o = ap.oscilloscopeCanvas;
		Controller c = fx.bug().bodyController[Bug.HEIGHT_DF];
		// channelPos indexes the values from the latest step, and each channel stores its value
		// divided by a fixed scale: 80, 4, 30, 12 and 10.
		int t = o.channelPos;
		assertEquals(c.perception / 80, o.dataY[0][t], 1e-12);
		assertEquals(c.output / 4, o.dataY[1][t], 1e-12);
		assertEquals(c.error() / 30, o.dataY[2][t], 1e-12);
		assertEquals(Bug.totalDisturbingForce.xyz[1] / 12, o.dataY[3][t], 1e-12);
		// Nonzero, so that the force channel is not matched by zero alone.
		assertTrue(Bug.totalDisturbingForce.xyz[1] != 0);
		assertEquals(BugApplet.totalError / 10, o.dataY[4][t], 1e-12);
		// Switching back must show the animation canvas again.
		fx.tick(ap.displaySelectorBoxes[BugApplet.ANIMATION_DISPLAY], true);
		assertTrue(ap.bugCanvas.isShowing());
	}

	@Test public void showForcesShowsAndHidesTheArrows() {
		// 0x207f20 is the colour counted as the torque arrows: some pixels must have it when
		// forces are shown, and none when they are hidden.
		int torqueArrow = 0x207f20;
		assertTrue(fx.pixels(torqueArrow) > 0);
		fx.tick(ap.forceCheckbox, false);
		assertEquals(0, fx.pixels(torqueArrow));
		fx.tick(ap.forceCheckbox, true);
		assertTrue(fx.pixels(torqueArrow) > 0);
	}

	@Test public void everyControlCardShowsItsTable() {
		for (int i = 0; i < BugApplet.NUM_CARDS; i++) {
			fx.card(i);
			assertTrue(BugApplet.panelNames[i], ap.cardsPanels[i].isShowing());
			assertTrue(ap.cardsPanels[i].getComponentCount() > 3);
			// Every card except the parameter card starts with a label that bears its panel name.
			if (i != BugApplet.PAR_INDEX)
				assertEquals(BugApplet.panelNames[i], ((Label) ap.cardsPanels[i].getComponent(0)).getText());
		}
		fx.card(BugApplet.TOP_INDEX);
		assertSame(ap.cardsPanels[BugApplet.TOP_INDEX], BugApplet.reference2Panel[0].getParent());
	}

	@Test public void referenceSlidersSetTheLoopsAndTheBugFollowsHeight() {
		fx.card(BugApplet.TOP_INDEX);
		// Slider value 60 gives a height reference of 24, shown with two decimals, and after 10 s
		// of steps the body must stand within 0.5 of it.
		fx.slide(BugApplet.reference2Scroll[Bug.HEIGHT_DF], 60);
		assertEquals(24, fx.bug().bodyController[Bug.HEIGHT_DF].reference, 1e-9);
		assertEquals("24.00", BugApplet.reference2Label[Bug.HEIGHT_DF].getText());
		fx.steps(2000);
		assertEquals(24, fx.height(), 0.5);
		fx.card(BugApplet.ELB_INDEX);
		fx.slide(BugApplet.reference1Scroll[2][Arm.ELB], 75);
		assertEquals("0.79", BugApplet.reference1Label[2][Arm.ELB].getText());
	}

	@Test public void enabledBoxesSwitchLoopsAndBracketTheirValues() {
		fx.card(BugApplet.TOP_INDEX);
		fx.tick(BugApplet.enabled2Checkbox[Bug.ROLL_DF], false);
		assertFalse(fx.bug().bodyController[Bug.ROLL_DF].enabled);
		// A disabled loop shows its value in parentheses, and re-enabling it removes them, as the
		// foot box shows below.
		assertTrue(BugApplet.perception2Label[Bug.ROLL_DF].getText().startsWith("("));
		fx.card(BugApplet.SHY_INDEX);
		fx.tick(BugApplet.enabled1Checkbox[1][Arm.S_H], false);
		assertFalse(fx.bug().armJointVelController[1][Arm.S_H].enabled);
		assertTrue(BugApplet.output1Label[1][Arm.S_H].getText().startsWith("("));
		fx.card(BugApplet.FEET_INDEX);
		fx.tick(BugApplet.footEnabledCheckbox[3][Bug.LONGIT_FOOT], false);
		assertFalse(fx.bug().footController[3][Bug.LONGIT_FOOT].enabled);
		assertTrue(BugApplet.footOutputLabel[3][Bug.LONGIT_FOOT].getText().startsWith("("));
		fx.tick(BugApplet.footEnabledCheckbox[3][Bug.LONGIT_FOOT], true);
		assertTrue(fx.bug().footController[3][Bug.LONGIT_FOOT].enabled);
		assertFalse(BugApplet.footOutputLabel[3][Bug.LONGIT_FOOT].getText().startsWith("("));
	}

	@Test public void gainSlidersSetBodyFootAndJointGains() {
		fx.card(BugApplet.TOPPAR_INDEX);
		fx.slide(ap.controlParamScroll[Bug.RIGHT_DF][PIDController.PROP_FACTOR], 50);
		// Slider 50 must give the body loop a first gain of exactly 50.
		assertEquals(50, ((PIDController) fx.bug().bodyController[Bug.RIGHT_DF]).controlParams[0], 1e-9);
		fx.card(BugApplet.FEET_PARAM_INDEX);
		// A foot-gain slider acts on every arm: 50 on index 1 must set controlParams[2] to 10 on
		// each arm's foot controller 1, while controller 0 keeps 0.
		fx.slide(ap.footControlParamScroll[1][PIDController.INTEG_FACTOR], 50);
		fx.card(BugApplet.PAR_INDEX);
		// Leak slider 20 must set controlParams[3] of every joint loop to 1.
		fx.slide(ap.parameterScroll[BugApplet.LEAK_PARAM], 20);
		for (int i = 0; i < Bug.numArms; i++) {
			assertEquals(10, ((PIDController) fx.bug().footController[i][1]).controlParams[2], 1e-9);
			assertEquals(0, ((PIDController) fx.bug().footController[i][0]).controlParams[2], 1e-9);
			for (int j = 0; j < 3; j++)
				assertEquals(1, ((PIDController) fx.bug().armJointVelController[i][j]).controlParams[3], 1e-9);
		}
	}

	@Test public void simulationParameterSlidersSetTheirValues() {
		// Thirteen slider values applied in parameter order from MASS_PARAM; the asserts below
		// give the value each one must map to.
		int[] values = {49, 10, 10, 20, 9, 3, 50, 75, 25, 10, 10, 50, 20};
		for (int i = 0; i < values.length; i++)
			fx.slide(ap.parameterScroll[BugApplet.MASS_PARAM + i], values[i]);
		assertEquals(0.5, fx.bug().mass, 1e-9);
		assertEquals(10, Bug.disturbForceScale, 1e-9);
		assertEquals(10, Bug.disturbTorqueScale, 1e-9);
		assertEquals(0.01, Bug.disturbLeakage, 1e-9);
		assertEquals(0.01, BugApplet.delta_t, 1e-9);
		assertEquals(3, BugApplet.AnimationInterval);
		assertEquals("3", ap.parameterLabel[BugApplet.ANIM_REDRAW_PARAM].getText());
		assertEquals(100, BugApplet.correlationInterval, 1e-9);
		assertEquals(5, BugApplet.pokeForce, 1e-9);
		assertEquals(-50, BugApplet.pokeTorque, 1e-9);
		assertEquals(10, BugApplet.pokePeriod, 1e-9);
		assertEquals(10, BugApplet.pokeInterval, 1e-9);
		assertEquals(0.5, BugApplet.pokePointiness, 1e-9);
		assertEquals(0.2, BugApplet.walkInterval, 1e-9);
		// With delta_t now 0.01, one Step must advance globalTime by 0.01.
		fx.click(ap.stepButton);
		assertEquals(0.01, Bug.globalTime, 1e-12);
		// Nonzero disturbance scales must give a nonzero random force and torque after one step.
		assertTrue(Bug.randomDisturbingForce.length() > 0 && Bug.randomDisturbingTorque.length() > 0);
	}

	@Test public void goalSlidersMoveTheLandmarkDrawnAsABlackBlob() {
		fx.slide(ap.parameterScroll[BugApplet.GOAL_X_PARAM], 75);
		fx.slide(ap.parameterScroll[BugApplet.GOAL_Z_PARAM], 25);
		// Sliders 75 and 25 must put the landmark at x = 50, z = −50.
		assertTrue(new Coord3(50, 0, -50).Equals(fx.bug().landmark));
		Coord2 c = new Coord2();
		// The landmark's pixel is found by projecting it, scaling by projection.scale and
		// offsetting from the canvas's half width and height; that pixel must be black.
		ap.projection.Project(fx.bug().landmark, c);
		c = c.scaleCoord2(ap.projection.scale);
		int x = ap.bugCanvas.halfWidth + (int) c.x, y = ap.bugCanvas.halfHeight + (int) c.y;
		java.awt.image.BufferedImage im = (java.awt.image.BufferedImage) ap.bugCanvas.offScreen;
		assertEquals(0, im.getRGB(x, y) & 0xffffff);
	}

	@Test public void switchesKillALegAndLiftOrGroundAFoot() {
		fx.card(BugApplet.SWITCH_INDEX);
		// No white pixels may show until leg 0 is killed; after that some must appear, and the
		// dead leg gets no reaction force.
		assertEquals(0, fx.pixels(0xffffff));
		fx.tick(BugApplet.armAliveCheckbox[0], false);
		assertFalse(fx.bug().arms[0].alive);
		assertEquals(0, fx.bug().arms[0].reactionForce.length(), 0);
		assertTrue(fx.pixels(0xffffff) > 0);
		// The grounded box must set and clear a foot's contact directly.
		fx.tick(BugApplet.armGroundedCheckbox[2], false);
		assertFalse(fx.bug().arms[2].groundContact);
		fx.tick(BugApplet.armGroundedCheckbox[2], true);
		assertTrue(fx.bug().arms[2].groundContact);
	}

	@Test public void walkButtonsMoveTheirLegPair() {
		double h0 = fx.height();
		fx.card(BugApplet.WALK_INDEX);
		// Walk buttons act on pairs: row 0 moves legs 0 and 5, and row 1 moves legs 1 and 4 with
		// mirrored yaw, −0.5 and 0.5.
		fx.click(ap.walkButton[0][Bug.RAISE_LEG]);
		assertFalse(fx.bug().arms[0].standing || fx.bug().arms[5].standing);
		fx.click(ap.walkButton[0][Bug.LOWER_LEG]);
		assertTrue(fx.bug().arms[0].groundContact && fx.bug().arms[5].groundContact);
		fx.click(ap.walkButton[1][Bug.FORWARDS_LEG]);
		assertEquals(-0.5, fx.bug().arms[1].jointAngles[Arm.S_H], 1e-12);
		assertEquals(0.5, fx.bug().arms[4].jointAngles[Arm.S_H], 1e-12);
		assertTrue(fx.bug().arms[0].standing);
		// Raising all three pairs, waiting 50 steps and lowering them again must let the bug
		// settle within 0.1 of its height.
		for (int i = 0; i < 3; i++) fx.click(ap.walkButton[i][Bug.RAISE_LEG]);
		fx.steps(50);
		for (int i = 0; i < 3; i++) fx.click(ap.walkButton[i][Bug.LOWER_LEG]);
		fx.steps(2000);
		assertEquals(h0, fx.height(), 0.1);
	}

	/**
	 * Starts a walk program, steps the given number of times and returns the heading read from the
	 * body's orientation.
	 */
	double afterProgram(int program, int steps) {
		fx.click(ap.walkProgramButton[program]);
		fx.steps(steps);
		return fx.bug().orientation.toHPRRotation().heading;
	}

	@Test public void walkProgramsWalkAndTurnTheBug() {
		fx.card(BugApplet.WALK_INDEX);
		// 600 steps, 3 s, forwards must carry the bug past x = −240, 50 beyond its start;
		// backwards it must go past −340.
		afterProgram(BugApplet.WALK_FORWARDS, 600);
		assertTrue(fx.bug().translation.xyz[0] > -240);
		fx.click(ap.initGeomButton);
		afterProgram(BugApplet.WALK_BACKWARDS, 600);
		assertTrue(fx.bug().translation.xyz[0] < -340);
		fx.click(ap.initGeomButton);
		// Turning right must give a heading below −0.2, and turning left one above 0.2.
		double right = afterProgram(BugApplet.TURN_RIGHT, 600);
		fx.click(ap.initGeomButton);
		double left = afterProgram(BugApplet.TURN_LEFT, 600);
		assertTrue(right < -0.2 && left > 0.2);
		fx.click(ap.walkProgramButton[BugApplet.STOP_WALKING]);
		assertNull(fx.bug().currentProgram);
		// Reset arms must stand every leg with yaw near 0, and with no program running the bug
		// must stay within 0.5 of its x over 100 steps.
		fx.click(ap.walkProgramButton[BugApplet.RESET_ARMS]);
		for (int i = 0; i < Bug.numArms; i++) {
			assertTrue(fx.bug().arms[i].standing);
			assertEquals(0, fx.bug().arms[i].jointAngles[Arm.S_H], 0.05);
		}
		double x = fx.bug().translation.xyz[0];
		fx.steps(100);
		assertEquals(x, fx.bug().translation.xyz[0], 0.5);
	}

	@Test public void terrainBoxesSetTheBugOnTheNewTerrain() {
		double h0 = fx.height();
		fx.card(BugApplet.TERRAIN_INDEX);
		// Flat terrain moves the bug to x = 0 at the same height, random terrain keeps the height
		// with every foot down, and the staircase puts it back at −290.
		fx.tick(ap.terrainCheckboxes[Terrain.FLAT_TERRAIN], true);
		assertTrue(fx.bug().terrain instanceof FlatTerrain);
		assertEquals(0, fx.bug().translation.xyz[0], 1e-9);
		assertEquals(h0, fx.height(), 1e-9);
		// The canvas must draw the new terrain's current image, and that image must be marked
		// valid.
		assertSame(ap.bugCanvas.terrainImage, fx.bug().terrain.currentImage);
		assertTrue(fx.bug().terrain.imageIsValid);
		fx.tick(ap.terrainCheckboxes[Terrain.RANDOM_TERRAIN], true);
		assertTrue(fx.bug().terrain instanceof ElevationGrid);
		assertEquals(h0, fx.height(), 1e-9);
		for (int i = 0; i < Bug.numArms; i++) assertTrue(fx.bug().arms[i].groundContact);
		fx.tick(ap.terrainCheckboxes[Terrain.STAIR_TERRAIN], true);
		assertTrue(fx.bug().terrain instanceof Staircase);
		assertEquals(-290, fx.bug().translation.xyz[0], 1e-9);
	}
}
