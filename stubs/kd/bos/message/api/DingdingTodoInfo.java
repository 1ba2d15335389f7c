// Stand-in for the platform's DingTalk to-do bean; type "1" is a to-do task, any other an OA to-do.
package kd.bos.message.api;

public class DingdingTodoInfo {
    private String type;
    private String userId;
    private String title;
    private String content;
    private String todoUrl;
    private String instanceUrl;
    private String processInstanceId;
    private String taskId;
    private String tplProcessCode;
    private boolean hasDingTpl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTodoUrl() {
        return todoUrl;
    }

    public void setTodoUrl(String todoUrl) {
        this.todoUrl = todoUrl;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTplProcessCode() {
        return tplProcessCode;
    }

    public void setTplProcessCode(String tplProcessCode) {
        this.tplProcessCode = tplProcessCode;
    }

    public boolean isHasDingTpl() {
        return hasDingTpl;
    }

    public void setHasDingTpl(boolean hasDingTpl) {
        this.hasDingTpl = hasDingTpl;
    }
}
