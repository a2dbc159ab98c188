package token;

/**
 * Makes the push-token provider of one messaging service (Firebase or GCM).
 */
public interface TokenProviderFactory {

    TokenProvider createProvider();
}
