/*
 * Loads the same native library and declares v2gtvpk, whose zero result main takes as an accepted
 * key.
 */
package AlneRa;

public class VPC {

	static {
		System.loadLibrary("KsefView");
	}
	
	public native int v2gtvpk (String key);
	
}
