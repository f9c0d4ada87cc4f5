/*
 * Checks, one at a time, the calls the game makes into MainActivity. Before each test, launch
 * fakes the phone's identifiers and builds the activity from the package's launch intent. Each
 * test then calls the activity and reads two outputs: the Unity messages, which UnityPlayer writes
 * to the log under one tag, and the SDK screens, which Matrix.invokeActivity starts as intents
 * before answering the callback.
 */
package com.elvinia.cqkg.qihoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Separator the expected array messages put between their three parts.
	 */
	private static final String SPLIT = "IUU1024IUU";
	/**
	 * Order the game would pass to _buyTGameSDK; buyOpensPaymentWithOrderAndLogin traces each
	 * field to a payment extra.
	 */
	private static final String ORDER = "{\"partner_openid\":\"u42\",\"notifyurl\":\"http://pay.example/notify\","
			+ "\"id\":\"o-7\",\"title\":\"Gems\",\"price\":\"6\",\"nickname\":\"Ash\",\"product_id\":\"p-1\"}";

	private MainActivity activity;

	/**
	 * These values are set before the activity is built because the init and device-info tests
	 * expect them in the messages: the device id as IDFA and idfa, the Wi-Fi MAC as mac, and brand
	 * and model as device and version.
	 */
	@Before
	public void launch() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("861234567890123");
		shadowOf(tm).setSimSerialNumber("89860012345678901234");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ShadowBuild.setBrand("Acme");
		ShadowBuild.setModel("A1");

		Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.elvinia.SGLL");
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	private List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Throws when no message has been sent yet, since index -1 is then requested.
	 */
	private String last() {
		List<String> messages = unity();
		return messages.get(messages.size() - 1);
	}

	/**
	 * Takes the screen off the queue, so a call made only to clear a login screen lets later
	 * assertions see the next one. Null means nothing was started.
	 */
	private Bundle nextSdkScreen() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getExtras();
	}

	/**
	 * Expected three-message sequence that hands one token to the game: start and done carry 0
	 * placeholders, and set carries the key token and its value.
	 */
	private List<String> tokenArr(String token) {
		return Arrays.asList("MyMsgObj.TokenArr: start" + SPLIT + "0" + SPLIT + "0",
				"MyMsgObj.TokenArr: set" + SPLIT + "token" + SPLIT + token,
				"MyMsgObj.TokenArr: done" + SPLIT + "0" + SPLIT + "0");
	}

	@Test
	public void launchKeepsScreenOn() {
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage("com.elvinia.SGLL");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void initSendsDeviceDetailsThenLogsIn() {
		activity._initTGameSDK();

		List<String> expected = new ArrayList<>(Arrays.asList(
				"MyMsgObj.MainServerURL: http://game-server.example/api2/",
				"MyMsgObj.SdkVersion: 1.2.2",
				"MyMsgObj.Version: 1.0.0.CN.AN.36",
				"MyMsgObj.PartnerId: android360",
				"MyMsgObj.IDFA: 861234567890123",
				"MyMsgObj.MACAddress: 00:11:22:33:44:55",
				"MyMsgObj.Device: Acme",
				"MyMsgObj.DeviceVersion: A1"));
		// The token is random for each sign-in, so it is read from MainActivity after the call
		// rather than written into the expectation.
		expected.addAll(tokenArr(MainActivity.token));
		assertEquals(expected, unity());
		// Init also opens the sign-in screen, code 257.
		assertEquals(257, nextSdkScreen().getInt("function_code"));
	}

	@Test
	public void loginOpensOnlyWhileLoggedOut() {
		activity._loginTGameSDK();
		assertEquals(257, nextSdkScreen().getInt("function_code"));

		activity._loginTGameSDK();
		// The first sign-in was answered with errno 0, so a second call opens no screen.
		assertNull(nextSdkScreen());
	}

	@Test
	public void failedSignInSendsLoginFailedAndKeepsPlayerLoggedOut() throws Exception {
		// loginReturn is private. Reflection feeds it a nonzero errno and then text that is not
		// JSON, and each must send LoginFailed with an empty message.
		java.lang.reflect.Method loginReturn = MainActivity.class.getDeclaredMethod("loginReturn", String.class);
		loginReturn.setAccessible(true);
		loginReturn.invoke(activity, "{\"errno\":-1}");
		assertEquals("MyMsgObj.LoginFailed: ", last());
		loginReturn.invoke(activity, "not json");
		assertEquals(Arrays.asList("MyMsgObj.LoginFailed: ", "MyMsgObj.LoginFailed: "), unity());

		// Neither failure counted as signed in, so sign-in opens again.
		activity._loginTGameSDK();
		assertEquals(257, nextSdkScreen().getInt("function_code"));
	}

	@Test
	public void switchAccountSendsNewToken() {
		activity._loginTGameSDK();
		nextSdkScreen();
		String first = MainActivity.token;

		activity.doSdkSwitchAccount(false);

		assertEquals(258, nextSdkScreen().getInt("function_code"));
		assertNotEquals(first, MainActivity.token);
		// Messages 0 to 2 carry the first login's token, so 3 to 5 must carry the new one.
		assertEquals(tokenArr(MainActivity.token), unity().subList(3, 6));
	}

	@Test
	public void buyOpensPaymentWithOrderAndLogin() {
		activity._loginTGameSDK();
		nextSdkScreen();

		activity._buyTGameSDK(ORDER);
		// The payment screen is posted to the main looper, so nothing is started until the looper
		// idles.
		assertNull(nextSdkScreen());
		shadowOf(Looper.getMainLooper()).idle();

		Bundle pay = nextSdkScreen();
		assertEquals(1025, pay.getInt("function_code"));
		// Price "6" in the order is expected as amount "600", a factor of 100.
		assertEquals("600", pay.getString("amount"));
		assertEquals("Gems", pay.getString("product_name"));
		assertEquals("p-1", pay.getString("product_id"));
		assertEquals("o-7", pay.getString("app_order_id"));
		assertEquals("http://pay.example/notify", pay.getString("notify_uri"));
		assertEquals(MainActivity.token, pay.getString("access_token"));
		assertEquals("u42", pay.getString("qihoo_user_id"));
		assertEquals("u42", pay.getString("app_user_id"));
		assertEquals("Ash", pay.getString("app_user_name"));
		// the stand-in answers unpaid, which shows the player nothing
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void orderWithMissingKeyStartsNoPayment() {
		// Renaming product_id leaves that key missing, and even after idling no payment screen
		// starts.
		activity._buyTGameSDK(ORDER.replace("\"product_id\"", "\"other\""));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(nextSdkScreen());
	}

	@Test
	public void expiredTokenAnswerAsksToLogInAgain() {
		// Calls the payment callback directly with error code 4010201, which the test expects to
		// show the re-login toast.
		activity.mPayCallBack.onFinished("{\"erro_code\":4010201}");
		assertEquals("AccessToken已失效，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutSendsLogoutAndLoginOpensAgain() {
		activity._loginTGameSDK();
		nextSdkScreen();

		activity._logoutTGameSDK();
		assertEquals("MyMsgObj.Logout: ", last());

		activity._loginTGameSDK();
		assertEquals(257, nextSdkScreen().getInt("function_code"));
	}

	@Test
	public void setUserInfoPrintsEntries() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output. The finally block restores it so that a failure does not leave
		// later tests printing into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			activity._setUserInfo("name?Ash,level?12");
		} finally {
			System.setOut(out);
		}
		// For each comma-separated entry, the expected output is the entry and then its part
		// before '?'. \R splits on any line break.
		assertEquals(Arrays.asList("name?Ash", "name", "level?12", "level"),
				Arrays.asList(printed.toString().split("\\R")));
	}

	@Test
	public void quitAnswerTwoClosesActivity() {
		activity._escapeTGameSDK();
		// Matrix answers quit with which 2, and the activity is expected to finish on that answer.
		assertEquals(2050, nextSdkScreen().getInt("function_code"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceInfoSendsDetailsInOrder() {
		activity._getDeviceInfo();

		// Eight keyed set messages are expected between start and done, in this order; idfa
		// repeats the device id set in launch.
		String set = "MyMsgObj.DeviceInfoArr: set" + SPLIT;
		assertEquals(Arrays.asList(
				"MyMsgObj.DeviceInfoArr: start" + SPLIT + "0" + SPLIT + "0",
				set + "deviceid" + SPLIT + "ffffffff-863b-0bee-18f3-437957d6b31c",
				set + "mac" + SPLIT + "00:11:22:33:44:55",
				set + "device" + SPLIT + "Acme",
				set + "deviceversion" + SPLIT + "A1",
				set + "os" + SPLIT + "Android",
				set + "osversion" + SPLIT + "15",
				set + "sdkversion" + SPLIT + "1.2.2",
				set + "idfa" + SPLIT + "861234567890123",
				"MyMsgObj.DeviceInfoArr: done" + SPLIT + "0" + SPLIT + "0"), unity());
	}
}
