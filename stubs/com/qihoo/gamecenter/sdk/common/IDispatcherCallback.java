// Stand-in for the 360 game-center SDK's callback (sign-in and billing, not rebuilt): the SDK's
// answer arrives as JSON text.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	void onFinished(String data);
}
