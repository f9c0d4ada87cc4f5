// Stand-in for the 360 game-center SDK's entry point (sign-in and billing, not rebuilt). It starts the
// intent it is given, so what was handed over can be seen, and answers by function_code: sign-in and
// switch account succeed with a new random access_token, payment answers unpaid, quit answers that
// the player chose to leave.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.UUID;

public class Matrix {

	public static void init(Activity activity) {
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		switch (intent.getIntExtra("function_code", 0)) {
		case 257: // login
		case 258: // switch account
			callback.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"" + UUID.randomUUID() + "\"}}");
			break;
		case 1025: // pay
			callback.onFinished("{\"erro_code\":-1,\"error_msg\":\"not paid\"}");
			break;
		case 2050: // quit
			callback.onFinished("{\"which\":\"2\"}");
			break;
		}
	}
}
