/*
 * Stand-in for the host engine's RuntimeExecutionControl: the run's connections and whether the
 * run is still active.
 */
package soltenix.interfaces.engine;

import java.util.concurrent.CancellationException;

public final class RuntimeExecutionControl {
    private final ConnectionResolver connections;
    private volatile boolean stopped;

    public RuntimeExecutionControl(ConnectionResolver connections) {
        this.connections = connections;
    }

    public ConnectionResolver getConnections() {
        return connections;
    }

    public void stop() {
        stopped = true;
    }

    public void checkActive() {
        if (stopped) {
            throw new CancellationException("The run was stopped");
        }
    }
}
