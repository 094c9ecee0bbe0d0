// Stand-in for the platform class kd.bos.logging.Log: the log calls the code makes.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);
}
