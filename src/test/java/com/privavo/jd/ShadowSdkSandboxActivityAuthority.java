/*
 * Robolectric shadow that replaces one static platform check with a constant, so tests running
 * with it see no intent as a sandbox activity intent.
 */
package com.privavo.jd;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager (the tabs of MainGroupActivity) launches through ActivityThread, which on SDK 34+ asks
 * whether the intent targets the SDK sandbox; Robolectric's package manager can't answer, so this says no.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Both arguments are ignored.
		return false;
	}
}
