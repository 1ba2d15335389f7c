package kd.bos.message.service.pa.api;

/**
 * Pushes one message to XT; AbstractTransfer is the HTTP implementation that callers extend.
 */
public interface ITalkTransfer
{
    String pushMessage();

    boolean isSucceed();
}
