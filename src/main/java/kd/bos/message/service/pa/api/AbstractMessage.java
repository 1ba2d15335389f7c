package kd.bos.message.service.pa.api;

import com.alibaba.fastjson.JSON;

/**
 * A message that AbstractTransfer pushes; its JSON form is the request body.
 */
public abstract class AbstractMessage
{
    /**
     * Whether every field the receiver needs is filled in; an unready message is not sent.
     */
    public abstract boolean hasReady();

    @Override
    public String toString()
    {
        return JSON.toJSONString(this);
    }
}
