/*
 * Abstract contract that builds a launch Intent from untyped input and turns a result code plus
 * the returned Intent into an untyped value.
 */
package app.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;

public abstract class IntentContract {
    /**
     * Defaults to null, so no result is offered without launching.
     */
    public SynchronousResult<Object> getSynchronousResult(Context host, Object input) {
        return null;
    }

    public abstract Intent createIntent(Context host, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);
}
