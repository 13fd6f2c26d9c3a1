/*
 * Stand-in for the voice SDK's error codes: the ones its stand-in reports.
 */
package com.talkray.arcvoice;

public enum ArcError {
	RECORDING_FAILED,
	FILE_NOT_FOUND,
	UPLOAD_FAILED,
	DOWNLOAD_FAILED
}
