import java.awt.Color;
import java.awt.Graphics;

// Bug
//
// Properties:
//   size     -- Physical size: 3D vector, length, height, width
//   mass     -- Physical mass
//   moments  -- Moments of inertia
//   numArms  -- Number of arms (& legs)
//   arms[]   -- Leg/Arm descriptions
//   velocity -- Translational velocity of centre of mass
//   angularVelocity   -- Angular velocity vector
//   translation -- Position of centre of mass in real world
//   orientation -- Rotation from Bug coordinates to real world coordinates
//   totalForce/Torque -- Total instantaneous forces and torques
//                        (Bug coordin)
//   currentProgram -- Program currently running
//   walkFwdProgram, turnRightProgram, etc -- Program objects for
//                        different bug behaviors
//   bodyController -- Main body controllers: 
//                        must have 6 elements
//   footController -- Foot controller array: numArms by 2 elements
//                        (I.e. two per leg)
//   armJointVelController, armJointAngleController -- Controller array: 
//                        must have numArms by 3 elements,
//                        (I.e. three per leg)

class Bug {

   static final Color orangeLeg = new Color(255,128,0);

   static double globalTime = 0;
   static final double GRAVITY = 0.981;
   static final double FORCESCALE = 20; // multiplier just for display
   static final double TORQUESCALE = 1; // multiplier just for display
   static final double MAXHEIGHT = 200;
   // Disturbing forces/torques for evaluating control:
   static double disturbForceScale = 0, disturbTorqueScale = 0;
   static double disturbLeakage = 0.01; // proportion to leak at each update
   static Coord3 constDisturbingForce = new Coord3(), 
   constDisturbingTorque = new Coord3(),
   randomDisturbingForce = new Coord3(), 
   randomDisturbingTorque = new Coord3(),
   totalDisturbingForce = new Coord3(), 
   totalDisturbingTorque = new Coord3();

   static final int DEFAULT_NUM_ARMS = 6;
   static int numArms = DEFAULT_NUM_ARMS;
   Arm[] arms; // Set in initBug
   // Initial arm layout:
   // For each side, 
   //      distribute between 
   //			.8*size.xyz[0] and -.8*size.xyz[0]
   static final double ARM_SPAN = .8;
   static final double FORWARD_ARM_YAW = (Math.PI/5.0);

   Coord3 size;
   Coord3 moments; // Moments of inertia
   double mass;
   double density;
   // Body state variables, as observed in the real world
   static final int NUM_BODY_DF = 6;
   // Int indexes to bodyController
   static final int HEIGHT_DF = 0;
   static final int FORWARDS_DF = 1;
   static final int RIGHT_DF = 2;
   static final int HEADING_DF = 3;
   static final int PITCH_DF = 4;
   static final int ROLL_DF =5;
   // Int indexes into footController
   // arm foot (=leg)
   // 0 : transverse
   // 1 : outward/upward
   static final int NUM_FEET_DF = 2;
   static final int TRANS_FOOT = 0;
   static final int LONGIT_FOOT = 1;

   Coord3 translation; // Mass centre is just the origin
   Rotation orientation; // Rotation from this coordinate frame
                         //to real world coordinates
   boolean groundCollision;
   Coord3 groundReaction;
   Coord3 velocity; // Translational and angular velocities 
   Coord3 angularVelocity;
   Coord3 totalForce, totalTorque; // In Bug coordinates  


   // Program constituent actions: arm movements
   static final int NUM_WALK_ACTIONS = 9;
   /**
    * Used for plays in which a step leaves a leg untouched. WalkLeg then returns true.
    */
   static final int NO_ACTION = -1; // for plays in which some actions aren't used
   // Finite state machine states:
   static final int RAISE_LEG = 0;
   static final int FORWARDS_LEG = 1;
   static final int CENTRE_LEG = 2;
   static final int BACK_LEG = 3;
   static final int LOWER_LEG = 4;
   static final int FWD_STEP_LEG = 5;
   static final int BACK_STEP_LEG = 6;
   static final int ROTATE_RIGHT=7;
   static final int ROTATE_LEFT=8;
   // State-specific control variables: pitch, yaw:
   // On left hand side of bug:
   static final double RAISE_PITCH = .5;
   static final double FORWARDS_YAW = .5;


   // Some behavioral interpretations:
   static final double WALK_AMPLITUDE = 1.0;

   Program currentProgram;
   Program walkFwdProgram, walkBackProgram, 
   turnRightProgram, turnLeftProgram;


   Controller[] bodyController;
   Controller[][] footController;
   Controller[][] armJointVelController;
   Controller[][] armJointAngleController;

   Controller goalHeading;
   Controller goalDistance;

   // Trend coefficients for the bodyController--armJoint interface equations:
   // Format: outputTrends[bodyVar][armJoint][trendVar]
   static final double[][][] outputTrends = {
      { {-1,0,0,0},{1,0,0,0},{0,0,0,0} },
      { {0,0,0,0},{0,0,0,0},{0,0,-1,0} },
      { {0,0,0,0},{0,0,-1,0},{0,0,0,0} },
      { {0,0,0,0},{0,0,0,-1},{0,0,0,0} },
      { {0,-1,0,0},{0,1,0,0},{0,0,0,0} },
      { {0,0,1,0},{0,0,-1,0},{0,0,0,0} }
   };

   // Actual coefficients (numArms-dependent)
   static double[][][] outputCoefficients = 
      new double[numArms][3][6];

   // Trends are functions of front/back and left/right
   static final int NUM_TRENDS = 4;
   static final int CONST_TREND = 0;	
   static final int BACKFWD_TREND = 1;	// +ive for front, -ive for back
   static final int LR_TREND = 2;	// sign of the side
   static final int SADDLE_TREND = 3;	// simple product fb*lr

   /**
    * side is ±1 and fwds runs from -1 to 1. An unknown trend contributes 0.
    */
   double trendCoefficient(int trend, int side, double fwds) {
      switch(trend) {
         case CONST_TREND : return 1;
         case BACKFWD_TREND : return fwds; 
         case LR_TREND : return side;
         case SADDLE_TREND : return side*fwds;
         default : return(0.0);  
      }
   }


   Terrain terrain;

   Coord3 landmark;
	
   Bug() {
      this.landmark = new Coord3(0,0,-100);
      initBug(DEFAULT_NUM_ARMS);
   }

   Bug(int whatNumArms) {
      this.landmark = new Coord3(0,0,-100);
      initBug(whatNumArms);
   }

   /**
    * Reuses the static numArms.
    */
   void reinitBug() {
      initBug(numArms);
   }

   void initBug(int whatNumArms) {
      // An existing terrain is kept, so reinitBug does not change terrain.
      if(terrain==null) terrain = new Staircase();

      // numArms and outputCoefficients are static, so this changes them for every Bug.
      numArms = whatNumArms;
      outputCoefficients = new double[numArms][3][6];

      globalTime = 0;								

      size = new Coord3(40,5,10);
      mass = .04;
      // Ellipsoid volume π/6*l*h*w with full axes: 40*5*10*π/6 is about 1047, giving a density of
      // about 3.8e-5.
      double volume =  size.xyz[0] * size.xyz[1] * size.xyz[2] * Math.PI / 6;
      density = mass / volume;
      moments = Physics.Moments(size,.2);

      // Needs numArms and size set. It must precede SetArmsToInitialPositions, which feeds the
      // angle controllers it builds.
      SetupControlHierarchy();

      orientation = new Rotation();
      velocity = new Coord3();
      angularVelocity = new Coord3();
      totalForce = new Coord3();
      totalTorque = new Coord3();
      groundCollision = false;
      groundReaction = new Coord3();

      constDisturbingForce = new Coord3();
      constDisturbingTorque = new Coord3();
      randomDisturbingForce = new Coord3();
      randomDisturbingTorque = new Coord3();
      totalDisturbingForce = new Coord3();
      totalDisturbingTorque = new Coord3();




      arms = new Arm[numArms];
      for(int i=0; i<numArms; i++) {
         arms[i] = new Arm();
      }
      SetArmsToInitialPositions();

      // Put bug on the ground at the terrain's initial location
      PutBugAtPosition(terrain.initialX,terrain.initialZ);
      // Arms must be placed and on the ground before reactions are totalled.
      UpdateReaction();

      // The programs are built last, once arms and controllers exist.
      walkFwdProgram = new Program(this,
            0,0,WALK_AMPLITUDE,BugApplet.WALK_FORWARDS);
      walkBackProgram = new Program(this,
            0,0,WALK_AMPLITUDE,BugApplet.WALK_BACKWARDS);
      turnRightProgram = new Program(this,
            0,0,WALK_AMPLITUDE,BugApplet.TURN_RIGHT);
      turnLeftProgram = new Program(this,
            0,0,WALK_AMPLITUDE,BugApplet.TURN_LEFT);
      currentProgram = null;
   }

   void PutBugAtPosition(double x, double z) {

      // The body height comes from arms[0] alone.
      translation =
         new Coord3(x,
               terrain.HeightAt(x, z)
                  -arms[0].vertReach(),
                     z);
      PutFeetOnGround();
   }

   void PutFeetOnGround() {
      for(int i=0; i<numArms; i++) {
         // MakeFootContact returns at once for a foot already in contact, so contact is cleared
         // first to force re-placement.
         arms[i].groundContact = false;
         MakeFootContact(i);
      }
   }	

   // Spreads the arms evenly along both sides of the body
   void SetArmsToInitialPositions() {
      int halfNumArms;
      // This scheme requires numArms even
      if(numArms % 2 != 0) // must check before halving
         SendMessage.Tell(
               "ERROR in SetArmsToInitialPositions: Bug has "
               + numArms
               + ", even number required.\n");
      // This scheme requires numArms at least 4
      if(numArms < 4) 
         SendMessage.Tell(
               "ERROR in SetArmsToInitialPositions: Bug has "
               + numArms
               + ", at least 4 required.\n");

      // With 6 arms and length 40, armx starts at 32 and steps by 32: shoulders sit at x = 32, 0
      // and -32. Arm i sits at z = -10 and its mirror numArms-1-i at z = +10.
      halfNumArms = numArms/2;
      double armx = ARM_SPAN*size.xyz[0];
      double rangeArmx = 2*armx;
      double delta_armx = rangeArmx/(halfNumArms-1);
      double armz = size.xyz[2];
      // Shoulder yaws spread from 0.3π to 0.7π in 0.2π steps on one side, and are negated on the
      // other.
      double minRot = (Math.PI)*(3.0/10.0);
      double rangeRot = (Math.PI)*(2.0/5.0);
      double deltaRot = rangeRot / (halfNumArms-1);
      for(int i=0; i<halfNumArms; i++) {
         arms[i].translation = 
            new Coord3(armx,0,-armz);
         arms[numArms-1-i].translation = 
            new Coord3(armx,0,armz);
         armx = armx - delta_armx;

         arms[i].orientation = 
            new Rotation(new VRMLRotation(0,1,0,minRot));
         arms[numArms-1-i].orientation = 
            new Rotation(new VRMLRotation(0,1,0,-minRot));
         minRot += deltaRot;
      }

      // Inform controller hierarchy also:
      for(int i=0; i<numArms; i++) {
         double[] jas = arms[i].jointAngles;
         Controller[] ajacs = armJointAngleController[i];
         // Angle references start at the arms' current joint angles, so the angle controllers have
         // no initial error. armJointAngleController must already exist.
         for(int j=0; j<3; j++) ajacs[j].acceptReference(jas[j]); 
      }
   } 


   // Computes the per-arm output coefficients and builds every controller
   // of the hierarchy
   void SetupControlHierarchy() {
      // fwds runs linearly from +1 at the front arm to -1 at the back arm on each side, and arm
      // numArms-1-i gets the same value as arm i. With 6 arms, nA2 = 2, a = 1 and b = -4, so arms
      // 0..5 get fwds 1, 0, -1, -1, 0, 1. numArms must be even and at least 4: with 2 arms nA2 is
      // 0 and a divides by it.
      double nA2 = numArms/2.0-1.0;
      double a = 2.0/nA2;
      double b = (1.0 - a*(numArms-1));    

      // Calculate trend coefficients
      for(int i=0; i<numArms; i++) {
         // Matches the layout: the first half sits at negative z.
         int side = i < numArms/2 ? -1 : 1; // -1 for the first half of the arms, +1 for the rest
         double fwds = i < numArms/2 ? 1 - a*i : b + a*i;
            for(int j=0; j<3; j++) { // for each joint
               for(int k=0; k<6; k++) { // for each force
                  outputCoefficients[i][j][k] = 0;
                  for(int m=0; m<NUM_TRENDS; m++) {
                     // Each coefficient is the body row's trend weights times the arm's trend
                     // values. For arm 0 of 6 (side -1, fwds 1): height gives joint 0 -1 and joint
                     // 1 +1, forwards gives joint 2 +1, and roll gives joint 0 -1.
                     outputCoefficients[i][j][k] += outputTrends[k][j][m] 
                                                                       * trendCoefficient(m,side,fwds); 
                  }
               }
            }
      }


      // Setup controller grids in the correct order:
      bodyController = new PIDController[NUM_BODY_DF];
      bodyController[HEIGHT_DF] = new PIDController(2,.5,0,.1);
      bodyController[FORWARDS_DF] = new PIDController(8,.5,0,.1);
      bodyController[RIGHT_DF] = new PIDController(2,.5,0,.1);
      bodyController[HEADING_DF] = new PIDController(8,.5,0,.1);
      bodyController[PITCH_DF] = new PIDController(8,.5,0,.1);
      bodyController[ROLL_DF] = new PIDController(2,.5,0,.1);


      armJointVelController = new PIDController[numArms][];
      armJointAngleController = new PIDController[numArms][];
      footController = new PIDController[numArms][];
      for(int i=0; i<numArms; i++) {
         PIDController[] fcs = new PIDController[NUM_FEET_DF];
         footController[i] = fcs;
         for(int j=0; j<NUM_FEET_DF; j++) {
            PIDController fc = new PIDController();
            fc.initPIDController(0,0,0,0.1);
            fcs[j] = fc;
         }
         PIDController[] ajvcs = new PIDController[3];
         armJointVelController[i] = ajvcs;
         for(int j=0; j<3; j++) {
            PIDController ajvc = new PIDController();
            ajvc.initPIDController(4,0,0,0.1);
            ajvcs[j] = ajvc;
         }
         PIDController[] ajacs = new PIDController[3];
         armJointAngleController[i] = ajacs;
         for(int j=0; j<3; j++) {
            PIDController ajac = new PIDController();
            ajac.initPIDController(4,0,0,0.1);
            ajacs[j] = ajac;
         }
      }
      PIDController goalHeading = new PIDController();
      goalHeading.initPIDController(0,0,0,0.1);
      PIDController goalDistance = new PIDController();
      goalDistance.initPIDController(0,0,0,0.1);
      goalDistance.acceptReference(size.xyz[0]/3);
   }


   // t: 0 flat, 1 elevation grid, 2 staircase
   void SelectTerrain(int t) {
      // Selecting the current terrain type does nothing, which also keeps the bug's position.
      if(t==terrain.terrainType) return;
      // PutBugAtPosition sets the body at its standing height over the new terrain.
      switch (t) {
         case Terrain.FLAT_TERRAIN : 
            terrain = new FlatTerrain(); 
            PutBugAtPosition(terrain.initialX,terrain.initialZ); 
            break;
         case Terrain.RANDOM_TERRAIN : 
            terrain = new ElevationGrid(); 
            PutBugAtPosition(terrain.initialX,terrain.initialZ); 
            break;
         case Terrain.STAIR_TERRAIN : 
            terrain = new Staircase(); 
            PutBugAtPosition(terrain.initialX,terrain.initialZ); 
            break;
      }

      // Put the feet on the ground, you're sunk otherwise
      PutFeetOnGround();	  
   }	

   // Returns whether any live leg is either on the ground or raised
   boolean healthy() {
      for(int i=0; i<numArms; i++) {
         Arm a = arms[i];
         // False when every leg is dead, or when every live leg is standing without contact.
         if(a.alive && (a.groundContact || !a.standing)) {
            return(true);
         }
      }
      return(false);
   }
   
   Coord3 FootprintOffset() {
      Coord3 result = new Coord3();
      int usedArms = 0;
      for(int i=0; i<numArms; i++) {
         Arm a = arms[i];
         if(a.alive && a.standing && a.groundContact) {
            Coord3 shoulderToFoot = BugToParentTransformPosition(a.orientation.applyRotation(a.ArmFootPos()));

         result.xyz[0] += shoulderToFoot.xyz[0];
         result.xyz[2] += shoulderToFoot.xyz[2];
            usedArms++;
         }
      }
      // With no supporting leg the result stays the zero vector. y is never set.
      if(usedArms > 0) {
         result.xyz[0] = translation.xyz[0] - result.xyz[0]/usedArms;
         result.xyz[2] = translation.xyz[2] - result.xyz[2]/usedArms;
      }
      return(result);
   }

   double HeadingPerception() {
      double result = 0;
      int usedArms=0;
      for(int i=0; i<numArms; i++) {
         Arm a = arms[i];
         if(a.alive && a.groundContact && a.standing) {
            result = result + a.jointAngles[Arm.S_H];
            usedArms++;
         }
      }
      // Zero when no leg supports the body.
      if(usedArms > 0) result/=usedArms;
      return(result);
   }

   // Access function that does appropriate things for any Bug action,
   // for composite actions: both legs
   boolean WalkLegPair(int legPair, int action, double amplitude) {
      // Both calls always run because each is made before the &&. legPair and numArms-1-legPair
      // are the mirrored pair at the same x.
      boolean ok0 = WalkLeg(legPair,action,amplitude);
      boolean ok1 = WalkLeg(numArms-1-legPair,action,amplitude);
      return(ok0 && ok1);
   }

   // boolean result: for actions that lower the foot, whether it reached the ground
   // Access function that does appropriate things for any Bug action,
   // for single actions: just one leg
   boolean WalkLeg(int leg, int action, double amplitude) {
      Arm a = arms[leg];
      switch(action) {
         case NO_ACTION : break;
         case RAISE_LEG : 
            if(a.alive) {
               a.LoseContact();
               a.standing = false;
               // The actions that move a leg start from this pose: the default shoulder pitch
               // raised by RAISE_PITCH, and the default elbow, the baseline of OldPositionPerception.
               a.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
               a.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
            }
            break;
         case BACK_LEG :
         case FORWARDS_LEG : 
            if(a.alive) {
               a.LoseContact();
               a.standing = false;
               double yaw = FORWARDS_YAW * amplitude;
               // Yaw is negated for the first-half side so a positive amplitude moves both sides
               // the same way along the body.
               if(leg < numArms/2) yaw = -yaw; // flip sides
               // BACK_LEG is FORWARDS_LEG with the yaw reversed.
               if(action==BACK_LEG) yaw = -yaw;
               a.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + yaw; 
               a.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
               a.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
            }
            break;
         case CENTRE_LEG : 
            if(a.alive) {
               a.LoseContact();
               a.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
               a.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
               a.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW;
               a.standing = true;
               MakeFootContact(leg);
              return(arms[leg].groundContact);
            }
            break;
         case LOWER_LEG : 
            if(a.alive) {
               a.standing = true;
               // No LoseContact here, so a leg already in contact reports true without being
               // re-placed.
               MakeFootContact(leg);
               return(arms[leg].groundContact);
            }
            break;
         case FWD_STEP_LEG:
         case BACK_STEP_LEG:
            if(a.alive) {
               a.LoseContact();
               a.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
               a.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
               double ROTATESCALE=0.5;
               double yaw = ROTATESCALE * amplitude;
               if(leg < numArms/2) yaw = -yaw; // flip sides
               if(action==BACK_STEP_LEG) yaw = -yaw;
               a.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + yaw; 
               a.standing = true;
               MakeFootContact(leg);
               return(arms[leg].groundContact);
            }
            break;
         case ROTATE_RIGHT:
         case ROTATE_LEFT:
            if(a.alive) {
               a.LoseContact();
               a.jointAngles[Arm.S_V] = Arm.DEFAULT_INIT_SH_PITCH + RAISE_PITCH;
               a.jointAngles[Arm.ELB] = Arm.DEFAULT_INIT_ELBOW_ANGLE;
               double ROTATESCALE=0.5;
               // Rotation ignores side and amplitude, so both sides yaw the same way.
               double yaw = action==ROTATE_RIGHT ? -ROTATESCALE : ROTATESCALE;
               a.jointAngles[Arm.S_H] = Arm.DEFAULT_INIT_SH_YAW + yaw; 
               a.standing = true;
               MakeFootContact(leg);
               return(arms[leg].groundContact);
            }
            break;
      }
      // Actions that do not lower a foot, dead legs, and unknown codes all report true.
      return(true);
   }


   // Computes pitch and roll from a least-squares plane fit
   // through the feet touching the ground
   void PositionPerception(Coord3 positionPerception, 
         HPRRotation orientationPerception) {
      Coord3[] footPositions = new Coord3[numArms];
      // Calc average x,y,z over all support points
      double sx = 0, sy = 0, sz = 0;
      double sxx = 0, szz = 0, sxz = 0, sxy = 0, syz = 0;
      int armsCounted = 0;
      for(int i=0; i<numArms; i++) {
         Arm a = arms[i];
         if(a.alive && a.groundContact) {
            footPositions[i] = a.ParentFootPos();
            double x = footPositions[i].xyz[0];
            double y = footPositions[i].xyz[1];
            double z = footPositions[i].xyz[2];
            sx += x; sy += y; sz += z; 
            sxx += x*x; szz += z*z; sxz += x*z;
            sxy += x*y; syz += y*z;
            armsCounted++;
         }
      }
      sx /= armsCounted;
      sy /= armsCounted;
      sz /= armsCounted;
      sxx /= armsCounted;
      szz /= armsCounted;
      sxy /= armsCounted;
      sxz /= armsCounted;
      syz /= armsCounted;

      // Fit y = a*x + b*z + c by least squares:
      //           a=(D11 e0 - D01 e1)/(D00 D11 - D01 D01) 
      //           b=(D00 e1 - D01 e0)/(D00 D11 - D01 D01) 
      double D00 = sxx - sx*sx;
      double D01 = sxz - sx*sz;
      double D11 = szz - sz*sz;
      double e0 = sxy - sx*sy;
      double e1 = syz - sy*sz;
      double a,b;
      // det is zero when the grounded feet lie on one line in x-z, which includes having fewer
      // than three feet down, and NaN with none. Then no plane fits, and the body's own pitch and
      // roll from OldPositionPerception stand.
      double det = D00*D11 - D01*D01;
      a=(D11*e0 - D01*e1)/det;
      b=(-D01*e0 + D00*e1)/det;
      // convert a & b into pitch and roll:
      double basePitch = Math.atan2(-a,1);
      double baseRoll = Math.atan2(b,1);

      // This must run before pitch and roll are overwritten below. Otherwise the plane-fit values
      // would be replaced by the body's actual pitch and roll.
      OldPositionPerception(positionPerception,orientationPerception);

      if(det > 0) {
         orientationPerception.pitch = basePitch;
         orientationPerception.roll = baseRoll;
      }
   }

   void OldPositionPerception(Coord3 positionPerception, 
         HPRRotation orientationPerception) {
      // Estimate displacement and heading from the yaw and shoulder
      // angles of the supporting legs.
      int usedArms=0; // arms acting usefully
      double forwards = 0;
      double right = 0;
      double heading = 0;
      for(int i=0; i<numArms/2; i++) {
         Arm leftArm = arms[i];
         if(leftArm.alive && leftArm.groundContact && leftArm.standing) {
            // Left legs add elbow excess to right and right legs subtract it, because the sides
            // are mirrored.
            right += leftArm.jointAngles[Arm.ELB] - Arm.DEFAULT_INIT_ELBOW_ANGLE;
            double yawExcess = leftArm.jointAngles[Arm.S_H] - Arm.DEFAULT_INIT_SH_YAW;
            forwards += yawExcess; heading += yawExcess;
            usedArms++;
         }  
         Arm rightArm = arms[numArms-1-i];
         if(rightArm.alive && rightArm.groundContact && rightArm.standing) {
            right -= rightArm.jointAngles[Arm.ELB]-Arm.DEFAULT_INIT_ELBOW_ANGLE;
            double yawExcess = rightArm.jointAngles[Arm.S_H] - Arm.DEFAULT_INIT_SH_YAW;
            // Opposite-side yaws cancel in forwards but add in heading, so equal yaw on all legs
            // reads as turning.
            forwards -= yawExcess; heading += yawExcess;
            usedArms++;
         }  
      }

      if(usedArms > 0 ) {
         // average arm length scales the angles into distances
         double armLength = (arms[0].upperLength+arms[0].lowerLength)/2;
         // Angle sums become distances via arms[0]'s mean segment length. With no supporting leg
         // all three stay 0.
         forwards *= armLength/usedArms;
         right *= armLength/usedArms;
         heading /= usedArms;
      }
      orientationPerception.heading = heading;		
      HPRRotation bugHPR = orientation.toHPRRotation();
      orientationPerception.pitch = bugHPR.pitch;
      orientationPerception.roll = bugHPR.roll;

      // Height is measured above the terrain under the centre of mass.
      positionPerception.xyz[1] = translation.xyz[1]
         - terrain.HeightAt(translation.xyz[0],translation.xyz[2]);
      positionPerception.xyz[0] = forwards;
      positionPerception.xyz[2] = right;
   }


   void UpdatePerceptionsFromBug() {
      Coord3 positionPerception = new Coord3();
      HPRRotation orientationPerception = new HPRRotation();

      PositionPerception(positionPerception,orientationPerception);

      bodyController[HEIGHT_DF].acceptPerception(positionPerception.xyz[1]);
      bodyController[FORWARDS_DF].acceptPerception(positionPerception.xyz[0]);
      bodyController[RIGHT_DF].acceptPerception(positionPerception.xyz[2]);
      bodyController[HEADING_DF].acceptPerception(orientationPerception.heading);
      bodyController[PITCH_DF].acceptPerception(orientationPerception.pitch);
      bodyController[ROLL_DF].acceptPerception(orientationPerception.roll);


      for(int whichArm=0; whichArm < numArms; whichArm++) {
         for (int whichJoint=0; whichJoint < 3; whichJoint++) {
            armJointVelController[whichArm][whichJoint].
               acceptPerception(arms[whichArm].jointAngleVelocities[whichJoint]);
            armJointAngleController[whichArm][whichJoint].
               acceptPerception(arms[whichArm].jointAngles[whichJoint]);
         }
         Arm a = arms[whichArm];
         if(a.groundContact && a.standing && a.alive) {
            // Foot forces are negated so the controllers see the reaction.
            footController[whichArm][LONGIT_FOOT].
               acceptPerception(-arms[whichArm].outwardForce);
            footController[whichArm][TRANS_FOOT].
               acceptPerception(-arms[whichArm].transverseForce);
         } else {
            // Legs not supporting read zero force.
            footController[whichArm][LONGIT_FOOT].acceptPerception(0.0);
            footController[whichArm][TRANS_FOOT].acceptPerception(0.0);
         }
      }
   }

   void setJointTorque
      (Arm a, int joint, double output, double weight, boolean add) {
         // Does nothing when the foot has no ground contact, so the arm's torques stay as they
         // were.
         if (a.groundContact) {
            if(add) {
               a.jointTorques[joint] += output*weight;
            } else {
               a.jointTorques[joint] = output*weight;
            }
         }
      } 


   void UpdateArmReactions() {
      // Calculate reactions as seen from each arm
      for(int i=0; i<numArms; i++) {
         arms[i].UpdateReaction();
      }	
   }

   void UpdateReaction() {
      // Total up all the reactions	
      UpdateArmReactions();
      // Starts from gravity along the world's -y, turned into bug coordinates. The arm reactions
      // must be updated first (line above).
      Coord3 tF = orientation.inverseRotation().applyRotation(new Coord3(0,-mass*GRAVITY,0));
      Coord3 tT = new Coord3();
      for(int i=0; i<numArms; i++) {
         tF = tF.addCoord3(arms[i].reactionForce);
         tT = tT.addCoord3(arms[i].reactionTorque);
      }
      // The totals include the current disturbances.
      totalForce = tF.addCoord3(totalDisturbingForce);
      totalTorque = tT.addCoord3(totalDisturbingTorque);
   }


   Coord3 BugToParentTransformPosition(Coord3 v) {
      return(translation.addCoord3(orientation.applyRotation(v)));
   }

   Coord3 BugToParentRotateVector(Coord3 v) {
      return(orientation.applyRotation(v));
   }

   Rotation BugToParentRotateRotation(Rotation r) {
      // Only the rotation's vector form is rotated into the parent frame.
      Coord3 r1 = r.toCoord3Rotation().rotation;
      Coord3 r2 = BugToParentRotateVector(r1);
      Coord3Rotation r3 = new Coord3Rotation(r2);
      return(new Rotation(r3));
   }

   // ParentToBugTransformPosition
   Coord3 ParentToBugTransform(Coord3 v) {
      // Inverse of BugToParentTransformPosition, and identical to GlobalToBug.
      return(orientation.inverseRotation().
   applyRotation(v.subtractCoord3(translation)));
   }

   // total error
   double totalError() {
      double totErr = 0;
      for(int i=0; i<NUM_BODY_DF; i++) {
         // Only enabled controllers count. Dead arms add nothing.
         if(bodyController[i].enabled) {
            totErr = totErr + Math.abs(bodyController[i].error());
         }
      }	
      for(int i=0; i<numArms; i++) {
         if(arms[i].alive) {
            Controller[] ajvcs = armJointVelController[i];
            for(int j=0; j<3; j++) {
               Controller ajvc = ajvcs[j];
               if(ajvc.enabled) {
                  totErr = totErr + Math.abs(ajvc.error());
               }
            }
            // A standing leg counts its foot controllers and a swinging leg its angle controllers.
            // This matches which controllers drive torque in ComputeNewOutputs.
            if(arms[i].standing) {
               Controller[] fcs = footController[i];
               Controller fc = fcs[0];
               if(fc.enabled) {
                  totErr = totErr + Math.abs(fc.error());
               }
               fc = fcs[1];
               if(fc.enabled) {
                  totErr = totErr + Math.abs(fc.error());
               }
            } else {
               for(int j=0; j<3; j++) {	
                  Controller ajac = armJointAngleController[i][j];
                  if(ajac.enabled) {
                     totErr = totErr + Math.abs(ajac.error());
                  }
               }
            }
         }
      }
      return(totErr);
   }



   void DrawArm(Arm a, Graphics g, Projection p) {
      // Dead legs are white, grounded legs black and swinging legs orange.
      g.setColor(a.alive ? 
            a.groundContact ? Color.black : orangeLeg 
            : Color.white);
      Coord3 shoulderPosition = BugToParentTransformPosition(a.translation);

      Coord3 elbowPosition = BugToParentTransformPosition(a.ParentElbowPos());
      p.DrawLine(g,shoulderPosition,elbowPosition);
      Coord3 footPosition =  BugToParentTransformPosition(a.ParentFootPos());
      p.DrawLine(g,elbowPosition,footPosition);
      p.DrawBlob(g,shoulderPosition,2.0);
      p.DrawBlob(g,elbowPosition,2.0);
      p.DrawBlob(g,footPosition,2.0);
   }

   void DrawVector(Graphics g, Projection p, 
         Coord3 source, Coord3 target) {
      p.DrawLine(g,source,target);
      p.DrawBlob(g,target,3.0);
   }

   void DrawLandmark(Graphics g, Projection p) {
      g.setColor(Color.black);
      p.DrawBlob(g,landmark,10.0);
   }


   void DrawSelf(Graphics g, Projection p) {
      Color c = g.getColor();

      terrain.DrawSelf(g,p);
      DrawLandmark(g,p);
      Color lightBlue = new Color(127,32,255);
      p.DrawEllipsoid(g,size,translation,orientation,lightBlue,Color.blue,Color.blue);
     
      for(int i=0; i<numArms; i++) {
         DrawArm(arms[i],g,p);
         if(BugApplet.showForces) {
            g.setColor(Color.blue);
            DrawVector(g,p, 
                  BugToParentTransformPosition(arms[i].translation), 
                  BugToParentTransformPosition(arms[i].translation.
                     addCoord3(arms[i].reactionForce.scaleCoord3(FORCESCALE))));
            g.setColor(new Color(32,127,32));
            DrawVector(g,p, 
                  BugToParentTransformPosition(arms[i].translation), 
                  BugToParentTransformPosition(arms[i].translation.
                     addCoord3(arms[i].reactionTorque.scaleCoord3(TORQUESCALE))));
         }
      }
      if(BugApplet.showForces) {
         g.setColor(Color.red);
         DrawVector(g,p,translation,
               BugToParentTransformPosition(totalForce.scaleCoord3(FORCESCALE)));
         g.setColor(Color.magenta);
         DrawVector(g,p,translation,
               BugToParentTransformPosition(totalTorque.scaleCoord3(TORQUESCALE)));
         g.setColor(new Color(127,32,32));
         DrawVector(g,p,translation,
               BugToParentTransformPosition(totalDisturbingForce.scaleCoord3(FORCESCALE)));
         g.setColor(new Color(127,32,127));
         g.setColor(Color.magenta);
         DrawVector(g,p,translation,
               BugToParentTransformPosition(totalDisturbingTorque.scaleCoord3(TORQUESCALE)));
      }
      // The caller's colour is restored.
      g.setColor(c);
   }

   void UpdateControl() {
      UpdateControl(globalTime);
   }

   void UpdateControl(double time) {
      UpdatePerceptionsFromBug();
      ComputeNewOutputs(time);
      UpdateReaction();
   }


   void MakeFootContact(int i) {
      Arm a = arms[i];

      if(a.groundContact) return;
      // Detect contact first
      // Consider shoulder position in global coords
      Coord3 globalShoulderPos = BugToParentTransformPosition(a.translation);
      // Find ground height under shoulder:
      double terrainHeight = 
         terrain.HeightAt(globalShoulderPos.xyz[0],globalShoulderPos.xyz[2]);
      // Height of the shoulder above the ground
      double shoulderHeight = globalShoulderPos.xyz[1] - terrainHeight;
      // Put shoulder level with ground:
      globalShoulderPos.xyz[1]=terrainHeight;
      // If ground beyond limit of reach, no foot contact:
      if(shoulderHeight >= a.upperLength + a.lowerLength)
         return;

      // Move foot to terrain
      Coord3 globalFootPos = BugToGlobal(a.ParentFootPos());
      // Have detected contact:		
      a.groundContact = true;
      // The foot is dropped vertically onto the terrain, keeping its x and z.
      globalFootPos.xyz[1]=
         terrain.HeightAt(globalFootPos.xyz[0],globalFootPos.xyz[2]);
      a.SetFootPos(GlobalToBug(globalFootPos),0.0);
      if(!a.groundContact) {
         Coord3 v = globalFootPos.subtractCoord3(globalShoulderPos);
         double legLength = a.upperLength + a.lowerLength;
         double maxReach = 
            Math.sqrt(shoulderHeight*shoulderHeight 
                  + legLength*legLength);

         v = v.scaleCoord3(maxReach*.9);

         v.xyz[1] = shoulderHeight;
         a.SetFootPos(GlobalToBug(globalFootPos),0.0);
      }
      // groundBox is optional.
      if(a.groundContact && a.groundBox != null)  a.groundBox.setState(true);
   }




   Coord3 GlobalToBug(Coord3 v) {
      return(orientation.inverseRotation().applyRotation(v.subtractCoord3(translation)));
   }
   Coord3 BugToGlobal(Coord3 v) {
      return(orientation.applyRotation(v).addCoord3(translation));
   }
   Coord3 GlobalToArm(Arm a, Coord3 v) {
      return(a.ParentToArmTransform(GlobalToBug(v)));
   }

   Coord3 ArmToGlobal(Arm a, Coord3 v) {
      return(BugToGlobal(a.ArmToParentTransform(v)));
   }

   void ComputeNewOutputs(double time) {
      // Body and joint-angle controllers are updated first because the velocity controllers below
      // take their outputs as references in this same step.
      for(int i=0; i<NUM_BODY_DF; i++) {
         Controller c = bodyController[i];
         c.acceptTime(time);
         c.update();
      }
      for(int i=0; i<numArms; i++) {
         Controller[] cs = armJointAngleController[i];
         for(int j=0; j<3; j++) {
            Controller c = cs[j];
            c.acceptTime(time);
            c.update();
         }
      }


      for(int i=0; i<numArms; i++) {
         Controller[] cvs = armJointVelController[i];
         if(arms[i].standing) {
            for(int j=0; j<3; j++) {
               // Translate body controllers' outputs into individual
               // arm controllers.
               // For each output function, a weighted sum
               // of all the relevant input signals:
               // Sweep input channels top-down so decomposition is 
               // consistent
               double signal=0;
               // Body channels with a zero coefficient or a disabled controller add nothing to the
               // signal.
               for(int topC=NUM_BODY_DF-1; topC>=0; topC-- ) {
                  Controller tc = bodyController[topC];
                  double ow = outputCoefficients[i][j][topC];
                  if((ow!=0) && tc.enabled) signal += ow*tc.output;
               }
               // Adjust velocity-controller ref to match
               Controller c = cvs[j];
               c.acceptReference(signal);
               c.acceptTime(time);
               c.update();
            }
         } else { // not standing: follow the joint angle controllers
            for(int j=0; j<3; j++) {
               Controller cv = cvs[j];
               Controller ca = armJointAngleController[i][j];
               // A swinging leg tracks the joint-angle controller's output instead of the body
               // decomposition.
               cv.acceptReference(ca.output);
               cv.acceptTime(time);
               cv.update();
            }
         }
      }

      for(int i=0; i<numArms; i++) {
         Controller[] cs = footController[i];
         for(int j=0; j<NUM_FEET_DF; j++) {
            Controller c = cs[j];
            c.acceptTime(time);
            c.update();
         }
      }


      // Now torque the joints
      for(int i=0; i<numArms; i++) {
         Controller[] cs = armJointVelController[i];
         Arm a = arms[i];
         if(a.alive) {
            for(int j=0; j<3; j++) {
               if(cs[j].enabled) {
                  // The velocity controller overwrites the torque (add=false) and the foot
                  // controllers then add to the shoulder yaw and the elbow. Reversing the order
                  // would drop the foot contribution.
                  setJointTorque(a,j,cs[j].output,1.0,false);
               }
            }
            if(a.groundContact && a.standing) {
               Controller[] fcs = footController[i];
               if(fcs[TRANS_FOOT].enabled) {
                  setJointTorque(a,Arm.S_H,fcs[TRANS_FOOT].output,1.0,true);
               }
               if(fcs[LONGIT_FOOT].enabled) { 
                  setJointTorque(a,Arm.ELB,fcs[LONGIT_FOOT].output,1.0,true);
               }
            }
         }
      }
   }

   void NewRandomDisturbingForce(double delta_t) {
      // The guard keeps the sqrt and exp below from seeing a zero leakage. With leakage 0 or less,
      // neither the random nor the total force changes.
      if(disturbLeakage > 0) { 
         // The force decays by exp(-k*dt) and gains uniform noise of amplitude
         // scale*(1-exp(-k*dt))/sqrt(k). With k = 0.01 and dt = 1, it keeps 0.990 and x is about
         // 0.0995*scale.
         double diminution = Math.exp(-disturbLeakage*delta_t);
         double x = disturbForceScale * (1-diminution)/Math.sqrt(disturbLeakage);
         randomDisturbingForce = 
            new Coord3(	(Math.random()*2-1)*x,
                  (Math.random()*2-1)*x,
                  (Math.random()*2-1)*x
                  ).addCoord3(
                     randomDisturbingForce.scaleCoord3(diminution));

         totalDisturbingForce = constDisturbingForce.addCoord3(randomDisturbingForce);	
      }
   }

   void NewRandomDisturbingTorque(double delta_t) {
      // Unlike the force, this ignores delta_t: each call keeps a (1-leakage) share and adds noise
      // of up to leakage*scale. With 0.01, that is 99% kept and ±0.01*scale added.
      double x = disturbTorqueScale * disturbLeakage;
      randomDisturbingTorque = 
         new Coord3(	(Math.random()*2-1)*x,
               (Math.random()*2-1)*x,
               (Math.random()*2-1)*x
               ).addCoord3(
                  randomDisturbingTorque.scaleCoord3(1-disturbLeakage));

      totalDisturbingTorque = constDisturbingTorque.addCoord3(randomDisturbingTorque);	  
   }


   void MoveBug(double delta_t) {
      // Time is advanced before UpdateControl, so the controllers see the new time.
      globalTime += delta_t;
      UpdateControl();
      // Increment physics by drawing new disturbing forces/torques
      NewRandomDisturbingForce(delta_t);
      // Disturbances are drawn after UpdateControl. They reach totalForce and totalTorque only at
      // the UpdateReaction at the end of this step, so this step integrates the previous draw.
      NewRandomDisturbingTorque(delta_t);

      // Update position & orientation
      // Linear mechanics:
      // Assumes that totalForce/Torque have been set,
      // then updates velocity, angular velocity, 
      // position and orientation
      double halfTsquared = delta_t * delta_t * 0.5;
      // Constant-acceleration step: x += v*dt + a*dt^2/2 and v += a*dt. With dt = 0.1,
      // halfTsquared is 0.005. totalForce is in bug coordinates, so it is rotated to world before
      // dividing by mass.
      Coord3 acceleration =
         BugToParentRotateVector(totalForce).scaleCoord3(1/mass);
      Coord3 new_v = 
         velocity.addCoord3(acceleration.scaleCoord3(delta_t));
      Coord3 delta_xyz = 
         velocity.scaleCoord3(delta_t).addCoord3(acceleration.scaleCoord3(halfTsquared));
      // velocity is replaced only after delta_xyz has used the old value.
      velocity = new_v;
      Coord3 new_translation = translation.addCoord3(delta_xyz);
      // Height is capped at MAXHEIGHT with vertical velocity zeroed, so the body never rises above
      // 200.
      if(new_translation.xyz[1] > MAXHEIGHT) {
         new_translation.xyz[1]=MAXHEIGHT;
         velocity.xyz[1] = 0;
      }


      // Rotational mechanics:
      Coord3 ang_accel = BugToParentRotateVector(
            new Coord3(totalTorque.xyz[0]/(mass*moments.xyz[0]),
               totalTorque.xyz[1]/(mass*moments.xyz[1]),
               totalTorque.xyz[2]/(mass*moments.xyz[2])));

      // Torque is divided per bug axis by mass times that axis's moment before being rotated to
      // world axes.
      Coord3 new_angvel = 
         angularVelocity.addCoord3(ang_accel.scaleCoord3(delta_t));
      Coord3 delta_oC3 = 
         angularVelocity.scaleCoord3(delta_t).addCoord3(ang_accel.scaleCoord3(halfTsquared));
      Rotation delta_o = new Rotation(new Coord3Rotation(delta_oC3));    

      angularVelocity = new_angvel;
      // The increment is composed on the left, since its axis was built in world coordinates.
      Rotation new_orientation = 
         delta_o.composeRotation(orientation);
      Coord3 semiX = 
         new_orientation.applyRotation(new Coord3(size.xyz[0],0,0));
      Coord3 semiY = 
         new_orientation.applyRotation(new Coord3(0,size.xyz[1],0));
      Coord3 semiZ = 
         new_orientation.applyRotation(new Coord3(0,0,size.xyz[2]));
      // Corners of the underside of the body
      Coord3 centreBase = new_translation.subtractCoord3(semiY);
      Coord3 edgeLoX = centreBase.subtractCoord3(semiX);
      Coord3 edgeHiX = centreBase.addCoord3(semiX);
      Coord3 cornerLoLo = edgeLoX.subtractCoord3(semiZ);
      Coord3 cornerLoHi = edgeLoX.addCoord3(semiZ);
      Coord3 cornerHiLo = edgeHiX.subtractCoord3(semiZ);
      Coord3 cornerHiHi = edgeHiX.addCoord3(semiZ);
      double heightLoLo = terrain.HeightAboveGround(cornerLoLo);
      double heightLoHi = terrain.HeightAboveGround(cornerLoHi);
      double heightHiLo = terrain.HeightAboveGround(cornerHiLo);
      double heightHiHi = terrain.HeightAboveGround(cornerHiHi);
      // heightFromGround becomes the lowest of the four underside corners. The box uses size as
      // half-extents.
      double heightFromGround = heightLoLo;
      if(heightFromGround > heightLoHi)
         heightFromGround = heightLoHi;
      if(heightFromGround > heightHiLo)
         heightFromGround = heightHiLo;
      if(heightFromGround > heightHiHi)
         heightFromGround = heightHiHi;
      // When a corner is below ground, the body is lifted by exactly that depth and vertical
      // velocity is zeroed. Angular velocity is left as it is.
      groundCollision = heightFromGround < 0;
      if(groundCollision) {
         new_translation.xyz[1] -= heightFromGround;
         velocity.xyz[1] = 0;
      }

      // Update the legs for the new body pose
      for(int i=0; i<numArms; i++) {
         Arm a = arms[i];
         if(a.alive) {
            if(!a.standing) {
               // Swing the joints according to their torques
               for(int j=0; j<3; j++) {
                  // A swinging leg turns by torque*dt/100, clamped to the arm's joint limits.
                  a.jointAngles[j] =
                     JRKUtils.TrimDouble(Arm.minJointAngles[j], 
                           a.jointAngles[j] + a.jointTorques[j] * delta_t/100, 
                           Arm.maxJointAngles[j]);
               }
               // If foot lands on ground,
               // stick it there until
               // leg is resumed as a support leg
               Coord3 oldGfp = a.ParentFootPos();
               Coord3 oldGlobalFootPos = 
                  new_orientation.applyRotation(oldGfp).addCoord3(new_translation);
               // Landing is taken as the foot going below the terrain, judged with the new pose.
               double groundY = terrain.HeightAt(oldGlobalFootPos.xyz[0],oldGlobalFootPos.xyz[2]);
               if(oldGlobalFootPos.xyz[1] < groundY) {
                  oldGlobalFootPos.xyz[1] = groundY;
                  Coord3 newBugFootPos =
                     new_orientation.inverseRotation().applyRotation(
                           oldGlobalFootPos.subtractCoord3(new_translation));
                  a.groundContact = true;
                  a.SetFootPos(newBugFootPos,0.0);
               }
            } else {
               // for support legs, keep global foot position the same and 
               // arrange arm joints accordingly
               Coord3 oldGfp = a.ParentFootPos();
               // Support feet are located with the old pose (orientation and translation are not
               // yet replaced), then re-expressed in the new body frame. This keeps each foot
               // fixed in the world.
               Coord3 oldGlobalFootPos = 
                  orientation.applyRotation(oldGfp).addCoord3(translation);
               double groundY = terrain.HeightAt(oldGlobalFootPos.xyz[0],oldGlobalFootPos.xyz[2]);
               if(oldGlobalFootPos.xyz[1] < groundY) {
                  // Clamp to the terrain here to avoid rounding/roundoff errors 
                  oldGlobalFootPos.xyz[1] = groundY;
               }
               Coord3 newBugFootPos =
                  new_orientation.inverseRotation().applyRotation(
                        oldGlobalFootPos.subtractCoord3(new_translation));	   
               a.SetFootPos(newBugFootPos,delta_t);
            }
         }
      }
      UpdateReaction();
      // The pose is committed only after the leg loop, which needs both the old and the new pose.
      orientation = new_orientation;
      translation = new_translation;
   }

}
