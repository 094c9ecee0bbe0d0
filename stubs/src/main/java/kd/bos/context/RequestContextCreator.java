// Stand-in for the platform class kd.bos.context.RequestContextCreator: copies the current context for a worker thread.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }
}
