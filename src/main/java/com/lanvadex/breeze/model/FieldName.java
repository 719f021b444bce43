package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Info;

/** The ids of the ACL fields (AclField.FIELD_ID). */
public class FieldName extends Info {
	/** a recording made through CAS */
	static public final String AF_USE_WEBRTC_AUDIO_VIDEO = "use-webrtc-audio-video";
	/** a recording whose media CAS keeps and delivers */
	static public final String AF_CAS_DELIVERED_RECORDING = "cas-delivered-recording";
	/** an account's choice for its new recordings */
	static public final String AF_CREATE_CAS_DELIVERED_RECORDINGS = "create-cas-delivered-recordings";
	/** the time of the edit request that holds the recording's lock */
	static public final String AF_RECORDING_PROCESS_TS = "recording-process-ts";
}
