import java.awt.Checkbox;

/**
 * A two-segment arm with three joints: shoulder pitch, elbow and shoulder yaw. Angles are in
 * radians, torques are stored per joint, and forces are derived from them.
 */
class Arm {
	static final double TWOPI = 2.0 * Math.PI;
	// Joint encoding constants are package visible
	static final int NUMJOINTS = 3;
	/**
	 * Indices into jointAngles, jointAngleVelocities and jointTorques, each of which holds
	 * NUMJOINTS entries.
	 */
	static final int S_V = 0, ELB = 1, S_H = 2;
	static final double
		DEFAULT_INIT_UPPER_LENGTH = 35,
		DEFAULT_INIT_LOWER_LENGTH = 35,
		DEFAULT_INIT_THICKNESS    = 0.1,   // upper leg thickness = init_length * init_thickness
		DEFAULT_INIT_DENSITY      = 0.00004,
		DEFAULT_INIT_SH_PITCH     = 0.5235987755982988, // 30 degrees
		DEFAULT_INIT_ELBOW_ANGLE  = 1.2566370614359172, // 72 degrees
		DEFAULT_INIT_SH_YAW       = 0.0;
	static final double stiffness = 100.0;          // max elbow angular velocity = MaxTorque/stiffness
	static final double MAXFORCE = 10000.0;         // Maximum force at shoulder
	static final double MAXTORQUE = 100000.0;       // Maximum torque at shoulder
	/**
	 * Both shoulder joints are limited to plus or minus 90 degrees.
	 */
	static final double[] minJointAngles = {
		-Math.PI/2,
		0.0,                                        // Elbow can't bend forward any more than straight
		-Math.PI/2 };
	static final double[] maxJointAngles = {
		Math.PI/2,
		Math.PI,                                    // Elbow can't bend back any more than folded arm
		Math.PI/2 };

	// The following physical properties are assumed constant for each arm segment
	double upperLength;
	double lowerLength;
	double upperMass;
	double lowerMass;
	Coord3 upperMoments;
	Coord3 lowerMoments;

	double[] jointAngles;
	double[] jointAngleVelocities;
	double[] jointTorques;
	boolean alive;
	boolean groundContact;
	boolean standing;
	Checkbox aliveBox = null;
	Checkbox groundBox = null;

	// absolute position(translation) and orientation(rotation) of base joint actuator
	Coord3 translation;
	Rotation orientation;

	Coord3 reactionForce;
	Coord3 reactionTorque;

	double outwardForce = 0.0;
	double transverseForce = 0.0;
	double verticalForce = 0.0;

	// constructors:
	Arm() {
		initArm(
			DEFAULT_INIT_UPPER_LENGTH,
			DEFAULT_INIT_LOWER_LENGTH,
			DEFAULT_INIT_SH_PITCH,
			DEFAULT_INIT_ELBOW_ANGLE,
			DEFAULT_INIT_SH_YAW,
			0.0,
			0.0,
			0.0
		);
	}

	Arm(
		double ul,
		double ll,
		double sva,
		double ea,
		double sha,
		double svt,
		double et,
		double sht
	) {
		initArm(ul, ll, sva, ea, sha, svt, et, sht);
	}

	void initArm(
		double ul,
		double ll,
		double sva,
		double ea,
		double sha,
		double svt,
		double et,
		double sht
	) {
		upperLength = ul;
		lowerLength = ll;
		// The same density is used for the upper and the lower arm
		double density = DEFAULT_INIT_DENSITY * DEFAULT_INIT_THICKNESS * DEFAULT_INIT_THICKNESS;
		upperMass = upperLength * upperLength * upperLength * density;
		lowerMass = lowerLength * lowerLength * lowerLength * density;
		// Each segment is a cylinder whose width and depth are a tenth of its length, e.g. 35 long
		// gives 3.5 thick.
		upperMoments = Physics.Moments(
			new Coord3(
				upperLength,
				upperLength * DEFAULT_INIT_THICKNESS,
				upperLength * DEFAULT_INIT_THICKNESS
			),
			Physics.CYLINDER
		);
		lowerMoments = Physics.Moments(
			new Coord3(
				lowerLength,
				lowerLength * DEFAULT_INIT_THICKNESS,
				lowerLength * DEFAULT_INIT_THICKNESS
			),
			Physics.CYLINDER
		);
		jointAngles = new double[NUMJOINTS];
		// Initial angles are clamped into the joint limits; the initial torques are not.
		jointAngles[S_V] = JRKUtils.TrimDouble(minJointAngles[S_V], sva, maxJointAngles[S_V]);
		jointAngles[ELB] = JRKUtils.TrimDouble(minJointAngles[ELB], ea,  maxJointAngles[ELB]);
		jointAngles[S_H] = JRKUtils.TrimDouble(minJointAngles[S_H], sha, maxJointAngles[S_H]);
		jointAngleVelocities = new double[NUMJOINTS];
		jointAngleVelocities[S_V] = 0.0;
		jointAngleVelocities[ELB] = 0.0;
		jointAngleVelocities[S_H] = 0.0;
		jointTorques = new double[NUMJOINTS];
		jointTorques[S_V] = svt;
		jointTorques[ELB] = et;
		jointTorques[S_H] = sht;
		alive = true;
		groundContact = true;
		standing = true;
		translation = new Coord3();
		orientation = new Rotation();
		// This must run last, because it reads the angles, torques, translation and orientation
		// set above.
		UpdateReaction();
	}

	/**
	 * This acts only on the first loss of contact. groundBox is optional.
	 */
	void LoseContact() {
		if (groundContact) {
			groundContact = false;
			if (groundBox != null) groundBox.setState(false);
			jointAngleVelocities[S_V] = 0.0;
			jointAngleVelocities[ELB] = 0.0;
			jointAngleVelocities[S_H] = 0.0;
			jointTorques[S_V] = 0.0;
			jointTorques[ELB] = 0.0;
			jointTorques[S_H] = 0.0;
		}
	}

	/**
	 * Inverse kinematics for a foot point given in parent coordinates. Reach must lie strictly
	 * between |upper - lower| and upper + lower, or contact is lost; with two 35 segments that is
	 * between 0 and 70.
	 */
	void SetFootPos(Coord3 footPos, double delta_t) {
		// Moves arm so foot is at given point
		// This routine can't be used to make arm reach out of contact
		if(!groundContact) return;

		Coord3 localFootPos = ParentToArmTransform(footPos);
		double reach = localFootPos.length();

		if((reach >= upperLength + lowerLength) || (reach <= Math.abs(upperLength - lowerLength))) {
			LoseContact();
			return;
		}

		// The sign of z matches ArmFootPos, where z = -hReach * sin(S_H).
		double newS_H = Math.atan2(
			-localFootPos.xyz[2],
			 localFootPos.xyz[0]
		);

		// Law of cosines: with two 35 segments and reach 35, cosELB = 0.5, so the elbow is at 60
		// degrees. An elbow of pi is a straight arm.
		double newELB,
			cosELB =
			(upperLength * upperLength + lowerLength * lowerLength - reach * reach) /
			(2.0 * upperLength * lowerLength);
		if(Math.abs(cosELB) > 1.0) {
			LoseContact();
			return;
		}
		newELB = Math.acos(cosELB);

		// This is the angle between the upper arm and the shoulder-to-foot line. In the same
		// 35/35/35 case it is also 60 degrees.
		double newS_V,
			cosS = (upperLength * upperLength + reach * reach - lowerLength * lowerLength) /
			(2.0 * upperLength * reach);

		if(Math.abs(cosS) >= 1.0) {
			LoseContact();
			return;
		}

		// This is the sine of the foot direction's elevation above the horizontal plane. Adding
		// that elevation gives the shoulder pitch.
		double sinS1 = localFootPos.xyz[1] / reach;

		if(Math.abs(sinS1) >= 1.0) {
			LoseContact();
			return;
		}

		newS_V = Math.acos(cosS) + Math.asin(sinS1);

		// Only shoulder pitch is clamped here. acos already keeps newELB within 0 to pi.
		newS_V = JRKUtils.TrimDouble(minJointAngles[S_V], newS_V, maxJointAngles[S_V]);

		// Velocities are finite differences against the old angles, so the angles must be stored
		// after this block.
		if (delta_t > 0.0) {
			jointAngleVelocities[S_V] = (newS_V - jointAngles[S_V]) / delta_t; // shoulder vertical
			jointAngleVelocities[ELB] = (newELB - jointAngles[ELB]) / delta_t; // elbow
			jointAngleVelocities[S_H] = (newS_H - jointAngles[S_H]) / delta_t; // shoulder horizontal
		} else {
			// No time step: no velocities
			jointAngleVelocities[S_V] = 0.0;
			jointAngleVelocities[ELB] = 0.0;
			jointAngleVelocities[S_H] = 0.0;
		}

		jointAngles[S_V] = newS_V;
		jointAngles[ELB] = newELB;
		jointAngles[S_H] = newS_H;
	}

	// Arm facing to the right is zero degrees
	// Pitch rotates positive towards up

	double horizReach() {
		// The lower segment points at S_V + ELB - pi. For example, S_V = 0 with ELB = pi gives
		// upperLength + lowerLength.
		return
			upperLength * Math.cos(jointAngles[S_V]) +
			lowerLength * Math.cos(jointAngles[S_V] + jointAngles[ELB] - Math.PI);
	}

	double vertReach() {
		return
			upperLength * Math.sin(jointAngles[S_V]) +
			lowerLength * Math.sin(jointAngles[S_V] + jointAngles[ELB] - Math.PI);
	}

	/**
	 * This depends only on the elbow angle, not on the shoulder angles.
	 */
	double reach() {
		return Math.sqrt(
			upperLength * upperLength
			+ lowerLength * lowerLength
			- 2.0 * upperLength * lowerLength * Math.cos(jointAngles[ELB])
		);
	}

	Coord3 ArmToParentTransform(Coord3 v) {
		return translation.addCoord3(orientation.applyRotation(v));
	}

	Coord3 ParentToArmTransform(Coord3 v) {
		// This inverts ArmToParentTransform: it removes the translation first and then undoes the
		// rotation.
		return orientation.inverseRotation().applyRotation(v.subtractCoord3(translation));
	}

	/**
	 * Yaw turns about the vertical y axis, and positive yaw moves toward negative z.
	 */
	Coord3 ArmElbowPos() {
		double csva = Math.cos(jointAngles[S_V]);
		return new Coord3(
			csva * Math.cos(jointAngles[S_H]),
			Math.sin(jointAngles[S_V]),
			-csva * Math.sin(jointAngles[S_H])
		).scaleCoord3(upperLength);

	}

	Coord3 ParentElbowPos() {
		return ArmToParentTransform(ArmElbowPos());
	}

	Coord3 ArmFootPos() {
		double hReach = horizReach();
		return new Coord3(
			hReach * Math.cos(jointAngles[S_H]),
			vertReach(),
			-hReach * Math.sin(jointAngles[S_H])
		);
	}

	Coord3 ParentFootPos() {
		return ArmToParentTransform(ArmFootPos());
	}

	// Force generated by the joint torques, in arm coordinates
	// This assumes jointVelocities are 0, and does not take jointVelocities into account
	Coord3 GetForce() {
		if (!groundContact || !standing || !alive) {
			return new Coord3();
		}

		double hReach = horizReach();
		// shoulderHforce divides by hReach, so a foot at or behind the shoulder yields no force.
		if (hReach <= 0.0) return new Coord3();

		double vReach = vertReach();
		double reach = Math.sqrt(hReach * hReach + vReach * vReach);
		double
			cosShoulder =
			(reach * reach + upperLength * upperLength - lowerLength * lowerLength) /
			(2.0 * reach * upperLength);

		double sinShoulder = Math.sqrt(
			1.0 - cosShoulder * cosShoulder
		);

		double altitude = sinShoulder * upperLength; // altitude is measured from lower arm to shoulder
		// Rounding can leave cosShoulder just above one, and then altitude is NaN.
		if (!(altitude > 0.0)) {
			LoseContact();
			return new Coord3();
		}

		double shoulderVforce, shoulderHforce, elbowForce;

		double sinElbow = Math.sin(jointAngles[ELB]);
		// Only an exactly straight or exactly folded elbow is caught. sin(pi) is not zero in doubles,
		// so a straight elbow is caught by its angle. The torque-to-force division below needs a
		// nonzero value.
		if (sinElbow == 0.0 || jointAngles[ELB] == Math.PI) {
			LoseContact();
			return new Coord3();
		}

		// Derive forces from joint torques; note singularity at sinElbow == 0
		shoulderVforce = -jointTorques[S_V] / (upperLength * sinElbow);
		shoulderHforce =  jointTorques[S_H] /  hReach;
		elbowForce     = -jointTorques[ELB] /  altitude;

		double shoulderForceAngle = jointAngles[S_V] + jointAngles[ELB];
		Coord3 shoulderVforceVec = new Coord3(
			shoulderVforce * Math.cos(shoulderForceAngle),
			shoulderVforce * Math.sin(shoulderForceAngle),
			0.0
		);

		Coord3 shoulderHforceVec = new Coord3(
			0.0,
			0.0,
			shoulderHforce
		);

		double shoulderAngle = Math.atan2(
			sinShoulder,
			cosShoulder
		);

		double elbowForceAngle = jointAngles[S_V] - shoulderAngle;

		Coord3 elbowForceVec = new Coord3(
			elbowForce * Math.cos(elbowForceAngle),
			elbowForce * Math.sin(elbowForceAngle),
			0.0
		);

		Coord3 totalForce =
			shoulderVforceVec
			.addCoord3(shoulderHforceVec)
			.addCoord3(elbowForceVec);

		// These are recorded before the yaw rotation, so they are in the arm's unyawed frame.
		outwardForce   = totalForce.xyz[0];
		transverseForce = totalForce.xyz[2];
		verticalForce  = totalForce.xyz[1];

		return new VRMLRotation(0.0, 1.0, 0.0, jointAngles[S_H]).applyRotation(totalForce);
	}

	// Torque generated by the shoulder joints, in arm coordinates
	Coord3 GetTorque() {
		if (!groundContact || !standing || !alive) {
			return new Coord3();
		}

		return new VRMLRotation(0.0, 1.0, 0.0, jointAngles[S_H]).applyRotation(
			new Coord3(
				0.0,
				-jointTorques[S_H],        // Shoulder horizontal torque about the vertical axis
				-jointTorques[S_V]         // Shoulder vertical torque about the z axis
			)
		);
	}

	// Recomputes reaction force and torque in parent coordinates
	void UpdateReaction() {
		if (!groundContact || !standing || !alive) {
			reactionForce = new Coord3();
			reactionTorque = new Coord3();
			outwardForce   = 0.0;
			transverseForce = 0.0;
			verticalForce  = 0.0;
			return;
		}

		Coord3 localReaction = GetForce();

		reactionForce = orientation.applyRotation(localReaction);

		// The torque is taken about the parent origin: the joint torque plus translation crossed
		// with the force.
		reactionTorque =
			orientation.applyRotation(GetTorque()).addCoord3(
				translation.crossProduct(reactionForce)
			);
	}

	/**
	 * This needs reactionForce and reactionTorque, which initArm sets through UpdateReaction.
	 */
	String makeString() {
		return new StringBuffer("Arm( ")
			.append("uL  ").append(upperLength)
			.append("    lL ").append(lowerLength)
			.append("\n     sVa ").append(jointAngles[S_V])
			.append("    eA  ").append(jointAngles[ELB])
			.append("\n     sHa ").append(jointAngles[S_H])
			.append("\n     sVt ").append(jointTorques[S_V])
			.append("    eT  ").append(jointTorques[ELB])
			.append("\n     sHt ").append(jointTorques[S_H])
			.append("\n     hR  ").append(horizReach())
			.append("    vR  ").append(vertReach())
			.append("\n     rF  ").append(reactionForce.makeString())
			.append("    rT  ").append(reactionTorque.makeString())
			.append(" )\n")
			.toString();
	}
}
