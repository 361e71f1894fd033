/*
 * Checks Arm on its own, without an applet. Reaching a target must set the joint angles together
 * with velocities that match the step. An unreachable target or a straight elbow must drop ground
 * contact and give no force. Turning the S_H joint must turn the foot and the force about the
 * vertical axis.
 */
import static org.junit.Assert.*;

import java.awt.Checkbox;
import org.junit.Test;

public class ArmTest {

	/**
	 * Compares each of the three components within 1e-9 and labels a failure with the expected
	 * vector.
	 */
	static void assertNear(Coord3 expected, Coord3 actual) {
		for (int i = 0; i < 3; i++) assertEquals(expected.makeString(), expected.xyz[i], actual.xyz[i], 1e-9);
	}

	/**
	 * An arm mounted at (32, 0, −10) and turned 0.3π about y, with a ticked checkbox that
	 * SetFootPos can clear.
	 */
	static Arm leftFrontArm() {
		Arm a = new Arm();
		a.groundBox = new Checkbox("", true);
		a.translation = new Coord3(32, 0, -10);
		a.orientation = new Rotation(new VRMLRotation(0, 1, 0, 0.3 * Math.PI));
		return a;
	}

	@Test public void setFootPosPutsTheFootWhereAskedThroughTheArmsRotation() {
		Arm a = leftFrontArm();
		Coord3 target = a.ParentFootPos().addCoord3(new Coord3(3, -2, 1));
		double[] before = a.jointAngles.clone();
		// 0.01 is the step over which velocities are taken, so each joint's velocity must equal
		// its angle change divided by 0.01.
		a.SetFootPos(target, 0.01);
		assertNear(target, a.ParentFootPos());
		for (int j = 0; j < Arm.NUMJOINTS; j++)
			assertEquals((a.jointAngles[j] - before[j]) / 0.01, a.jointAngleVelocities[j], 1e-9);
		assertTrue(a.groundContact);
	}

	@Test public void setFootPosOutOfReachLosesContact() {
		Arm a = leftFrontArm();
		a.jointTorques[1] = 5;
		Coord3 foot = a.ParentFootPos();
		// A target 75 straight below the mount must clear the contact and the checkbox, zero joint
		// 1's torque and leave the foot where it was.
		a.SetFootPos(a.translation.addCoord3(new Coord3(0, -75, 0)), 0.01);
		assertFalse(a.groundContact);
		assertFalse(a.groundBox.getState());
		assertEquals(0, a.jointTorques[1], 0);
		assertNear(foot, a.ParentFootPos());
		// Once contact is lost, a second target, 30 forward and 20 down, also leaves the foot
		// unmoved, and the force is zero.
		a.SetFootPos(a.translation.addCoord3(new Coord3(30, -20, 0)), 0.01);
		assertNear(foot, a.ParentFootPos());
		assertEquals(0, a.GetForce().length(), 0);
	}

	@Test public void aStraightElbowLosesContactInsteadOfGivingForces() {
		// With π in the fourth place, taken here as the straight elbow, GetForce must give zero
		// and clear contact; just short of π it must still give a number, not NaN, at every pitch
		// from −1.5 to 1.5.
		assertFalse(new Arm(35, 35, 0, Math.PI, 0, 0, 0, 0).groundContact);
		for (double pitch = -1.5; pitch < 1.5; pitch += 0.013) {
			Arm a = new Arm(35, 35, pitch, Math.PI, 0, 5, 2, 1);
			a.groundContact = true;
			assertEquals(0, a.GetForce().length(), 0);
			assertFalse(a.groundContact);
			a = new Arm(35, 35, pitch, Math.PI - 1e-12, 0, 5, 2, 1);
			a.groundContact = true;
			assertFalse(Double.isNaN(a.GetForce().length()));
		}
	}

	@Test public void yawTurnsFootAndForceAlikeAboutTheVerticalAxis() {
		Arm a = new Arm();
		a.jointTorques[0] = 3;
		a.jointTorques[1] = -2;
		Coord3 foot0 = a.ArmFootPos(), force0 = a.GetForce();
		// Setting S_H to 0.4 must equal rotating the foot and force found at angle 0 by 0.4
		// radians about y.
		a.jointAngles[Arm.S_H] = 0.4;
		VRMLRotation yaw = new VRMLRotation(0, 1, 0, 0.4);
		assertNear(yaw.applyRotation(foot0), a.ArmFootPos());
		assertNear(yaw.applyRotation(force0), a.GetForce());
		// A positive S_H angle swings the foot towards −z.
		assertTrue(a.ArmFootPos().xyz[2] < 0);
	}
}
