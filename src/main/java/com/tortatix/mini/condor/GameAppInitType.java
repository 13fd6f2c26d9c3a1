package com.tortatix.mini.condor;

/**
 * What initializeSDK tells GameApp about the channel SDK's start.
 */
public enum GameAppInitType {
	INIT_DIRECTLY
}
