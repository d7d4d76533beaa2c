/*
 * Holds the single attachment type, INSPECT, whose string value getValue returns.
 */
package kd.fi.qitc.common.enums;

/**
 * 附件类型
 */
public enum AttachmentTypeEnum {

    INSPECT("inspect"); // 质检

    private final String value;

    AttachmentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
