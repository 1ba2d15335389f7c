package kd.bos.message.service.utils;

/**
 * 钉钉待办状态 <br>
 * DingTalk to-do and process instance states.
 */
public enum TodoStatus {
    COMPLETED("COMPLETED"),
    TERMINATED("TERMINATED"),
    CANCELED("CANCELED");

    private final String number;

    TodoStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
