// Stand-in for a part of the device: Robolectric 4.18.1 throws when PackageMonitor registers
// for package changes on SDK 35 (the share action does so), so here it registers for none.
package standin;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}
}
