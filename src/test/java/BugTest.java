import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class BugTest {
	@Rule public BugFixture fx = new BugFixture();
	Bug bug = fx.bug();

	@Test public void legsSpreadOutwardOnEachSideAndForwardAtTheFront() {
		Coord3 front = bug.arms[0].ParentFootPos(), mirror = bug.arms[5].ParentFootPos();
		assertTrue(front.xyz[2] < -10 && mirror.xyz[2] > 10);
		assertTrue(front.xyz[0] > 32);
		assertEquals(front.xyz[0], mirror.xyz[0], 1e-9);
		assertEquals(-front.xyz[2], mirror.xyz[2], 1e-9);
	}

	@Test public void pitchAndRollArePerceivedFromTheBodysOrientation() {
		bug.orientation = new Rotation(new VRMLRotation(0, 0, 1, 0.2))
			.composeRotation(new Rotation(new VRMLRotation(1, 0, 0, 0.1)));
		Coord3 position = new Coord3();
		HPRRotation o = new HPRRotation();
		bug.OldPositionPerception(position, o);
		assertEquals(0.2, o.pitch, 1e-9);
		assertEquals(0.1, o.roll, 1e-9);
		assertEquals(bug.translation.xyz[1], position.xyz[1], 1e-9);
		Coord3 v = new Coord3(1, 2, 3);
		ArmTest.assertNear(v, bug.GlobalToBug(bug.BugToGlobal(v)));
	}

	@Test public void yawingTheSupportLegsIsPerceivedAsForwardsAndHeading() {
		Coord3 position = new Coord3();
		HPRRotation o = new HPRRotation();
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
