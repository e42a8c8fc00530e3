// Stand-in for the host platform's request context (kd.bos); not the platform's code.
package kd.bos.context;

/** Org and user of the current thread; by default org 100000, user "10000". */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long orgId = 100000L;
    private String userId = "10000";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context == null ? new RequestContext() : context);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.orgId = orgId;
        copy.userId = userId;
        return copy;
    }
}
