/*
 * Drives MainActivity through one game session and prints, for each call, the SDK screens it
 * opened and the Unity messages it sent. Every call goes through step, which runs the job, runs
 * any work left on the main looper, and then reports new started activities and new log lines. The
 * seen counter carries over between steps, so each step reports only its own messages.
 */
package com.elvinia.cqkg.qihoo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The game's Unity scripts' part: launches MainActivity as Android does, calls its jobs in the order a
// game would, and prints what Unity receives after each call. Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class GameScriptsExample {

	private MainActivity activity;
	/**
	 * Count of Unity log messages already printed. ShadowLog keeps every message of the run, so
	 * step prints only from index seen upward.
	 */
	private int seen;

	private void step(String call, Runnable job) {
		System.out.println("> " + call);
		job.run();
		// Runs work the job posted to the main thread; the buy test shows _buyTGameSDK opens its
		// payment screen only after this.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes each intent it returns, so this loop empties the queue
		// and the next step sees only its own screens. An intent with no function_code prints 0.
		for (Intent sdk = shadowOf(activity).getNextStartedActivity(); sdk != null; sdk = shadowOf(activity).getNextStartedActivity()) {
			System.out.println("  SDK screen, function_code " + sdk.getIntExtra("function_code", 0));
		}
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; seen < messages.size(); seen++) {
			System.out.println("  Unity <- " + messages.get(seen).msg);
		}
	}

	@Test
	public void play() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elvinia.SGLL");
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		step("_getDeviceInfo()", () -> activity._getDeviceInfo());
		step("_initTGameSDK()", () -> activity._initTGameSDK());
		step("_loginTGameSDK()", () -> activity._loginTGameSDK());
		step("_setUserInfo(\"name?Ash,level?12\")", () -> activity._setUserInfo("name?Ash,level?12"));
		step("_buyTGameSDK(order)", () -> activity._buyTGameSDK("{\"partner_openid\":\"u42\","
				+ "\"notifyurl\":\"http://pay.example/notify\",\"id\":\"o-7\",\"title\":\"Gems\","
				+ "\"price\":\"6\",\"nickname\":\"Ash\",\"product_id\":\"p-1\"}"));
		step("doSdkSwitchAccount(false)", () -> activity.doSdkSwitchAccount(false));
		step("_logoutTGameSDK()", () -> activity._logoutTGameSDK());
		step("_loginTGameSDK()", () -> activity._loginTGameSDK());
		step("_escapeTGameSDK()", () -> activity._escapeTGameSDK());
		// quitAnswerTwoClosesActivity expects true here after the escape call.
		System.out.println("activity finishing: " + activity.isFinishing());
	}
}
