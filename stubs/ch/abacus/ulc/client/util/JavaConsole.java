// Stand-in for ch.abacus.ulc.client.util.JavaConsole, a class of the launched client (served by no
// registry): only its package and name are used, to find a preferences node.
package ch.abacus.ulc.client.util;

public class JavaConsole {
}
