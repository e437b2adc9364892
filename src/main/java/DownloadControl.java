/**
 * Contract for a cancellable download job: start it with a path, toggle whether it is active,
 * cancel or stop it, poll its state, and release its streams.
 */
public abstract interface DownloadControl {

    public abstract void start(String path);

    public abstract void setPath(String path);

    public abstract String getPath();

    public abstract void setActive(boolean active);

    public abstract void cancel();

    public abstract void stop();

    public abstract boolean isCancelled();

    public abstract boolean isFinished();

    public abstract void closeStreams();
}
