package com.dornevan.app.models;

import com.google.gson.annotations.SerializedName;

/**
 * Fields missing from the JSON stay 0 after Gson parsing.
 */
public class PlaybackSettings{
	@SerializedName("char_display_delay")
	public int charDisplayDelay;

	@SerializedName("delete_block_delay")
	public int deleteBlockDelay;

	@SerializedName("pause_delay")
	public int pauseDelay;
}
