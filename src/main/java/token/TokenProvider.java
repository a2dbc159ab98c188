/*
 * Contract for fetching a push token for a sender id; may throw IOException.
 */
package token;

import java.io.IOException;

public interface TokenProvider {

    String getToken(String senderId) throws IOException;
}
