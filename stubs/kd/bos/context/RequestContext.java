// Stand-in for the platform's request context of the current call: one tenant ("tenant"), account
// 1, language zh_CN and a trace id; the host (here the example) may set the tenant code.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private String tenantCode = "tenant";
    private final TenantInfo tenantInfo = new TenantInfo("tenant");
    private final String accountId = "1";
    private final Lang lang = Lang.zh_CN;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
