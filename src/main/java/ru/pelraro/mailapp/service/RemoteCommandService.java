/*
 * Runs named remote commands: handleIntent finds each RemoteCommand whose action string equals the
 * intent's action and runs its executor with this service as context. A null intent or an action
 * matching no constant does nothing.
 */
package ru.pelraro.mailapp.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.Serializable;

import ru.pelraro.util.push.SafeInitService;

import unnamed.ChangeTransportExecutor;

public class RemoteCommandService extends SafeInitService {

    public enum RemoteCommand {
        /**
         * To add a command, add a constant pairing an action string with its executor; each
         * constant holds one executor instance.
         */
        CHANGE_TRANSPORT("ru.pelraro.mailapp.ACTION_SET_TRANSPORT", new ChangeTransportExecutor());

        private final String mAction;
        private final RemoteCommandExecutor mRemoteCommand;

        RemoteCommand(String action, RemoteCommandExecutor remoteCommand) {
            mAction = action;
            mRemoteCommand = remoteCommand;
        }

        public String getAction() {
            return mAction;
        }

        public void executeCommand(Context context, Intent remoteIntent) {
            mRemoteCommand.execute(context, remoteIntent);
        }
    }

    @Override
    protected void handleIntent(Intent remoteIntent) {
        // A null intent gives a null action, and equals(null) is false, so nothing runs.
        String intentAction = remoteIntent == null ? null : remoteIntent.getAction();
        // The loop has no break, so every constant with a matching action runs.
        for (RemoteCommand command : RemoteCommand.values()) {
            if (command.getAction().equals(intentAction)) {
                command.executeCommand(this, remoteIntent);
            }
        }
    }

    public interface RemoteCommandExecutor extends Serializable {

        void execute(Context context, Intent remoteIntent);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
