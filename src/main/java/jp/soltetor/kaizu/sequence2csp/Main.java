/*
 * Holds an empty main method, so running this class does nothing.
 */
package jp.soltetor.kaizu.sequence2csp;

public class Main {

	public static void main(String[] args) {
	}

}
