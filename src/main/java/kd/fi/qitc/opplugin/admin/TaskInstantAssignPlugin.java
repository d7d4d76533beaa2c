/*
 * Runs an immediate assignment of selected quality tasks to the inspection groups the tasks
 * already belong to. The validator reads the task ids from the "taskIds" option, checks each
 * task's state and keeps the accepted ones in a field. The transaction step groups those tasks by
 * inspection group and hands each group's tasks to TaskHandler with that group's active members.
 * The return step packs the counts and collected errors into a JSON message. The three framework
 * events must run in that order, since each reads the fields filled by the one before.
 */
package kd.fi.qitc.opplugin.admin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.qitc.business.util.TaskHandler;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.opplugin.util.TaskUserAssignUtil;

public class TaskInstantAssignPlugin extends AbstractOperationServicePlugIn {

    /**
     * Number of ids passed in "taskIds", counted before any state check, so rejected tasks are
     * still included in the reported total.
     */
    private Integer totalTaskCount = 0;

    private Integer totalSuccessCount = 0;

    /**
     * Each rejection message is followed by a newline; onReturnOperation strips the final one
     * before reporting.
     */
    private StringBuilder errorMsg = new StringBuilder();

    /**
     * Tasks that passed the state check; this is the only task source for
     * beginOperationTransaction.
     */
    private List<DynamicObject> allowDisTaskList = new ArrayList<>();

    /**
     * Fixed to the assign-now value and passed both to the state checks and to
     * TaskHandler.assignTasks.
     */
    private String operation = QualityOperationEnum.ASSIGN_NOW.getValue();

    private static final Log log = LogFactory.getLog(TaskInstantAssignPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The ids arrive as a JSON array in the operation option, so "[101,102,103]" gives
                // totalTaskCount 3.
                String taskIdsJson = getOption().getVariableValue("taskIds");
                List<Long> taskIds = JSON.parseObject(taskIdsJson, ArrayList.class);
                totalTaskCount = taskIds.size();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bfqc_task");
                DynamicObject[] disTaskDos = BusinessDataServiceHelper.load(taskIds.toArray(), dataEntityType);
                // A single selection uses the single-select check and stops at its message,
                // returning before the summary log; several selections use the multi-select check
                // and drop only the tasks that fail.
                if (totalTaskCount == 1) {
                    DynamicObject taskDo = disTaskDos[0];
                    String statusResult = TaskUserAssignUtil.checkTaskStateBySingleSelect(operation, taskDo.getString("name"), taskDo.getString("taskstate"));
                    if (StringUtils.isNotBlank(statusResult)) {
                        errorMsg.append(statusResult).append("\n");
                        return;
                    }
                    allowDisTaskList.add(taskDo);
                } else {
                    for (DynamicObject taskDo : disTaskDos) {
                        String statusResult = TaskUserAssignUtil.checkTaskStateByMultiSelect(operation, taskDo.getString("name"), taskDo.getString("taskstate"));
                        if (StringUtils.isNotBlank(statusResult)) {
                            errorMsg.append(statusResult).append("\n");
                        } else {
                            allowDisTaskList.add(taskDo);
                        }
                    }
                }
                log.info("选中待分配的总任务数:" + totalTaskCount + ",校验后可以分配的总任务数" + allowDisTaskList.size());
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Groups the accepted tasks by inspection group id, so each group is loaded once and
        // receives only its own tasks; with no accepted tasks the map is empty and nothing is
        // assigned.
        Map<Long, List<DynamicObject>> inspectorGroupTaskMap = allowDisTaskList.stream().collect(Collectors.groupingBy(p -> p.getLong("inspectiongroup.id")));
        log.info("开始任务分配，operation：" + operation);
        if (inspectorGroupTaskMap != null && inspectorGroupTaskMap.size() > 0) {
            TaskHandler taskHandler = new TaskHandler();
            for (Map.Entry<Long, List<DynamicObject>> entry : inspectorGroupTaskMap.entrySet()) {
                Long userGroupId = entry.getKey();
                List<DynamicObject> partDisTaskList = entry.getValue();
                QFilter filter1 = new QFilter("id", "=", userGroupId);
                DynamicObject inspectionGroupDo = BusinessDataServiceHelper.loadSingle("bfqc_inspectiongroup", "id,name,enable,entryentity.member,entryentity.memberstatus", new QFilter[]{filter1});
                // Only members whose memberstatus is true are offered to TaskHandler, while the
                // group's whole task list is passed regardless of how many members remain.
                List<DynamicObject> inspectorList = inspectionGroupDo.getDynamicObjectCollection("entryentity").stream().filter(p -> p.getBoolean("memberstatus")).map(p -> p.getDynamicObject("member")).collect(Collectors.toList());
                Integer successCount = taskHandler.assignTasks(partDisTaskList, inspectionGroupDo, inspectorList, operation);
                // Success counts are summed over all groups for the totals reported in
                // onReturnOperation.
                totalSuccessCount += successCount;
                log.info("此轮分配给质检组：" + userGroupId + ",可用人数：" + inspectorList.size() + ",总计任务：" + partDisTaskList.size() + "，分配成功数：" + successCount);
            }
        }
        log.info("结束任务分配，operation：" + operation);
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        Map<String, Object> returnDataMap = new HashMap<>(8);
        returnDataMap.put("totalTaskCount", totalTaskCount);
        returnDataMap.put("totalSuccessCount", totalSuccessCount);
        String digest = TaskUserAssignUtil.createTipDigest(totalTaskCount, totalSuccessCount);
        returnDataMap.put("digest", digest);
        // Removes the trailing newline, so "A\nB\n" is reported as "A\nB"; the errorMsg key is
        // present only when some task was rejected.
        if (StringUtils.isNotBlank(errorMsg)) {
            errorMsg.deleteCharAt(errorMsg.length() - 1);
            returnDataMap.put("errorMsg", errorMsg.toString());
        }
        String jsonString = JSON.toJSONString(returnDataMap);
        OperationResult operationResult = this.getOperationResult();
        // The result goes back as a JSON string with message display turned off, so the caller
        // reads totalTaskCount, totalSuccessCount, digest and errorMsg from the message text.
        operationResult.setMessage(jsonString);
        operationResult.setShowMessage(false);
    }
}
