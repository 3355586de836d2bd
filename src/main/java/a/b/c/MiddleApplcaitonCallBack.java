/*
 * Callback interface passing one boolean result back to its implementer.
 */
package a.b.c;

public interface MiddleApplcaitonCallBack {
	public void applicationBack(boolean z);
}
