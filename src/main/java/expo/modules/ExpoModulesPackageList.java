package expo.modules;

import expo.modules.core.interfaces.Package;
import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Expo libraries and modules, as Expo autolinking generates them: read by the Expo package
 * when the React host starts, and by the plugin loader for lifecycle listeners and host handlers.
 */
public class ExpoModulesPackageList implements ModulesProvider {
  private static class LazyHolder {
    static final List<Package> packagesList = Arrays.<Package>asList(
    );

    static final List<Class<? extends Module>> modulesList = Arrays.<Class<? extends Module>>asList(
      com.norverio.appwebview.AppWebViewModule.class,
      com.norverio.hpkeseal.HpkeSealModule.class,
      unnamed.PairingStoreModule.class,
      com.norverio.botactivity.BotActivityModule.class,
      com.norverio.pasteimage.PasteImageModule.class,
      expo.modules.widgets.ExpoWidgetsModule.class,
      com.norverio.background.BackgroundModule.class,
      com.norverio.e2elink.E2ELinkModule.class,
      unnamed.VoiceAudioModule.class
    );
  }

  public static List<Package> getPackageList() {
    return LazyHolder.packagesList;
  }

  @Override
  public List<Class<? extends Module>> getModulesList() {
    return LazyHolder.modulesList;
  }
}
