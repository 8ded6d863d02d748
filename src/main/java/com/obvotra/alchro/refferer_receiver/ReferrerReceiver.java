package com.obvotra.alchro.refferer_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

	/**
	 * Stays "none" until the first referrer broadcast arrives.
	 */
	static String receivedReferrer = "none";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//referrer is set here
		// Each broadcast overwrites the last value; null if the extra is absent.
		receivedReferrer = intent.getStringExtra("referrer");
    }

	public static String GetReferrerString()
	{
		return receivedReferrer;
	}

}
