// Stand-in for ch.abacus.java.io.ByteArrayOutputStream of the maker's general library (served by no
// registry): an in-memory output stream whose toString() gives the collected bytes as text.
package ch.abacus.java.io;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
