/*
 * Lists task-rule mapped field keys. ORG's getFieldKey gives org, the key of the task's
 * organization field.
 */
package kd.fi.qitc.common.enums;

/**
 * 任务规则字段映射：任务池显示字段，即任务上的字段标识
 */
public enum TaskBillFieldConfigEnum {

    ORG("org"); // 组织

    private final String fieldKey;

    TaskBillFieldConfigEnum(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
