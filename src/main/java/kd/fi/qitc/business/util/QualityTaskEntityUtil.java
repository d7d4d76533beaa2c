/*
 * Writes the outcome of handling one task. It loads the task, overwrites its step, state,
 * inspector, person id and result, stamps a completion time only when the step is the completed
 * step, and saves it.
 */
package kd.fi.qitc.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 质检任务
 */
public class QualityTaskEntityUtil {

    /**
     * 更新任务的流程环节、任务状态、处理人和质检结果，流程完成时记录完成时间
     */
    public static void saveTask(Long taskId, Long userId, String processStep, String taskState, Long personId,
        boolean allPass) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "bfqc_task");
        task.set("processstep", processStep);
        task.set("taskstate", taskState);
        // The inspector is loaded as a bos_user from userId, while personId is stored exactly as
        // passed in.
        task.set("inspector", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        task.set("personid", personId);
        task.set("qualityresult", allPass);
        // The check uses processStep, not taskState. Any other step leaves an earlier completion
        // time as it was.
        if (QualityTaskStatusEnum.COMPLETED.getValue().equals(processStep)) {
            task.set("completiontime", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[] {task});
    }
}
