// Stand-in for androidx.startup's InitializationProvider: the merged manifest's provider that runs the named initializers before Application.onCreate.
package androidx.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Reads its manifest meta-data and runs each initializer whose value is {@code androidx.startup}; it knows
 * lifecycle-process's, which starts the process lifecycle as ProcessLifecycleInitializer does.
 */
public final class InitializationProvider extends ContentProvider {
  private static final String PROCESS_LIFECYCLE = "androidx.lifecycle.ProcessLifecycleInitializer";

  @Override
  public boolean onCreate() {
    Context context = getContext();
    Bundle metaData;
    try {
      metaData = context.getPackageManager()
          .getProviderInfo(new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA)
          .metaData;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    if (metaData == null) return true;
    for (String name : metaData.keySet()) {
      if (!"androidx.startup".equals(metaData.getString(name))) continue;
      // Unlike androidx.startup, which instantiates any Initializer class named with this value
      // (after its dependencies), this stub runs only the process-lifecycle initializer and throws
      // for any other name.
      if (!PROCESS_LIFECYCLE.equals(name)) throw new IllegalStateException("Unknown initializer " + name);
      LifecycleDispatcher.init(context);
      ProcessLifecycleOwner.init$lifecycle_process_release(context);
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new IllegalStateException("Not allowed.");
  }

  @Override
  public String getType(Uri uri) {
    throw new IllegalStateException("Not allowed.");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new IllegalStateException("Not allowed.");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new IllegalStateException("Not allowed.");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new IllegalStateException("Not allowed.");
  }
}
