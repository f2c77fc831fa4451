/*
 * Adapts a Retrofit callback so that a non-null response body is handed to a Command's execute
 * method. Error responses and network failures are only logged, so the command never runs for
 * them.
 */
package io.caldelia.Model;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallbackWithCommand<T> implements Callback<T> {

    Command<T> command;

    public CallbackWithCommand(Command<T> command) {
        this.command = command;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // The command runs only when one is set and body() is non-null; otherwise nothing reaches
        // the caller.
        if (command != null && response != null && response.body() != null) {
            command.execute(response.body());
        } else if(response != null && response.isSuccessful() == false && response.errorBody() != null){
            // Reached when no command is set or the body is null. Only an unsuccessful response
            // that carries an error body gets logged.
            Log.i("RETROFIT_ERROR_RESPONSE", response.errorBody().toString());

            if (response.isSuccessful() == false) {
                Log.i("RETROFIT_ERROR_RESPONSE", "RESPONSE NOT SUCCESSFUL");
            }
        }
    }

    /**
     * Network or conversion failures reach only this log line, and the command is not called.
     */
    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.i("RETROFIT_ERROR_FAILURE", "RETROFIT FAILED");
    }
}
