/*
 * Posts a prepared message as a UTF-8 JSON body over HTTP and records whether the server answered
 * 200. Subclasses supply the target URL and the Content-Type header through the two abstract
 * hooks, which pushMessage reads on each call. Callers set or replace the message first, call
 * pushMessage, and then read isSucceed. The status flag and response text are instance fields
 * shared by pushMessage and isSucceed, so one instance handles one push at a time.
 */
package kd.bos.message.service.pa.api;

import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * Pushes messages to XT
 */
public abstract class AbstractTransfer implements ITalkTransfer
{
    private static Logger logger = Logger.getLogger(AbstractTransfer.class.getName());
    
    /**
     * Only this exact code counts as success; any other 2xx status or a redirect leaves status
     * false.
     */
    private static final int        HTTP_STATUS_OK       = 200;
    private static final int CONNECTIONTIMEOUT = 5000;
    private static final int READTIMEOUT = 10000;
    
    private String                  response       = null;
    
    private boolean                 status         = false;

    /**
     * Returns the stored response text. A null or unready message and any thrown error each set it
     * to a reason, while an HTTP reply of any status leaves it unassigned.
     */
    public String pushMessage()
    {
        if (null != message && message.hasReady())
        {
            // Resetting first keeps a failed or non-200 push from reporting an earlier success.
            status = false;
            
            String url = getConnectServerURL();
            HttpClient http = HttpClients.createSystem();
            // Connecting and leasing a pooled connection each wait at most 5 s, and each socket
            // read waits at most 10 s, so a stalled server ends in the catch branch.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECTIONTIMEOUT)
                    .setConnectionRequestTimeout(CONNECTIONTIMEOUT)
                    .setSocketTimeout(READTIMEOUT)
                    .build();
            HttpPost post = new HttpPost(url);
            
            StringEntity entity;
            try
            {
               post = new HttpPost(url);
               post.setConfig(requestConfig);
               post.setHeader("Content-Type", getConnectContentType());
                entity = new StringEntity(message.toString(), Charset.forName("UTF-8"));
                entity.setContentEncoding("UTF-8");
                entity.setContentType("application/json");
                post.setEntity(entity);
                logger.info("starting push message to XT, push address is :" + url);
                logger.info("starting push message to XT, push message.toString() is :" + message.toString());
                HttpResponse response = http.execute(post);
                if (HTTP_STATUS_OK == response.getStatusLine().getStatusCode())
                {
                    status = true;
                }
                post.releaseConnection();
            }
            catch (Throwable e)
            {
                logger.error("error message",e);
                status = false;
                this.response = "send exception:" + e.getMessage();
            }
            finally
            {
                post.releaseConnection();
            }
            
            
        }
        else
        {
            status = false;
            
            if (null == message)
            {
                this.response = "message object was not initialized";
            }
            else
            {
                this.response = "message object was not ready";
            }
            
        }
        return this.response;
    }
    
    public boolean isSucceed()
    {
        return status;
    }
    
    public AbstractTransfer(AbstractMessage message)
    {
        this.message = message;
    }
    
    protected abstract String getConnectServerURL();
    
    protected abstract String getConnectContentType();
    
    public void setMessage(AbstractMessage message)
    {
        this.message = message;
    }
    
    public AbstractMessage getMessage()
    {
        return message;
    }
    
    private AbstractMessage message           = null;
    

}
