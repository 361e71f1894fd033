import java.util.Locale;

class JRKUtils {

	static double TrimDouble(double min, double value, double max) {
		return value < min ? min : value > max ? max : value;
	}

	// Always with a '.', whatever the locale.
	static String DoubleToString(double value, int places) {
		return String.format(Locale.ROOT, "%." + places + "f", value);
	}

	// Maps dmin..dmax onto 0..imax, rounding down.
	static int ScaleDoubleToInt(double value, double dmin, double dmax, int imax) {
		return (int) Math.floor((value - dmin) * imax / (dmax - dmin));
	}

	static double ScaleIntToDouble(int i, int imax, double dmin, double dmax) {
		return dmin + i * (dmax - dmin) / imax;
	}
}
