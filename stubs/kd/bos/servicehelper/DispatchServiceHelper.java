// Stand-in for the platform's integration service (its script API). Only the script
// kd_workflow_wechat_send_message is deployed: it sends its data as a WeCom "news" message to
// cgi-bin/message/send under the WeCom domain setting and gives WeCom's answer under "result".
// Any other script is not deployed, and the call gives null. Each call is kept, as the script
// number and its params, until pollScriptCall takes it.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.message.config.WorkflowNetworkConfigProperties;
import kd.bos.util.HttpClientUtils;

public class DispatchServiceHelper {
    private static final String WECHAT_SEND_MESSAGE = "kd_workflow_wechat_send_message";
    private static final Queue<Object[]> CALLS = new ConcurrentLinkedQueue<>();

    /** The oldest kept script call as {script number, params}, or null when none is left. */
    public static Object[] pollScriptCall() {
        return CALLS.poll();
    }

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String appId, String serviceApp, String serviceName, String method,
            Object... params) {
        CALLS.add(new Object[]{params[0], params[1]});
        if (!WECHAT_SEND_MESSAGE.equals(params[0])) {
            return null;
        }
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) params[1]).get("data");
        JSONObject article = new JSONObject();
        article.put("title", data.get("title"));
        article.put("description", data.get("description"));
        article.put("url", data.get("url"));
        JSONArray articles = new JSONArray();
        articles.add(article);
        JSONObject news = new JSONObject();
        news.put("articles", articles);
        JSONObject body = new JSONObject();
        body.put("touser", data.get("touser"));
        body.put("msgtype", data.get("msgtype"));
        body.put("agentid", data.get("agentid"));
        body.put("news", news);
        String url = WorkflowNetworkConfigProperties.getWeixinqyDomain() + "cgi-bin/message/send?access_token="
                + data.get("accessToken");
        try {
            String answer = HttpClientUtils.postjson(url, Collections.singletonMap("Accept", "application/json"),
                    body.toJSONString());
            Map<String, Object> result = new HashMap<>();
            result.put("result", JSONObject.parseObject(answer));
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
