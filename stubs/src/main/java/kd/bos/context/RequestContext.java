// Stand-in for the host platform's request context, for running here: the host sets the current user.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
