/*
 * Hands a batch of tasks to a group's inspectors in turn. When the group is disabled or the list
 * is empty, every task is instead marked as an assignment exception. A trace with the old and new
 * state is saved for each task inside the loop. The tasks themselves are saved together after the
 * loop.
 */
package kd.fi.qitc.business.util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 任务分配
 */
public class TaskHandler {

    /**
     * 把任务依次平均分给质检员：任务改为待质检、处理中，记录质检员、分配时间和质检组，并保存任务轨迹。
     * 质检组已禁用或没有质检员时，任务改为分配异常。
     *
     * @param tasks 任务
     * @param inspectionGroup 质检组
     * @param inspectors 质检员
     * @param operation 操作
     * @return 分配成功的任务数
     */
    public Integer assignTasks(List<DynamicObject> tasks, DynamicObject inspectionGroup,
        List<DynamicObject> inspectors, String operation) {
        // Decided once for the whole batch, so either every task is assigned or none is.
        boolean assignable = inspectionGroup.getBoolean("enable") && !inspectors.isEmpty();
        // One timestamp is shared by every task in the batch.
        Date assignTime = new Date();
        int successCount = 0;
        for (int i = 0; i < tasks.size(); i++) {
            DynamicObject task = tasks.get(i);
            Map<String, Object> customParams = new HashMap<>();
            // The old state is read before any change to the task.
            customParams.put("oldtaskstatus", task.getString("taskstate"));
            if (assignable) {
                // Round robin. For example, 5 tasks and 2 inspectors give indexes 0,1,0,1,0, so
                // the first inspector gets three tasks.
                DynamicObject inspector = inspectors.get(i % inspectors.size());
                task.set("inspector", inspector);
                task.set("personid", inspector.getPkValue());
                task.set("assigntime", assignTime);
                task.set("inspectiongroup", inspectionGroup);
                task.set("processstep", QualityTaskStatusEnum.PROCESSING.getValue());
                task.set("taskstate", QualityTaskStatusEnum.CHECKING.getValue());
                customParams.put("currenthandler", inspector.getPkValue());
                successCount++;
            } else {
                // Only the state changes here. Step, inspector and group stay as they were, and
                // the trace gets no currenthandler.
                task.set("taskstate", QualityTaskStatusEnum.DIS_EXCEPTION.getValue());
            }
            customParams.put("taskid", task.getPkValue());
            customParams.put("topic", task.getString("name"));
            customParams.put("operation", operation);
            // Read after the change, so it holds either the in-inspection state or the exception
            // state.
            customParams.put("newtaskstatus", task.getString("taskstate"));
            TaskTraceEntityUtil.saveStateChange(customParams);
        }
        // Traces were already saved one by one in the loop, and the tasks follow here in one
        // batch.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
        // Tasks marked as exceptions are not counted.
        return successCount;
    }
}
