/*
 * Stand-in for the host engine's RunFiles: confines a run's files to its folder, limits their
 * size and keeps the list of files the run wrote.
 */
package soltenix.interfaces.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class RunFiles {
    private final Path root;
    private final long maxBytes;
    private final List<String> written = new ArrayList<>();

    public RunFiles(Path root, long maxBytes) {
        this.root = root.toAbsolutePath().normalize();
        this.maxBytes = maxBytes;
    }

    @FunctionalInterface
    public interface SizeCheck {
        void check(long size) throws IOException;
    }

    /** The path against the run's folder, or as given when the run has none. */
    public static Path resolve(ExecutionContext context, String path) {
        RunFiles files = ofContext(context);
        return files == null ? Path.of(path) : files.root.resolve(path);
    }

    public static RunFiles ofContext(ExecutionContext context) {
        return context.files;
    }

    public static void recordWritten(ExecutionContext context, String operation, Path path) {
        recordWritten(context, operation, path, false);
    }

    public static void recordWritten(ExecutionContext context, String operation, Path path, boolean append) {
        RunFiles files = ofContext(context);
        if (files != null) {
            files.recordWritten(operation, path, append);
        }
    }

    public boolean isConfined() {
        return true;
    }

    public Path validateTarget(Path path) {
        Path target = path.toAbsolutePath().normalize();
        if (!target.startsWith(root)) {
            throw new SecurityException("Path is outside the run folder: " + path);
        }
        return target;
    }

    public void validateSize(Path path, long size) throws IOException {
        if (size > maxBytes) {
            throw new IOException(path.getFileName() + " would be " + size
                    + " bytes, over the run's limit of " + maxBytes + " bytes");
        }
    }

    public synchronized void recordWritten(String operation, Path path, boolean append) {
        written.add(operation + (append ? " appended " : " wrote ") + path);
    }

    public synchronized List<String> written() {
        return List.copyOf(written);
    }
}
