/**
 * Base of a feedback loop: callers set reference, perception and time, then update runs the
 * subclass's outputFunction and only afterwards saves this step's time, error and accumulated
 * error as the previous ones.
 */
abstract class Controller {
  boolean enabled = true;
  double reference, perception, output;
  double time, previousTime;
  double previousError, accumulatedError, previousAccumulatedError;

  void acceptReference (double r) {
    reference = r;
  }

  void acceptPerception (double p) {
    perception = p;
  }

  void acceptTime (double t) {
    time = t;
  }

  void enable (boolean on) {
    enabled = on;
  }

  double error () {
    return reference - perception;
  }

  abstract void outputFunction ();

  void update () {
    outputFunction();
    // Saved after outputFunction, so that the output still sees the last step's values.
    previousTime = time;
    previousError = error();
    previousAccumulatedError = accumulatedError;
  }
}
