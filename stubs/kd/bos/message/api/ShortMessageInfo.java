// Stand-in for the platform's SMS message bean.
package kd.bos.message.api;

import java.util.List;
import java.util.Map;

public class ShortMessageInfo {
    private List<String> phone;
    private String countryCode;
    private String message;
    private String signature;
    private Map<String, Object> useridAndPhone;
    private String entityNumber;
    private Long bizDataId;
    private String tag;
    private Long messageId;
    private String type;
    private String smsTplCode;
    private String smsTplVariable;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Map<String, Object> getUseridAndPhone() {
        return useridAndPhone;
    }

    public void setUseridAndPhone(Map<String, Object> useridAndPhone) {
        this.useridAndPhone = useridAndPhone;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSmsTplCode() {
        return smsTplCode;
    }

    public void setSmsTplCode(String smsTplCode) {
        this.smsTplCode = smsTplCode;
    }

    public String getSmsTplVariable() {
        return smsTplVariable;
    }

    public void setSmsTplVariable(String smsTplVariable) {
        this.smsTplVariable = smsTplVariable;
    }
}
