/*
 * Stand-in for the device: Robolectric is the host here, and these shadows do what a device does
 * where Robolectric only fakes it. Named in robolectric.properties, so the tests and the start
 * share them.
 * - Tab children: Robolectric's TabHost/TabSpec/ActivityGroup/TabActivity shadows never create
 *   the tab activities; empty shadows leave the framework's own code in charge, and a child's
 *   getParent() is the TabActivity it runs in.
 * - Services: a device with a target below 21 accepts implicit service intents, creates the
 *   service they resolve to once, starts it and hands its binder to bindService.
 */
package com.milemex.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
public class DeviceShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		/** A tab child's parent is its TabActivity, as the framework attached it. */
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
		public RealTabActivity() {
			// LocalActivityManager starts the tab children through the system context.
			Object thread = ActivityThread.currentActivityThread();
			if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
				ReflectionHelpers.setField(thread, "mSystemContext",
						((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
			}
		}
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class DeviceContextImpl extends ShadowContextImpl {
		private static final Map<String, Service> services = new HashMap<String, Service>();
		private static Application servicesApp;

		@Override
		protected void validateServiceIntent(Intent intent) {
		}

		@Override
		@Implementation
		protected ComponentName startService(final Intent intent) {
			ComponentName name = super.startService(intent);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					service(intent).onStartCommand(intent, 0, 1);
				}
			});
			return name;
		}

		@Override
		@Implementation
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Service service = service(intent);
					connection.onServiceConnected(new ComponentName(service, service.getClass()),
							service.onBind(intent));
				}
			});
			return true;
		}

		/** The running service that intent resolves to in the app's manifest, created if needed. */
		public static Service service(Intent intent) {
			Application app = RuntimeEnvironment.getApplication();
			if (servicesApp != app) {
				services.clear();
				servicesApp = app;
			}
			ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
			Service service = services.get(info.name);
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				ServiceController<? extends Service> controller;
				try {
					controller = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				// stored before onCreate: create() runs the main looper, which may ask for it again
				service = controller.get();
				services.put(info.name, service);
				controller.create();
			}
			return service;
		}
	}
}
