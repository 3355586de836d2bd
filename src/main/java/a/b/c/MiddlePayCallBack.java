/*
 * Callback receiving true when a purchase succeeded, and false on error or failure.
 */
package a.b.c;

public interface MiddlePayCallBack {
	public void PayResult(boolean success);
}
