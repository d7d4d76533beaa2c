/*
 * Builds localized messages for assigning quality-inspection tasks to users: a summary of total,
 * succeeded and failed counts, plus per-task checks that return an error text or null when the
 * task passes. The two state checks apply the same rules and differ only in wording: immediate
 * assign and task allocation accept only to-be-distributed or distribution-exception tasks,
 * redistribute accepts only checking or paused-checking tasks, and any other operation passes once
 * the state resolves. The group check rejects tasks whose inspection group is disabled.
 */
package kd.fi.qitc.opplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

public class TaskUserAssignUtil {

    public static String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        String digest = ResManager.loadKDString("共%1$s条任务，分配成功%2$s条，失败%3$s条。",
                "TaskUserAssignUtil_0", "fi-qitc-opplugin", new Object[0]);

        // The failed count is derived as total minus successes, so 10 tasks with 7 successes reads
        // 10, 7, 3; both Integers are unboxed, so a null argument throws NullPointerException.
        digest = String.format(digest, totalTaskCount,
                totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

    /**
     * <li>校验分配操作时的任务状态</li>
     * <li>校验通过返回null，否则返回错误提示</li>
     */
    public static String checkTaskStateBySingleSelect(String operation, String topicName, String state) {
        StringBuilder sb = new StringBuilder();
        // A state string that resolves to no enum constant yields a null taskState.
        QualityTaskStatusEnum taskState = QualityTaskStatusEnum.getTaskState(state);

        // Checked before the operation, so an unresolved state is reported with the topic name
        // whatever the operation is.
        if (taskState == null) {
            sb.append(String.format(
                    ResManager.loadKDString("%s：任务状态异常。", "TaskUserAssignUtil_3", "fi-qitc-opplugin",
                            new Object[0]), topicName));
            return sb.toString();
        }

        // The constant's value is the receiver of equals, so a null operation matches no branch
        // and the method returns null.
        if (QualityOperationEnum.ASSIGN_NOW.getValue().equals(operation)
                || QualityOperationEnum.TASK_ALLOCATION.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.TO_BE_DIS != taskState
                    && QualityTaskStatusEnum.DIS_EXCEPTION != taskState) {
                sb.append(ResManager.loadKDString("请选择待分配、分配异常的任务。",
                        "TaskUserAssignUtil_1", "fi-qitc-opplugin", new Object[0]));
                return sb.toString();
            }
        } else if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.CHECKING != taskState
                    && QualityTaskStatusEnum.PAUSE_CHECKING != taskState) {
                sb.append(ResManager.loadKDString("请选择待质检、质检暂挂的任务。",
                        "TaskUserAssignUtil_2", "fi-qitc-opplugin", new Object[0]));
                return sb.toString();
            }
        }

        return null;
    }

    /**
     * Same rules as the single-select check, but each failure message names the topic and the
     * task's current state name.
     */
    public static String checkTaskStateByMultiSelect(String operation, String topicName, String state) {
        StringBuilder sb = new StringBuilder();
        QualityTaskStatusEnum taskState = QualityTaskStatusEnum.getTaskState(state);

        if (taskState == null) {
            sb.append(String.format(
                    ResManager.loadKDString("%s：任务状态异常。", "TaskUserAssignUtil_3", "fi-qitc-opplugin",
                            new Object[0]), topicName));
            return sb.toString();
        }

        if (QualityOperationEnum.ASSIGN_NOW.getValue().equals(operation)
                || QualityOperationEnum.TASK_ALLOCATION.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.TO_BE_DIS != taskState
                    && QualityTaskStatusEnum.DIS_EXCEPTION != taskState) {
                sb.append(String.format(
                        ResManager.loadKDString("%1$s：任务状态为%2$s，不能分配。", "TaskUserAssignUtil_4",
                                "fi-qitc-opplugin", new Object[0]), topicName, taskState.getName()));
                return sb.toString();
            }
        } else if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.CHECKING != taskState
                    && QualityTaskStatusEnum.PAUSE_CHECKING != taskState) {
                sb.append(String.format(
                        ResManager.loadKDString("%1$s：任务状态为%2$s，不能分配。", "TaskUserAssignUtil_4",
                                "fi-qitc-opplugin", new Object[0]), topicName, taskState.getName()));
                return sb.toString();
            }
        }

        return null;
    }

    public static String checkInspectionGroupBySingle(DynamicObject taskDo) {
        // A null task is not checked and falls through to null.
        if (taskDo != null) {
            DynamicObject inspectionGroupDo = taskDo.getDynamicObject("inspectiongroup");
            // Only a disabled group produces a message, which is built from the task's name field.
            if (!inspectionGroupDo.getBoolean("enable")) {
                String topicName = taskDo.getString("name");
                return String.format(ResManager.loadKDString("%s：质检组已禁用，不能进行自动分配。", "TaskUserAssignUtil_5",
                        "fi-qitc-opplugin", new Object[0]), topicName);
            }
        }
        return null;
    }

}
