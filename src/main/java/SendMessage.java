/**
 * Appends to the applet's shared message area and adds no newline itself.
 */
class SendMessage {

	static void Tell(String s) {
		BugApplet.messageArea.append(s);
	}
}
