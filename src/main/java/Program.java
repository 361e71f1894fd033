/**
 * Runs a stepping gait on a Bug: each step is a list of arm and action pairs sent to Bug.WalkLeg
 * with one shared amplitude, and the steps cycle in order. The canned constructor builds the step
 * tables from Bug.numArms, while the other takes them as given. Nothing moves until startProgram,
 * after which each acceptTime call fires at most one step once Bug.globalTime reaches nextTime.
 */
class Program {
  Bug theBug;
  int programID = 0;
  int numSteps = 0;
  double timeStep;
  boolean running = false;
  int numActions[];
  int withArm[][];
  int doAction[][];
  double amplitude;
  double nextTime;
  int curStep = 0;

  Program (Bug bug, double stepTime, double time, double amp, int cannedProgram) {
    programID = cannedProgram;
    // The tables start null and numSteps 0 here; the switch and the loop below fill them in.
    initProgram (bug, stepTime, time, amp, 0, null, null, null);

    int backAction[] =  { Bug.RAISE_LEG, Bug.RAISE_LEG, Bug.FORWARDS_LEG, Bug.FORWARDS_LEG };
    int backNumActions = 4;
    int forAction[] =  { Bug.LOWER_LEG, Bug.LOWER_LEG };
    int forNumActions = 2;

    // WALK_BACKWARDS and TURN_LEFT reverse the amplitude. The turns make the last back action
    // BACK_LEG instead of FORWARDS_LEG.
    switch (cannedProgram) {
      case BugApplet.WALK_FORWARDS :
      case BugApplet.WALK_BACKWARDS :
        if (cannedProgram == BugApplet.WALK_BACKWARDS) amplitude = -amp; 
        break;
      case BugApplet.TURN_RIGHT :
      case BugApplet.TURN_LEFT :
        if (cannedProgram == BugApplet.TURN_LEFT) amplitude = -amp; 
        backAction[3] = Bug.BACK_LEG;
        break;
      default :
        break;
    }
    // There is one step per arm, since each pair of arms gets a back step and a forward step. With
    // six arms the steps are arms {0,5,0,5} doing raise, raise, forwards, forwards, then {0,5}
    // doing lower, lower, then the same for arms 1,4 and 2,3.
    numSteps = Bug.numArms;
    withArm = new int[numSteps][];
    doAction = new int[numSteps][];
    numActions = new int[numSteps];
    int curStep = 0;
    // Two steps for each pair of arms i and (N-1-i).
    for (int i = 0; i < Bug.numArms / 2; i++) {
      int leftArm = i;
      int rightArm = Bug.numArms - i - 1;
      int withBothArms[] = { leftArm, rightArm, leftArm, rightArm };
      int withArmPair[] = { leftArm, rightArm };
      withArm[curStep] = withBothArms; 
      doAction[curStep] = backAction; 
      numActions[curStep] = backNumActions;
      curStep++;
      withArm[curStep] = withArmPair; 
      doAction[curStep] = forAction; 
      numActions[curStep] = forNumActions;
      curStep++;
    }
  } 

  Program (Bug bug, double stepTime, double time, double amp,
                      int numStepsIn, int numActionsIn[], int withArmIn[][], int doActionIn[][]) {
    initProgram (bug, stepTime, time, amp, numStepsIn, numActionsIn, withArmIn, doActionIn);
  }

  void initProgram (Bug bug, double stepTime, double time, double amp,
                    int numStepsIn, int numActionsIn[], int withArmIn[][], int doActionIn[][]) {
    theBug = bug;
    numSteps = numStepsIn;
    timeStep = stepTime;
    numActions = numActionsIn;
    withArm = withArmIn;
    doAction = doActionIn;
    amplitude = amp;
    nextTime = time + timeStep;
    curStep = 0;
    running = false;
  }

  boolean doNextStep () {
    if (! running) return true;
    boolean ok = true;
    int curArm[] = withArm[curStep];
    int curAction[] = doAction[curStep];
    int numActs = numActions[curStep];
    for (int i = 0; i < numActs; i++) {
      boolean stepOk = theBug.WalkLeg (curArm[i], curAction[i], amplitude);
      ok = ok && stepOk;
    }
    // The step index advances only when every WalkLeg call succeeded, so a failed step is tried
    // again on the next call; all its actions are still sent even after one fails.
    if (ok) {
      curStep = (curStep + 1) % numSteps;
    }
    return ok;
  }

  void acceptTime () {
    if (! running) return;
    if (Bug.globalTime < nextTime) return;
    doNextStep ();
    // nextTime moves on by one timeStep whether or not the step succeeded.
    nextTime += timeStep;
  }

  void startProgram () {
    curStep = 0;
    nextTime = Bug.globalTime + timeStep;
    running = true;
  }

  void stopProgram () {
    running = false;
  }
}
