/*
 * Holds either a predefined command, given by a non-zero commandCode, or a custom command, given
 * by code 0 together with an action string and an extras Bundle. toBundle writes every field, and
 * fromBundle uses the stored code to decide which constructor to rebuild with. Equality and
 * hashing use only the code and the action, so two commands that differ only in extras are equal.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Objects;

public final class SessionCommand {
    public static final String KEY_COMMAND_CODE;
    public static final String KEY_CUSTOM_ACTION;
    public static final String KEY_CUSTOM_EXTRAS;
    public static final CommandSet LIBRARY_COMMAND_CODE;
    public static final CommandSet PLAYER_COMMANDS;
    public final int commandCode;
    public final String customAction;
    public final Bundle customExtras;

    static {
        LIBRARY_COMMAND_CODE = CommandFactory.createSingleton(40010);
        Object[] commands = {50000, 50001, 50002, 50003, 50004, 50005, 50006};
        ArrayChecks.checkElementsNotNull(7, commands);
        PLAYER_COMMANDS = CommandFactory.createSet(7, commands);
        String str = BundleUtils.NAME;
        // Integer.toString in radix 36 gives "0", "1" and "2", so the Bundle keys are those short
        // strings.
        KEY_COMMAND_CODE = Integer.toString(0, 36);
        KEY_CUSTOM_ACTION = Integer.toString(1, 36);
        KEY_CUSTOM_EXTRAS = Integer.toString(2, 36);
    }

    public SessionCommand(String customAction, Bundle customExtras) {
        this.commandCode = 0;
        customAction.getClass();
        this.customAction = customAction;
        // The extras are copied, so later changes to the caller's Bundle do not reach this
        // command; null extras throw NullPointerException.
        this.customExtras = new Bundle(Objects.requireNonNull(customExtras));
    }

    public static SessionCommand fromBundle(Bundle bundle) {
        // With a default of 0, a missing code is treated as custom. A non-zero code such as 40010
        // returns through the int constructor, and any action or extras in the bundle are ignored.
        int commandCode = bundle.getInt(KEY_COMMAND_CODE, 0);
        if (commandCode != 0) {
            return new SessionCommand(commandCode);
        }
        String customAction = bundle.getString(KEY_CUSTOM_ACTION);
        // A custom command needs an action; if the key is absent, getClass throws
        // NullPointerException.
        customAction.getClass();
        Bundle copy = BundleUtils.copy(bundle.getBundle(KEY_CUSTOM_EXTRAS));
        // When the copied extras come back null, the command falls back to Bundle.EMPTY.
        return new SessionCommand(customAction, copy == null ? Bundle.EMPTY : copy);
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_COMMAND_CODE, this.commandCode);
        bundle.putString(KEY_CUSTOM_ACTION, this.customAction);
        bundle.putBundle(KEY_CUSTOM_EXTRAS, this.customExtras);
        return bundle;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.customAction, Integer.valueOf(this.commandCode));
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SessionCommand)) {
            return false;
        }
        SessionCommand sessionCommand = (SessionCommand) obj;
        return this.commandCode == sessionCommand.commandCode && TextUtils.equals(this.customAction, sessionCommand.customAction);
    }

    public SessionCommand(int commandCode) {
        // Code 0 marks a custom command, so it is rejected here; a predefined command always gets
        // an empty action and empty extras.
        ArgumentChecks.checkArgument("commandCode shouldn't be COMMAND_CODE_CUSTOM", commandCode != 0);
        this.commandCode = commandCode;
        this.customAction = "";
        this.customExtras = Bundle.EMPTY;
    }
}
