/*
 * Lifecycle listener: FiveOnSet receives a decoded event tag and a flag, and ExitGame receives an
 * exit result.
 */
package a.b.c;

public interface MiddleOnCallBack {
	public void FiveOnSet(String str, boolean z);

	public void ExitGame(boolean z);
}
