// Stand-in for the platform class kd.bos.context.RequestContext: the current org and user of this thread (settable by tests).
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private long orgId;
    private long currUserId;

    /** The context of the calling thread (new threads start from their parent's). */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes rc the calling thread's context; null resets it to an empty one (org 0, user 0). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.orgId = orgId;
        rc.currUserId = currUserId;
        return rc;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
