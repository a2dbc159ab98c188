/*
 * Returns a new Firebase-backed token provider on each call.
 */
package token;

public class FirebaseTokenProviderFactory implements TokenProviderFactory {

    @Override
    public TokenProvider createProvider() {
        return new FirebaseTokenProvider();
    }
}
