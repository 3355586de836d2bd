/*
 * Private static report helpers that decode string constants through aaaOaaaaaOo. buildReport
 * joins three arguments with decoded labels into a StringBuilder and stores the second and third
 * in a map under decoded keys. The pause and resume helpers each decode the same first constant,
 * followed by a second one of their own.
 */
package a.b.c;

import android.app.Activity;

import com.xiaomi.aaaOaaaaaOo;

import java.util.HashMap;

public final class SdkReporter {
	private static Activity activity;

	private static void buildReport(String str, String str2, String str3) {
		aaaOaaaaaOo.aaaaOaaaaaao("ce84c708");

		StringBuilder sb = new StringBuilder();
		// The text layout is label1+str, label2+str2, label3+str3; str appears only in the text,
		// not in the map.
		sb.append(aaaOaaaaaOo.aaaaOaaaaaao("cc8cc414a7"))
		  .append(str)
		  .append(aaaOaaaaaOo.aaaaOaaaaaao("8286cc08a7"))
		  .append(str2)
		  .append(aaaOaaaaaOo.aaaaOaaaaaao("829bc81deff61c"))
		  .append(str3);

		HashMap hashMap = new HashMap();
		hashMap.put(aaaOaaaaaOo.aaaaOaaaaaao("d694d914"), str2);
		hashMap.put(aaaOaaaaaOo.aaaaOaaaaaao("d398c81feefa55c9"), str3);
	}

	private static void init() {
	}

	private static void sendPauseEvent() {
		aaaOaaaaaOo.aaaaOaaaaaao("ce84c708");
		aaaOaaaaaOo.aaaaOaaaaaao("f7a0cc1ffdcc72f4010dafc4026737b2f7");
	}

	private static void sendResumeEvent() {
		aaaOaaaaaOo.aaaaOaaaaaao("ce84c708");
		aaaOaaaaaOo.aaaaOaaaaaao("f7a0cc1ffdcc72f4010dafc4006331b4fffe");
	}
}
