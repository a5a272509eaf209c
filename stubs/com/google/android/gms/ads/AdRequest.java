/*
 * Stand-in for the ads library (not the real library): a request for AdView.loadAd that only
 * carries the test devices it was built with.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final Set<String> mTestDevices;

	private AdRequest(Set<String> testDevices) {
		mTestDevices = Collections.unmodifiableSet(new HashSet<String>(testDevices));
	}

	public static final class Builder {
		private final Set<String> mTestDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			mTestDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(mTestDevices);
		}
	}
}
