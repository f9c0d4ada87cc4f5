/*
 * Bridges a Unity game to a game-center SDK: the game calls the underscore-prefixed methods, which
 * either push configuration and device values to the Unity object "MyMsgObj" through
 * UnitySendMessage or open SDK screens through Matrix.invokeActivity with a ContainerActivity
 * intent. Each SDK screen answers with JSON through an IDispatcherCallback; login and
 * account-switch answers both go through loginReturn, which stores the access token and relays it
 * to Unity. A purchase flows from _buyTGameSDK, which stores the order in fields, through the
 * handler to doSdkPay and getPayIntent, which read those fields back together with the token from
 * the last successful login.
 */
package com.elvinia.cqkg.qihoo;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerNativeActivity {

	public static final String TAG = "QiHoo";
	
	private String SdkVersion = "1.2.2";
	private String Version = "1.0.0.CN.AN.36";
	private String PartnerId = "android360";
	/**
	 * Only handed to Unity in _initTGameSDK; no Java code here contacts it.
	 */
	private String MainServerURL = "http://game-server.example/api2/";

	// 用来截取每个参数
	private String SPLITSTR = "IUU1024IUU";
	//玩家是否登陆
	private boolean isLogin = false;
	
	/**
	 * Static, so the value is shared by every instance in the process; token is set only by a
	 * successful login answer and read by getPayIntent.
	 */
	public static String token;
	public static String uid;
	public static String userId;
	/**
	 * Filled by _buyTGameSDK and read back by getPayIntent; price must be an integer string
	 * because getPayIntent parses it with Integer.parseInt.
	 */
	public String itemType;
	public String price;
	public String orderId;
	public String payCallBackUrl;
	private String productId;
	private String nickname;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Initialises the SDK with this activity; every later SDK screen is opened through the
		// same Matrix class.
		Matrix.init(this);
	}

	protected void _initTGameSDK() {
		Log.v(TAG, "_init");
		TelephonyManager mTm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		
		UnityPlayer.UnitySendMessage("MyMsgObj", "MainServerURL",
				MainServerURL);
		UnityPlayer.UnitySendMessage("MyMsgObj", "SdkVersion", SdkVersion);
		UnityPlayer.UnitySendMessage("MyMsgObj", "Version", Version);
		UnityPlayer.UnitySendMessage("MyMsgObj", "PartnerId", PartnerId);
		// Appending "" turns a null device ID into the text "null", so Unity always receives a
		// string.
		UnityPlayer.UnitySendMessage("MyMsgObj", "IDFA",
				mTm.getDeviceId() + "");
		UnityPlayer.UnitySendMessage("MyMsgObj", "MACAddress",
				getLocalMacAddress() + "");
		UnityPlayer.UnitySendMessage("MyMsgObj", "Device",
				Build.BRAND + "");// 设备厂商
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceVersion",
				Build.MODEL + "");// 设备型号
		// Login starts right after the configuration is pushed, so the game gets TokenArr or
		// LoginFailed without a separate call.
		_loginTGameSDK();
	}

	// 尝试自动登录
	protected void _loginTGameSDK() {
		Log.v(TAG, "_loginTGameSDK:");
		// This only starts the login UI while isLogin is false. A successful sign-in answer sets it.
		if(!isLogin){
			doSdkLogin(false);	
		}
	}

	// 购买物品
	protected void _buyTGameSDK(String json) {
		Log.v(TAG, "_buyTGameSDK:" + json);
		try {
			JSONObject _json = new JSONObject(json);
			// getString throws JSONException for any missing key; the pay message is then never
			// sent, and fields read before the missing key keep the new order's values while later
			// ones keep the previous order's.
			userId = _json.getString("partner_openid");
			payCallBackUrl = _json.getString("notifyurl");
			orderId = _json.getString("id");
			itemType = _json.getString("title");
			price = _json.getString("price");
			nickname =_json.getString("nickname");
			productId = _json.getString("product_id");
			// Posting what = 1 makes doSdkPay run on the handler's looper thread instead of the
			// caller's thread.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//退出登录
	protected void _logoutTGameSDK() {
		UnityPlayer.UnitySendMessage("MyMsgObj", "Logout", "");
		// Clearing the flag lets the next _loginTGameSDK open the login screen again.
		isLogin = false;
	}

	// 设置玩家的信息
	protected void _setUserInfo(String _userInfo) {
		// Expects at most six comma-separated entries, each containing a '?'; the text after the
		// first '?' is kept at the entry's index, and more entries or an entry without '?' throws.
		String[] infos = new String[6];
		String[] infosGet = _userInfo.split(",");
		for (int i = 0; i < infosGet.length; i++) {
			System.out.println(infosGet[i]);
			String[] strs = infosGet[i].split("[?]");
			System.out.println(strs[0]);
			infos[i] = strs[1];
		}

	}

	// 退出游戏
	protected void _escapeTGameSDK() {
		doSdkQuit(false);
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity; only
	 * what = 1 is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.v(TAG, "弹出支付界面");
				doSdkPay(false, false);
				break;
			}
		}
	};

	// 获取设备信息
	protected void _getDeviceInfo() {
		TelephonyManager mTm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + mTm.getDeviceId();
		tmSerial = "" + mTm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(), Settings.Secure.ANDROID_ID);

		// Most significant bits come from the Android ID hash; least significant bits are the
		// device-ID hash shifted left 32 ORed with the SIM-serial hash, whose sign extension fills
		// the upper half with ones when that hash is negative.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();

		// Unity receives a fixed sequence: a "start" record, then "set" records of key and value,
		// then "done", each field joined by SPLITSTR.
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "start"
				+ SPLITSTR + "0" + SPLITSTR + "0");
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "deviceid" + SPLITSTR + uniqueId);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "mac" + SPLITSTR + getLocalMacAddress());
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "device" + SPLITSTR + Build.BRAND);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "deviceversion" + SPLITSTR + Build.MODEL);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "os" + SPLITSTR + "Android");
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "osversion" + SPLITSTR + Build.VERSION.RELEASE);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "sdkversion" + SPLITSTR + SdkVersion);
		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "set"
				+ SPLITSTR + "idfa" + SPLITSTR + tmDevice);// IMEI

		UnityPlayer.UnitySendMessage("MyMsgObj", "DeviceInfoArr", "done"
				+ SPLITSTR + "0" + SPLITSTR + "0");

	}

	// 获取MAC地址
	protected String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		// Each step tolerates a null from the previous one, so the method returns "" rather than
		// null when Wi-Fi or its info is unavailable.
		WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
		String mac = (null == info ? null : info.getMacAddress());
		if (null == mac)
			mac = "";
		System.out.println("mac:" + mac);
		return mac;
	}

	/**
	 * 开启登录流程
	 * 
	 * @param isLandScape
	 *            游戏是否横屏
	 */
	protected void doSdkLogin(boolean isLandScape) {
		Log.v(TAG, "调用登陆");
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("ui_background_pictrue", "");
		// function_code picks the SDK screen: login uses 257, account switch 258, pay 1025 and
		// quit 2050.
		bundle.putInt("function_code", 257);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(this, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				Log.v(TAG, "login finished");
				loginReturn(data);
			}
		});
	}

	private void loginReturn(String data) {
		// -2 stays when the answer is not valid JSON or lacks errno, which sends it to the default
		// branch and reports LoginFailed.
		int code = -2;
		JSONObject json = null;
		try {
			json = new JSONObject(data);
			code = json.getInt("errno");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.v(TAG, "code:" + code);
		switch (code) {
		case 0:
			try {
				// If data or access_token is missing, the exception is swallowed and token keeps
				// whatever it held before, yet isLogin is still set and that value is sent.
				token = json.getJSONObject("data").getString("access_token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "TOKEN received: " + (token != null));
			isLogin = true;
			UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "start"
					+ SPLITSTR + "0" + SPLITSTR + "0");
			UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "set"
					+ SPLITSTR + "token" + SPLITSTR + token);
			UnityPlayer.UnitySendMessage("MyMsgObj", "TokenArr", "done"
					+ SPLITSTR + "0" + SPLITSTR + "0");
			break;
		// -1 falls through to default, so every non-zero code reports LoginFailed with an empty
		// message.
		case -1: // 登录失败
		default:
			UnityPlayer.UnitySendMessage("MyMsgObj", "LoginFailed", "");
			break;

		}

	}

	/**
	 * 开启子账号切换
	 * 
	 * @param isLandScape
	 *            游戏是否横屏
	 */
	protected void doSdkSwitchAccount(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("ui_background_pictrue", "");
		bundle.putInt("function_code", 258);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(this, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				// Sharing loginReturn means a successful switch replaces the stored token and
				// resends TokenArr exactly as a login does.
				loginReturn(data);
			}
		});
	}

	/**
	 * 开启支付流程
	 * 
	 * @param isLandScape
	 *            游戏是否横屏
	 */
	protected void doSdkPay(boolean isLandScape, boolean isFixed) {
		Intent intent = getPayIntent(isLandScape, isFixed);
		// These extras are added after putExtras, so they sit beside the bundle values in the same
		// intent.
		intent.putExtra("function_code", 1025);
		intent.putExtra("ui_background_pictrue", "");

		Matrix.invokeActivity(this, intent, mPayCallBack);
	}

	protected IDispatcherCallback mPayCallBack = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// 支付接口回调

			if (!TextUtils.isEmpty(data)) {
				try {
					JSONObject jsonRes = new JSONObject(data);
					System.out.println("json:" + jsonRes);
					// optInt yields 0 when "erro_code" is absent, placing such answers in the
					// first group of cases.
					int errorCode = jsonRes.optInt("erro_code");
					Log.v(TAG, "errorCode:" + errorCode);
					switch (errorCode) {
					case 0:
					case -1:
					case 1:
					case -2:
						String error_msg = jsonRes.optString("error_msg");
						String quickpay_error = "状态码:" + errorCode + "   状态描述："
								+ error_msg;
						break;
					// Only a toast is shown; no new login is started here.
					case 4010201:
						// accessToken已失效，请重新调用登录接口进行登录
						Toast.makeText(getApplicationContext(),
								"AccessToken已失效，请重新登录", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 获取支付所需的Intent
	 * 
	 * @param isLandScape
	 *            游戏是否横屏
	 */
	protected Intent getPayIntent(boolean isLandScape, boolean isFixed) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		bundle.putString("ui_background_pictrue", "");
		bundle.putString("access_token", token);
		bundle.putString("qihoo_user_id", userId);
		// The amount is the price times 100 as a string, so price "6" sends "600"; a price such as
		// "6.5" makes parseInt throw NumberFormatException.
		bundle.putString("amount", "" + Integer.parseInt(price)*100); // 支付总额(以分为单位，100=1元)
		// The rate is fixed at 10 whatever the item.
		bundle.putString("rate", "10"); // 金额与游戏币的比率
		bundle.putString("product_name", itemType); // 产品名称
		bundle.putString("product_id", productId); // 订单商品id
		bundle.putString("notify_uri", payCallBackUrl); // 支付结果回调地址
		bundle.putString("app_name", "进化吧皮卡丘"); // 游戏名称
		bundle.putString("app_user_name", nickname); // 游戏用户名
		bundle.putString("app_user_id", userId); // 用户ID
		bundle.putString("app_order_id", orderId); // 游戏服务器订单号

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private IDispatcherCallback mQuitCallBack = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// "2" 表示退出游戏
			try {
				JSONObject json = new JSONObject(data);
				String which = json.getString("which");
				// Only "2" ends the activity; "1" and any other value leave the game running, and
				// a missing "which" is caught and logged.
				switch (which) {
				case "1":
					break;
				case "2":
					finish();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 开启客户端退出流程
	 * 
	 * @param isLandScape
	 *            游戏是否横屏
	 */
	protected void doSdkQuit(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandScape);
		// Unlike the other screens, quit sets no ui_background_pictrue value.
		bundle.putInt("function_code", 2050);

		Intent intent = new Intent(this, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(this, intent, mQuitCallBack);
	}


}
