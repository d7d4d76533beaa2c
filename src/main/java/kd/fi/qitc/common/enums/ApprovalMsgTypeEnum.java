/*
 * Holds the single message record type, INSPECT, whose string value getValue returns.
 */
package kd.fi.qitc.common.enums;

/**
 * 消息记录类型
 */
public enum ApprovalMsgTypeEnum {

    INSPECT("inspect"); // 质检

    private final String value;

    ApprovalMsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
