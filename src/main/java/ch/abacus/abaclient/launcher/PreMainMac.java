/*
 * Entry point for the Mac starters that hands its arguments unchanged to PreMain.main.
 */
package ch.abacus.abaclient.launcher;

/**
 * The PreMain of the Mac starters: the same proxy authentication, trust and call of the main class.
 */
public class PreMainMac {

	public static void main(String[] args) throws Throwable {
		PreMain.main(args);
	}
}
