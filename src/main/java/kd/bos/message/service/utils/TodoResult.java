/*
 * Result values sent with DingTalk to-do and instance updates; each constant carries the exact
 * string DingTalk receives.
 */
package kd.bos.message.service.utils;

/**
 * 钉钉待办处理结果 <br>
 * DingTalk to-do results.
 */
public enum TodoResult {
    AGREE("agree");

    private final String number;

    TodoResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
