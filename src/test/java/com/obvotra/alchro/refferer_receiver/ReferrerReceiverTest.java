/*
 * Checks that an INSTALL_REFERRER broadcast sent through the application reaches ReferrerReceiver,
 * which then returns the extra's value.
 */
package com.obvotra.alchro.refferer_receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
	@Test
	public void installReferrerBroadcastReachesTheManifestReceiver()
	{
		// Before any broadcast, the stored value reads "none".
		assertEquals("none", ReferrerReceiver.GetReferrerString());

		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		intent.putExtra("referrer", "utm_source=store");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Delivery is queued on the main looper and happens only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("utm_source=store", ReferrerReceiver.GetReferrerString());
	}
}
