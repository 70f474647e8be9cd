package com.galnotra.wanlimuwifi;

import android.media.projection.MediaProjection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on a phone, the rule that a projection needs a callback before capture holds
 * only for apps that target SDK 34 or later; Robolectric enables it for every app.
 */
@Implements(MediaProjection.class)
public class ShadowProjectionCallbackRule {
	@Implementation
	protected boolean shouldMediaProjectionRequireCallback() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
	}
}
