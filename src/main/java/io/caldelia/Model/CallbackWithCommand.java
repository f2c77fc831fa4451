package io.caldelia.Model;

import android.util.Log;

import b.b_2;
import b.d;
import b.l;

/**
 * Callback that forwards a body to a Command; failures and other responses are only logged, never
 * passed on.
 */
public class CallbackWithCommand<T> implements d<T> {

    Command<T> command;

    public CallbackWithCommand(Command<T> command) {
        this.command = command;
    }

    @Override
    public void onResponse(b_2<T> call, l<T> response) {
        // The command runs only when one is set and b() is non-null; otherwise nothing reaches the
        // caller.
        if (command != null && response != null && response.b() != null) {
            command.execute(response.b());
        } else if(response != null && response.a() == false && response.c() != null){
            Log.i("RETROFIT_ERROR_RESPONSE", response.c().toString());

            if (response.a() == false) {
                Log.i("RETROFIT_ERROR_RESPONSE", "RESPONSE NOT SUCCESSFUL");
            }
        }
    }

    @Override
    public void onFailure(b_2<T> call, Throwable t) {
        Log.i("RETROFIT_ERROR_FAILURE", "RETROFIT FAILED");
    }
}
