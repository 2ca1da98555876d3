/*
 * Loads stored preferences in one of two ways, chosen by kind: kind 0 reads the active and waiting
 * cloud account strings into CloudAccounts, and any other kind reads three preference stores into
 * ChatPreferences. create builds a fresh instance with the same provider, and invoke runs
 * invokeSuspend on that new instance at once with Unit, so each call gets its own instance. A
 * stored value of the wrong type is read as null rather than raising an error.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class PrefsLoadCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
   /**
    * 0 selects the cloud-account branch and any other value selects the chat-preference branch;
    * create turns every non-zero kind into 1.
    */
   public final int kind;
   public final PreferenceProvider provider;

   public PrefsLoadCoroutine(PreferenceProvider provider, Continuation continuation, int kind) {
      super(2, continuation);
      this.kind = kind;
      this.provider = provider;
   }

   @Override
   public final Continuation create(Object object, Continuation continuation) {
      switch (this.kind) {
         default: {
            return new PrefsLoadCoroutine(this.provider, continuation, 1);
         }
         case 0: 
      }
      return new PrefsLoadCoroutine(this.provider, continuation, 0);
   }

   @Override
   public final Object invoke(Object object, Object object2) {
      object = (CoroutineScope)object;
      object2 = (Continuation)object2;
      switch (this.kind) {
         default: {
            return ((PrefsLoadCoroutine)this.create(object, (Continuation)object2)).invokeSuspend(Unit.INSTANCE);
         }
         case 0: 
      }
      return ((PrefsLoadCoroutine)this.create(object, (Continuation)object2)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object object) {
      switch (this.kind) {
         default: {
            // throwOnFailure rethrows the exception if the incoming result is a failure; neither
            // branch suspends, so each one runs straight through.
            ResultKt.throwOnFailure(object);
            Map<String, ?> chatPreferences = PreferenceProvider.getPreferences(this.provider, "openmaus.chat-preferences").getAll();
            // getClass serves only as a null check on the map that getAll returns.
            chatPreferences.getClass();
            Map<String, ?> alwaysOnPreferences = PreferenceProvider.getPreferences(this.provider, "openmaus.always_on").getAll();
            alwaysOnPreferences.getClass();
            Map<String, ?> phoneAppPreferences = PreferenceProvider.getPreferences(this.provider, "openmaus.phoneapps").getAll();
            phoneAppPreferences.getClass();
            LinkedHashMap<String, Boolean> phoneApps = new LinkedHashMap<String, Boolean>();
            // Collect boolean "enabled.<app>" flags, at most 64 of them
            Iterator iterator = phoneAppPreferences.entrySet().iterator();
            while (iterator.hasNext()) {
               // The size is checked before the next entry is read, so at most 64 apps are kept
               // even if more qualify; the iteration order of getAll decides which ones.
               if (phoneApps.size() >= 64) break;
               Map.Entry entry = (Map.Entry)iterator.next();
               String key = (String)entry.getKey();
               Object value = entry.getValue();
               String appName = StringsKt.removePrefix(key, "enabled.");
               // For example, "enabled.maps" mapped to true becomes "maps" -> true; a key "maps"
               // is skipped because removePrefix returns it unchanged; "enabled." is skipped
               // because its name is empty; and a non-Boolean value is skipped.
               if (!appName.equals(key) && appName.length() > 0 && value instanceof Boolean) {
                  phoneApps.put(appName, (Boolean)value);
               }
            }
            Object rosterDensityValue = chatPreferences.get("companion.prefs.rosterDensity");
            // Each value is kept only if it is stored as a String, so a value stored with the
            // wrong type looks the same as a missing one.
            String rosterDensity = rosterDensityValue instanceof String ? (String)rosterDensityValue : null;
            Object quickRepliesValue = chatPreferences.get("companion.prefs.quickReplies");
            String quickReplies = quickRepliesValue instanceof String ? (String)quickRepliesValue : null;
            Object alwaysOnValue = alwaysOnPreferences.get("enabled");
            Boolean alwaysOn = alwaysOnValue instanceof Boolean ? (Boolean)alwaysOnValue : null;
            Object appearanceSkinValue = chatPreferences.get("companion.prefs.appearanceSkin");
            String appearanceSkin = appearanceSkinValue instanceof String ? (String)appearanceSkinValue : null;
            return new ChatPreferences(rosterDensity, quickReplies, alwaysOn, phoneApps, appearanceSkin);
         }
         case 0: 
      }
      ResultKt.throwOnFailure(object);
      SharedPreferences preferences = PreferenceProvider.getPreferences(this.provider, "openmaus.cloud");
      // The null defaults mean a missing account key gives a null field in CloudAccounts.
      String active = preferences.getString("companion.cloud.account.v1", null);
      String waiting = preferences.getString("companion.cloud.accounts.waiting.v1", null);
      return new CloudAccounts(active, waiting);
   }
}
