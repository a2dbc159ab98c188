/*
 * Keeps a Context and builds a new GCM-backed token provider from it on each call.
 */
package token;

import android.content.Context;

public class GcmTokenProviderFactory implements TokenProviderFactory {

    private Context context;

    public GcmTokenProviderFactory(Context context) {
        this.context = context;
    }

    @Override
    public TokenProvider createProvider() {
        return new GcmTokenProvider(context);
    }
}
