/**
 * Produces a leaky PID output each time the inherited time moves past previousTime: proportional,
 * rate-of-change and decaying-integral terms of the error, summed and clamped to
 * minOutput..maxOutput. The constructors only load the four gains into controlParams at the
 * *_FACTOR indices, and a disabled controller outputs 0.
 */
class PIDController extends Controller {
  static final int NUM_CONTROL_PARAMS = 4;
  static final double MAXABSOUTPUT = 1000;
  static final int PROP_FACTOR = 0;
  static final int DIFF_FACTOR = 1;
  static final int INTEG_FACTOR = 2;
  static final int LEAK_FACTOR = 3;

  double minOutput = -MAXABSOUTPUT;
  double maxOutput = MAXABSOUTPUT;
  double controlParams[] = new double[NUM_CONTROL_PARAMS];

  PIDController() {
    initPIDController(50, 10, 0, 0.5);
  }

  PIDController(double kp, double kd, double ki, double leak) {
    initPIDController(kp, kd, ki, leak);
  }

  void initPIDController (double kp, double kd, double ki, double leak) {
      controlParams[PROP_FACTOR] = kp;
      controlParams[DIFF_FACTOR] = kd;
      controlParams[INTEG_FACTOR] = ki;
      controlParams[LEAK_FACTOR] = leak;
  }

  void outputFunction () {
    // Skipping when time has not advanced keeps deltaTime positive for the division below.
    if (time > previousTime) {
      if (enabled) {
        double deltaTime = time - previousTime;
        double err = error();
        // With the default leak 0.5 and a deltaTime of 2, the old sum keeps exp(-1) of itself,
        // about 37%, before err*deltaTime is added.
        accumulatedError = previousAccumulatedError *
            Math.exp(-controlParams[LEAK_FACTOR] * deltaTime) + err * deltaTime;
        double diffError = controlParams[DIFF_FACTOR] * (err - previousError) /
            deltaTime;
        // Every term takes the error's sign. The result is clamped to minOutput..maxOutput.
        output = controlParams[PROP_FACTOR] * err + diffError +
            controlParams[INTEG_FACTOR] * accumulatedError;
        output = JRKUtils.TrimDouble(minOutput, output, maxOutput);
      }
      else {
        output = 0;
      }
    }
  }
}
