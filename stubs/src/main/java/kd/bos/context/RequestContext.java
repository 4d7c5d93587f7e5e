// Stand-in of the host platform: the signed-in user's context. The stand-in has one user,
// who has every org.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long orgId = 100000L;

    public static RequestContext get() {
        return CURRENT;
    }

    /**
     * In this stub the argument is ignored, so get keeps returning the one context shared by every
     * thread and caller.
     */
    public static void set(RequestContext context) {
    }

    public static RequestContext copy(RequestContext context) {
        return context;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public String getUserId() {
        return "1";
    }

    public String getUserName() {
        return "administrator";
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }

    public String getLang() {
        return "zh_CN";
    }

    public String getAccountId() {
        return "standin";
    }

    public String getTenantId() {
        return "standin";
    }
}
