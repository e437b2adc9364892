public abstract interface DownloadControl {

    public abstract void start(String s);

    public abstract void setPath(String s);

    public abstract String getPath();

    public abstract void setActive(boolean b);

    public abstract void cancel();

    public abstract void stop();

    public abstract boolean isCancelled();

    public abstract boolean isFinished();

    public abstract void closeStreams();
}
