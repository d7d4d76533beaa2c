/*
 * Names the task operations. The tests find each constant's getValue string in a trace's operation
 * field, for example pending after suspend and desert after discard.
 */
package kd.fi.qitc.common.enums;

/**
 * 质检任务操作，记入任务轨迹
 */
public enum QualityOperationEnum {

    ASSIGN_NOW("assignnow"), // 立即分配
    TASK_ALLOCATION("taskallocation"), // 任务分配
    REDISTRIBUTE("redistribute"), // 重新分配
    RECYCLE("recycle"), // 回收
    CACEL_RECYCLE("cancelrecycle"), // 取消回收
    PENDING("pending"), // 暂挂
    CANCEL_PENDING("cancelpending"), // 取消暂挂
    DESERT("desert"), // 废弃
    INSPECT_SUBMIT("inspectsubmit"); // 提交质检

    private final String value;

    QualityOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
