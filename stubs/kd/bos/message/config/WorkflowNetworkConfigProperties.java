// Stand-in for the platform's network settings of the message channels: each is a system
// property, with the public service's address as default where there is one.
package kd.bos.message.config;

public class WorkflowNetworkConfigProperties {
    /** Old SMS API addresses that a standard SMS channel may no longer use; none by default. */
    public static String getSmsOldVersionApi1() {
        return System.getProperty("sms.oldversion.api1", "");
    }

    public static String getSmsOldVersionApi2() {
        return System.getProperty("sms.oldversion.api2", "");
    }

    public static String getWeixinqyDomain() {
        return System.getProperty("weixinqy.domain", "https://qyapi.weixin.qq.com/");
    }

    public static String getWeixinqyAuthUrl() {
        return System.getProperty("weixinqy.authurl", "https://open.weixin.qq.com/connect/oauth2/authorize?appid=");
    }

    /** The public WeCom service's domain; none by default, a wf_confcenter row may give it. */
    public static String getWeixinqyLightServiceUrl() {
        return System.getProperty("weixinqy.lightservice.url", "");
    }

    public static String getDingdingQueryTaskUrl() {
        return System.getProperty("dingding.task.url", "https://api.dingtalk.com/v1.0/todo/users/");
    }

    public static String getDingdingAddPermissionApi() {
        return System.getProperty("dingding.addpermission.api", "https://open.dingtalk.com/document/");
    }
}
