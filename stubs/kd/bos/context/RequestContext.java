// Stand-in for the platform's request context: the tenant, account, language and trace id of the
// current call. The host (here the example or a test) sets them; the defaults serve one tenant.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    private String tenantCode = "tenant";
    private TenantInfo tenantInfo = new TenantInfo("tenant");
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;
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

    public void setTenantInfo(TenantInfo tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
