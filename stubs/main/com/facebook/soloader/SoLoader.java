// Stand-in for SoLoader (with its mapping field): prepares native library loading; nothing native loads here.
package com.facebook.soloader;

import android.content.Context;
import java.io.File;
import java.io.IOException;

public class SoLoader {
  /** The merged library mapping that {@link #init} reads; set under the class lock. */
  public static ExternalSoMapping externalSoMapping;

  private static volatile boolean initialized;
  private static volatile ExternalSoMapping mapping;

  /**
   * Makes the directory native libraries are unpacked to ({@code lib-main} in the app's data directory)
   * and takes the mapping. Throws IOException when the directory can't be made.
   */
  public static void init(Context context, int flags) throws IOException {
    synchronized (SoLoader.class) {
      File libs = new File(context.getApplicationInfo().dataDir, "lib-main");
      if (!libs.isDirectory() && !libs.mkdirs()) {
        throw new IOException("Cannot create " + libs);
      }
      mapping = externalSoMapping;
      initialized = true;
    }
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /** The name of the library that holds {@code libraryName}. */
  public static String mapLibName(String libraryName) {
    ExternalSoMapping current = mapping;
    return current == null ? libraryName : current.mapLibName(libraryName);
  }

  public static void deinitForTest() {
    synchronized (SoLoader.class) {
      initialized = false;
      mapping = null;
      externalSoMapping = null;
    }
  }
}
