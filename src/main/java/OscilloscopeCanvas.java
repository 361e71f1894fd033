/*
 * Plots up to eight data channels as dots across a fixed time window, like a sweeping
 * oscilloscope. Each channel keeps a ring of channelLength samples, allocated the first time the
 * channel receives a point. A caller sends one acceptPoint per channel for the current slot and
 * then calls stepTime, which moves the shared write position and its black tick marker along the
 * bottom edge. Points are drawn straight onto the Graphics that is passed in, and paint redraws
 * every stored sample.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

class OscilloscopeCanvas extends Canvas {

	/**
	 * channelColors, channelScale and channelDisplay each hold one entry per channel, eight in
	 * all.
	 */
	static final int MAXCHANNELLENGTH = 1000, MAXCHANNELS = 8;

	static Color[] channelColors = {
		new Color(0, 175, 0), Color.blue, Color.red, Color.magenta,
		Color.white, Color.black,   Color.orange, Color.pink
	};

	static final int
		CHANNEL_0 = 0,
		CHANNEL_1 = 1,
		CHANNEL_2 = 2,
		CHANNEL_3 = 3,
		CHANNEL_4 = 4,
		CHANNEL_5 = 5,
		CHANNEL_6 = 6,
		CHANNEL_7 = 7;

	Bug theBug;
	double timeBase = 10.0; // define X axis in terms of seconds
	boolean completeScan = false;
	double[][] dataY;
	int
		channelLength = 0,
		channelPos    = 0;
	double[]
		channelScale = {80.0, 4.0, 30.0, 12.0, 10.0, 2.0, 2.0, 2.0};

	boolean[] channelDisplay = {true, true, true, true, true, true, false, false};


	OscilloscopeCanvas(Bug b) {
		theBug = b;
		initOscilloscope();
	}

	OscilloscopeCanvas(Bug b, double delta_t) {
		theBug = b;
		// With delta_t 0.02 this gives 10 / 0.02 = 500 samples; the cast drops any fraction.
		channelLength = (int)(timeBase / delta_t); // number of points re: freq
		// Time step number is rounded roughly; the scale is relative not absolute.
		initOscilloscope();
	}

	public void initOscilloscope() {
		// Dropping every channel array clears all stored data; acceptPoint builds fresh arrays on
		// demand.
		dataY = new double[MAXCHANNELS][];
		completeScan = false;
		channelPos = 0;
	}

	public void clear() {
		initOscilloscope();
		repaint();
	}

	public void paint(Graphics g) {
		plotData(g);
	}


	public void stepTime(Graphics g) {
		if (g != null)
			plotTime(g, getBackground());

		// The old marker is painted over in the background colour before the position moves, then
		// drawn again at the new slot, which wraps to 0 after the last one.
		channelPos = (channelPos + 1) % channelLength;

		if (g != null)
			plotTime(g, Color.black);
	}

	public void plotTime(Graphics g, Color c) {
		int h = getSize().height;
		g.setColor(c);
		// For example, width 500, length 1000 and position 300 put the marker at x = 150.
		int it = (int) ((double)(channelPos * getSize().width) / channelLength);
		g.drawLine(it, h - 4, it, h);
	}

	public void acceptPoint(Graphics g, int channel, double v) {
		if (channel < 0 || channel >= MAXCHANNELS) return;

		if (dataY[channel] == null) {
			dataY[channel] = new double[channelLength];
		}

		// After scaling, 0 sits at mid-height and half the channel scale reaches the top edge: on
		// channel 0, a value of 40 becomes 0.5.
		double newValue = v / channelScale[channel];

		// Erase the old point and draw the new one
		if (g != null && channelDisplay[channel]) {
			// The sample stored at this slot from the previous sweep is painted in the background
			// colour to erase it before the new dot is drawn.
			plotPoint(g, channelPos, dataY[channel][channelPos], getBackground());
			plotPoint(g, channelPos, newValue, channelColors[channel]);
		}

		dataY[channel][channelPos] = newValue;
	}

	public void enableChannel(int ch, boolean on) {
		if (channelDisplay[ch] == on)
			return;

		channelDisplay[ch] = on;
		double[] values = dataY[ch];
		if (values == null) return;

		Graphics g = getGraphics();

		// A channel that is turned off is redrawn in gray instead of being erased.
		g.setColor(on ? channelColors[ch] : Color.gray);

		for (int t = 0; t < channelLength; t++)
			plotPoint(g, t, values[t]);

		g.dispose();
	}

	private void plotPoint(Graphics g, int t, double v) {
		int it = (int) ((double)(t * getSize().width) / channelLength);
		// v = 0.5 maps to row 0 and v = -0.5 maps to the bottom row.
		int iv = (int) ((0.5 - v) * getSize().height);
		g.drawLine(it, iv, it, iv);
	}

	private void plotPoint(Graphics g, int t, double v, Color c) {
		g.setColor(c);
		plotPoint(g, t, v);
	}

	private void plotAxes(Graphics g) {
		g.setColor(Color.darkGray);
		g.drawLine(0, getSize().height / 2, getSize().width, getSize().height / 2);
		g.drawLine(0, 0, 0, getSize().height);
	}


	private void plotData(Graphics g) {
		for (int i = 0; i < MAXCHANNELS; i++) {
			if (!channelDisplay[i]) continue;
			double[] v = dataY[i];
			if (v == null) continue;

			g.setColor(channelColors[i]);

			for (int t = 0; t < channelLength; t++)
				plotPoint(g, t, v[t]);
		}

		// The time marker is drawn after the data so that it stays visible above the dots.
		plotTime(g, Color.black);
	}

}
