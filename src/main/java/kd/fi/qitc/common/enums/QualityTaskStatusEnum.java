/*
 * One enum holds two sets of codes: digits 1 to 7 for a task's state and letters A to C for its
 * process step, told apart by the taskState flag. Each constant also keeps a default Chinese name
 * and a resource id, which getName uses to load a localized text. TO_BE_DIS and TO_BE_ALLOCATED
 * share the name 待分配 but have different codes.
 */
package kd.fi.qitc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 质检任务状态：任务状态（taskstate）与流程环节（processstep）
 */
public enum QualityTaskStatusEnum {

    // 任务状态
    TO_BE_DIS("1", "待分配", "QualityTaskStatusEnum_0", true),
    DIS_EXCEPTION("2", "分配异常", "QualityTaskStatusEnum_1", true),
    CHECKING("3", "待质检", "QualityTaskStatusEnum_2", true),
    PAUSE_CHECKING("4", "质检暂挂", "QualityTaskStatusEnum_3", true),
    RECYCLE("5", "回收", "QualityTaskStatusEnum_4", true),
    DEPRECATED("6", "废弃", "QualityTaskStatusEnum_5", true),
    QUA_CHECK_COMPLETED("7", "质检完成", "QualityTaskStatusEnum_6", true),

    // 流程环节
    TO_BE_ALLOCATED("A", "待分配", "QualityTaskStatusEnum_7", false),
    PROCESSING("B", "处理中", "QualityTaskStatusEnum_8", false),
    COMPLETED("C", "完成", "QualityTaskStatusEnum_9", false);

    private final String value;

    private final String name;

    private final String resourceId;

    /**
     * True for the task-state codes. getTaskState relies on it so that a step letter never
     * matches.
     */
    private final boolean taskState;

    QualityTaskStatusEnum(String value, String name, String resourceId, boolean taskState) {
        this.value = value;
        this.name = name;
        this.resourceId = resourceId;
        this.taskState = taskState;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Loads the text for resourceId in the fi-qitc-common project, with name as the default
        // text.
        return ResManager.loadKDString(name, resourceId, "fi-qitc-common", new Object[0]);
    }

    /**
     * 根据任务状态值获取任务状态，不是任务状态时返回null
     */
    public static QualityTaskStatusEnum getTaskState(String value) {
        // A linear scan over all constants. For example, "3" gives CHECKING, while "B", an unknown
        // code or null gives null.
        for (QualityTaskStatusEnum status : values()) {
            if (status.taskState && status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
