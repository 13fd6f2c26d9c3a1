/*
 * Stand-in for the voice SDK's event delegate.
 */
package com.talkray.arcvoice;

import java.util.Map;

public interface ArcVoiceEventHandler {
	void onRegister();

	void onCallConnected();

	void onCallDisconnected();

	void onCallStatusUpdate(Map memberStatusInfo);

	void onError(ArcError error);
}
