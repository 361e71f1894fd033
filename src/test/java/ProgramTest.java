/*
 * Checks the gait programs of a bug built by the fixture rule: walking swings the two legs of a
 * pair to opposite sides on the S_H joint, turning swings them the same way, and a step whose foot
 * cannot reach the ground is retried. The tests start a program with startProgram, then call
 * doNextStep, which returns whether the step completed and so advanced curStep.
 */
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

public class ProgramTest {
	@Rule public BugFixture fx = new BugFixture();
	/**
	 * Field initialisers run in order, so fx exists here; JUnit builds a new test instance, and so
	 * a fresh bug, for each test.
	 */
	Bug bug = fx.bug();

	@Test public void walkingSwingsEachLegPairOppositeWaysThenPutsItDown() {
		Program p = bug.walkFwdProgram;
		assertEquals(Bug.numArms, p.numSteps);
		assertTrue(p.doNextStep());
		assertTrue(bug.arms[0].standing);
		p.startProgram();
		assertTrue(p.doNextStep());
		// Arms 0 and 5 form the first pair and are lifted together.
		assertFalse(bug.arms[0].standing || bug.arms[5].standing);
		assertEquals(-0.5, bug.arms[0].jointAngles[Arm.S_H], 0);
		assertEquals(0.5, bug.arms[5].jointAngles[Arm.S_H], 0);
		assertTrue(p.doNextStep());
		assertTrue(bug.arms[0].groundContact && bug.arms[5].groundContact);
		// Lifting and putting down that pair took two steps, leaving curStep at 2.
		assertEquals(2, p.curStep);
		assertTrue(p.doNextStep());
		assertFalse(bug.arms[1].standing || bug.arms[4].standing);
		bug.walkBackProgram.startProgram();
		bug.walkBackProgram.doNextStep();
		assertEquals(0.5, bug.arms[0].jointAngles[Arm.S_H], 0);
	}

	@Test public void turningSwingsBothLegsOfAPairTheSameWay() {
		bug.turnRightProgram.startProgram();
		bug.turnRightProgram.doNextStep();
		assertEquals(-0.5, bug.arms[0].jointAngles[Arm.S_H], 0);
		assertEquals(-0.5, bug.arms[5].jointAngles[Arm.S_H], 0);
		bug.turnLeftProgram.startProgram();
		bug.turnLeftProgram.doNextStep();
		assertEquals(0.5, bug.arms[0].jointAngles[Arm.S_H], 0);
		assertEquals(0.5, bug.arms[5].jointAngles[Arm.S_H], 0);
	}

	@Test public void aStepWhoseFootCannotReachTheGroundIsRetried() {
		Program p = bug.walkFwdProgram;
		p.startProgram();
		p.doNextStep();
		// Raising the bug by 100 puts the feet out of reach, so the step fails and curStep stays
		// at 1 until the height is restored.
		bug.translation.xyz[1] += 100;
		assertFalse(p.doNextStep());
		assertEquals(1, p.curStep);
		bug.translation.xyz[1] -= 100;
		assertTrue(p.doNextStep());
		assertEquals(2, p.curStep);
	}
}
