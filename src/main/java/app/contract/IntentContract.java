package app.contract;

import options.ContractOptions;

import android.content.Intent;

import androidx.fragment.app.C_2;

public abstract class IntentContract {
    /**
     * Returns null unless a subclass overrides it to supply a result.
     */
    public ContractOptions getSynchronousResult(C_2 host, Object input) {
        return null;
    }

    public abstract Intent createIntent(C_2 host, Object input);

    public abstract Object parseResult(int resultCode, Intent intent);
}
