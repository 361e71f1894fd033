// Stand-in for an applet host: no applet host served here runs on Java 17. It does the host's part
// and no more: a window holding the applet named by the first argument, sized by the next two (as
// an applet tag's code, width and height), init(), show, start(); closing the window calls stop()
// and destroy() and exits.
// Run: java -cp target/classes stubs/AppletViewer.java BugApplet 1000 800

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

@SuppressWarnings("removal")
class AppletViewer {
	public static void main(String[] args) throws Exception {
		final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Frame frame = new Frame(args[0]);
		applet.setPreferredSize(new Dimension(Integer.parseInt(args[1]), Integer.parseInt(args[2])));
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.start();
	}
}
