// Stand-in for expo-speech-recognition's lookup of a recognition service by package (placeholder name).
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognitionService;

import java.util.List;

public final class RecognitionServiceFinder {
    /** The first speech recognition service that packageName declares. */
    public static ComponentName findComponent(Context context, String packageName) {
        Intent intent = new Intent(RecognitionService.SERVICE_INTERFACE).setPackage(packageName);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            throw new IllegalArgumentException("No speech recognition service in " + packageName);
        }
        return new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
    }
}
