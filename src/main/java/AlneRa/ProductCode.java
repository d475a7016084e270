/*
 * Loads a native library at class initialization and declares the native product-code getter main
 * calls.
 */
package AlneRa;

public class ProductCode {

	static {
		System.loadLibrary("KsefView");
	}
	
	public native String getProductCode();
	
}
