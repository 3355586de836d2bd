/*
 * Callback told whether a rewarded ad ended with the reward granted.
 */
package a.b.c;

public interface MiddleADCallBack {
	public void ADreward(boolean rewarded);
}
