/*
 * Stand-in for the host engine's ConnectionResolver: the run's connections, each with its official
 * flag and the access tokens it can hand out, the first one first until the API refuses it.
 */
package soltenix.interfaces.engine;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConnectionResolver {
    private final Map<String, Boolean> official = new HashMap<>();
    private final Map<String, Deque<String>> tokens = new HashMap<>();
    private final List<String> secrets = new ArrayList<>();

    public synchronized ConnectionResolver add(String connectionId, boolean isOfficial, String... accessTokens) {
        official.put(connectionId, isOfficial);
        tokens.put(connectionId, new ArrayDeque<>(List.of(accessTokens)));
        secrets.addAll(List.of(accessTokens));
        return this;
    }

    public synchronized boolean isOfficialConnection(String connectionId) {
        return Boolean.TRUE.equals(official.get(connectionId));
    }

    public synchronized AccessToken accessToken(String connectionId, String connector) throws ConnectionException {
        Deque<String> available = tokens.get(connectionId);
        if (available == null) {
            throw new ConnectionException("CONNECTION_NOT_FOUND", "Connection not found: " + connectionId);
        }
        if (available.isEmpty()) {
            throw new ConnectionException("TOKEN_UNAVAILABLE",
                    "Connection " + connectionId + " has no valid " + connector + " access token; reconnect it");
        }
        return new AccessToken(available.peekFirst());
    }

    public synchronized List<String> knownSecretValues() {
        return List.copyOf(secrets);
    }

    public synchronized void invalidate(String connectionId, AccessToken token) {
        Deque<String> available = tokens.get(connectionId);
        if (available != null) {
            available.remove(token.value());
        }
    }

    public record AccessToken(String value) {
        @Override
        public String toString() {
            return "AccessToken[***]";
        }
    }

    public static final class ConnectionException extends IOException {
        private final String code;

        public ConnectionException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
