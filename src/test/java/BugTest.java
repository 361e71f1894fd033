/*
 * Checks Bug on the fixture's live applet: the leg layout and its mirror symmetry, the perception
 * of pitch, roll, heading and position, the coefficient tables for another arm count, gravity in
 * world axes, feet landing on the terrain, and which errors go into totalError.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class BugTest {
	@Rule public BugFixture fx = new BugFixture();
	Bug bug = fx.bug();

	@Test public void legsSpreadOutwardOnEachSideAndForwardAtTheFront() {
		// Arms 0 and 5 must mirror each other: the same x, opposite z, each beyond |z| = 10, with
		// arm 0's foot ahead of x = 32.
		Coord3 front = bug.arms[0].ParentFootPos(), mirror = bug.arms[5].ParentFootPos();
		assertTrue(front.xyz[2] < -10 && mirror.xyz[2] > 10);
		assertTrue(front.xyz[0] > 32);
		assertEquals(front.xyz[0], mirror.xyz[0], 1e-9);
		assertEquals(-front.xyz[2], mirror.xyz[2], 1e-9);
	}

	@Test public void pitchAndRollArePerceivedFromTheBodysOrientation() {
		// composeRotation applies its argument first, so the body is Rz(0.2)·Rx(0.1), which the
		// perception must read as pitch 0.2 and roll 0.1.
		bug.orientation = new Rotation(new VRMLRotation(0, 0, 1, 0.2))
			.composeRotation(new Rotation(new VRMLRotation(1, 0, 0, 0.1)));
		Coord3 position = new Coord3();
		HPRRotation o = new HPRRotation();
		bug.OldPositionPerception(position, o);
		assertEquals(0.2, o.pitch, 1e-9);
		assertEquals(0.1, o.roll, 1e-9);
		assertEquals(bug.translation.xyz[1], position.xyz[1], 1e-9);
		Coord3 v = new Coord3(1, 2, 3);
		// BugToGlobal followed by GlobalToBug must give the same vector back.
		ArmTest.assertNear(v, bug.GlobalToBug(bug.BugToGlobal(v)));
	}

	@Test public void aBugOfEightArmsGetsCoefficientsForEachArm() {
		BugFixture.onEventThread(new Runnable() {
			public void run() {
				// outputCoefficients is static, so building a Bug changes what later tests see;
				// hence the trailing new Bug() in the same task.
				new Bug(8);
				assertEquals(8, Bug.outputCoefficients.length);
				assertEquals(1, Bug.outputCoefficients[4][0][Bug.PITCH_DF], 1e-12);
				assertEquals(-1, Bug.outputCoefficients[7][0][Bug.PITCH_DF], 1e-12);
				new Bug();
			}
		});
	}

	@Test public void gravityPointsDownInTheWorldWhateverTheBodysPitch() {
		// With every leg dead only gravity is left, so the total force, turned back to parent
		// axes, must point straight down at mass × GRAVITY although the body is pitched 0.5.
		for (int i = 0; i < Bug.numArms; i++) bug.arms[i].alive = false;
		bug.orientation = new Rotation(new VRMLRotation(0, 0, 1, 0.5));
		bug.UpdateReaction();
		ArmTest.assertNear(new Coord3(0, -bug.mass * Bug.GRAVITY, 0), bug.BugToParentRotateVector(bug.totalForce));
	}

	@Test public void feetStandAndLandOnTheTerrainUnderThem() {
		bug.terrain = new Staircase(150, -10, 20, 3, 200, 0, 0);
		bug.PutBugAtPosition(0, 0);
		// Leg 0 is raised and its S_V joint zeroed, yet after one 0.005 step every foot, that one
		// included, must be in contact at global height −30.
		bug.WalkLeg(0, Bug.RAISE_LEG, 1);
		bug.arms[0].jointAngles[Arm.S_V] = 0;
		bug.MoveBug(0.005);
		for (int i = 0; i < Bug.numArms; i++) {
			assertTrue(bug.arms[i].groundContact);
			assertEquals(-30, bug.BugToGlobal(bug.arms[i].ParentFootPos()).xyz[1], 1e-9);
		}
	}

	@Test public void yawingTheSupportLegsIsPerceivedAsForwardsAndHeading() {
		Coord3 position = new Coord3();
		HPRRotation o = new HPRRotation();
		// Legs 0–2 at −0.1 and 3–5 at +0.1 must read as no heading change and x = −0.1 × 35 =
		// −3.5; all at +0.1 must read as heading 0.1 with x = 0.
		for (int i = 0; i < Bug.numArms; i++) bug.arms[i].jointAngles[Arm.S_H] = i < 3 ? -0.1 : 0.1;
		bug.OldPositionPerception(position, o);
		assertEquals(0, o.heading, 1e-12);
		assertEquals(-0.1 * 35, position.xyz[0], 1e-9);
		for (int i = 0; i < Bug.numArms; i++) bug.arms[i].jointAngles[Arm.S_H] = 0.1;
		bug.OldPositionPerception(position, o);
		assertEquals(0.1, o.heading, 1e-12);
		assertEquals(0, position.xyz[0], 1e-12);
	}

	@Test public void totalErrorCountsOnlyEnabledLoopsOfLiveLegs() {
		// Raising the height reference by 3 adds 3 to the total, and disabling that loop takes
		// exactly 3 away; killing leg 2 must take away at least the 4 put on its first joint.
		bug.bodyController[Bug.HEIGHT_DF].acceptReference(bug.bodyController[Bug.HEIGHT_DF].perception + 3);
		double all = bug.totalError();
		bug.bodyController[Bug.HEIGHT_DF].enable(false);
		assertEquals(all - 3, bug.totalError(), 1e-9);
		bug.armJointVelController[2][0].acceptReference(bug.armJointVelController[2][0].perception + 4);
		double more = bug.totalError();
		bug.arms[2].alive = false;
		assertTrue(bug.totalError() <= more - 4 + 1e-9);
	}
}
