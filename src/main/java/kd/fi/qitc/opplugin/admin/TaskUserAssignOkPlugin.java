/*
 * Performs task assignment where the caller picks the inspectors, and reports the outcome as a
 * JSON message. The validator loads the tasks named in the "taskIds" option, filters them by state
 * for the operation given in "operation", and stores the accepted ones. The transaction step reads
 * "inspectorGroupMap" and "inspectorLength", walks the groups and gives each a consecutive run of
 * the accepted list, loading only the group rows for the chosen member ids. The return step
 * reports counts, a digest and any rejections. Validation must run before the transaction step,
 * whose only task source is the list it fills.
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
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.business.util.TaskHandler;
import kd.fi.qitc.opplugin.util.TaskUserAssignUtil;

/**
 * Assigns tasks to inspectors chosen by the caller, who also passes the operation, the chosen
 * members per group and their total count. Validated tasks are cut into consecutive slices, one
 * per group, sized by that group's chosen members and shared by its active ones. The fields carry
 * state from validation to the transaction and return steps.
 */
public class TaskUserAssignOkPlugin extends AbstractOperationServicePlugIn {

    /**
     * Size of the submitted id list, which includes tasks later rejected by the state check.
     */
    private Integer totalTaskCount = 0;

    private Integer totalSuccessCount = 0;

    /**
     * Newline-terminated rejection messages, trimmed of the last newline on return.
     */
    private StringBuilder errorMsg = new StringBuilder();

    private List<DynamicObject> allowDisTaskList = new ArrayList<>();

    private static final Log log = LogFactory.getLog(TaskUserAssignOkPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Supplied by the caller and passed unchanged to the state checks; the same option
                // is read again in beginOperationTransaction.
                String operation = this.getOption().getVariableValue("operation");
                String taskIdsJson = getOption().getVariableValue("taskIds");
                List<Long> taskIds = JSON.parseObject(taskIdsJson, ArrayList.class);
                totalTaskCount = taskIds.size();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bfqc_task");
                DynamicObject[] disTaskDos = BusinessDataServiceHelper.load(taskIds.toArray(), dataEntityType);
                // One selected task is checked with the single-select rule, several with the
                // multi-select rule; either way a failing task only adds its message, and the
                // others are kept in loaded order.
                if (totalTaskCount == 1) {
                    DynamicObject taskDo = disTaskDos[0];
                    String result = TaskUserAssignUtil.checkTaskStateBySingleSelect(operation, taskDo.getString("name"), taskDo.getString("taskstate"));
                    if (StringUtils.isNotBlank(result)) {
                        errorMsg.append(result).append("\n");
                    } else {
                        allowDisTaskList.add(taskDo);
                    }
                } else {
                    for (DynamicObject taskDo : disTaskDos) {
                        String result = TaskUserAssignUtil.checkTaskStateByMultiSelect(operation, taskDo.getString("name"), taskDo.getString("taskstate"));
                        if (StringUtils.isNotBlank(result)) {
                            errorMsg.append(result).append("\n");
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
        String inspectorGroupMapJson = getOption().getVariableValue("inspectorGroupMap");
        // Maps each inspection group id to the ids of the members chosen in it, given as strings;
        // the map's iteration order fixes which slice of tasks each group gets.
        Map<Long, List<String>> inspectorGroupMap = JSON.parseObject(inspectorGroupMapJson, Map.class);
        // Total number of chosen inspectors across all groups; it is the divisor below, so it must
        // be non-zero.
        int inspectorLength = Integer.parseInt(getOption().getVariableValue("inspectorLength"));
        String operation = getOption().getVariableValue("operation");
        log.info("开始任务分配，operation：" + operation);
        if (CollectionUtils.isNotEmpty(allowDisTaskList)) {
            int taskLength = allowDisTaskList.size();
            // Splits the accepted tasks into whole rounds of one task per chosen inspector plus a
            // remainder: 7 tasks and 3 inspectors give roundCount 2 and lastRoundSize 1.
            int roundCount = taskLength / inspectorLength;
            int lastRoundSize = taskLength % inspectorLength;
            TaskHandler taskHandler = new TaskHandler();
            // Start index of the next group's slice in allowDisTaskList, advanced by each slice's
            // size so that slices do not overlap.
            int taskStart = 0;
            for (Map.Entry<Long, List<String>> entry : inspectorGroupMap.entrySet()) {
                Long userGroupId = entry.getKey();
                List<Long> userIdList = entry.getValue().stream().map(Long::valueOf).collect(Collectors.toList());
                QFilter filter1 = new QFilter("id", "=", userGroupId);
                QFilter filter2 = new QFilter("entryentity.member.id", "in", userIdList);
                // The query is restricted to the group id and the chosen member ids; the loaded
                // entry rows are still filtered in memory on the next line.
                DynamicObject inspectionGroupDo = BusinessDataServiceHelper.loadSingle("bfqc_inspectiongroup", "id,name,enable,entryentity.member,entryentity.memberstatus", new QFilter[]{filter1, filter2});
                // Keeps only entry rows that are active and whose member is among the chosen ids,
                // so an inactive chosen member gets no tasks yet still counts in inspectorSize,
                // which sizes the slice.
                List<DynamicObject> inspectorList = inspectionGroupDo.getDynamicObjectCollection("entryentity").stream().filter(p -> p.getBoolean("memberstatus") && userIdList.contains(p.getLong("member.id"))).map(p -> p.getDynamicObject("member")).collect(Collectors.toList());
                int inspectorSize = userIdList.size();
                // each chosen inspector brings one task per full round, the remainder is spread one per inspector;
                // the group's active inspectors share them, so the slices add up to all tasks
                int inspectorTaskSize = roundCount * inspectorSize;
                // Leftover tasks go to groups in map iteration order, one per chosen inspector,
                // until none remain. With 10 tasks, inspectorLength 4 and groups of 3 and 1 chosen
                // inspectors, the first group gets 2*3+2 = 8 tasks and the second 2*1 = 2.
                if (lastRoundSize > 0) {
                    if (lastRoundSize >= inspectorSize) {
                        inspectorTaskSize += inspectorSize;
                        lastRoundSize -= inspectorSize;
                    } else {
                        inspectorTaskSize += lastRoundSize;
                        lastRoundSize = 0;
                    }
                }
                // subList is a view into allowDisTaskList; with 7 tasks, inspectorLength 3 and
                // groups of 2 and 1 chosen inspectors, the first group gets 2*2+1 = 5 tasks, so
                // the slices are [0,5) and [5,7).
                List<DynamicObject> partDisTaskList = allowDisTaskList.subList(taskStart, taskStart + inspectorTaskSize);
                Integer successCount = taskHandler.assignTasks(partDisTaskList, inspectionGroupDo, inspectorList, operation);
                // Sums the per-group successes for the return step.
                totalSuccessCount += successCount;
                taskStart += inspectorTaskSize;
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
        // Adds errorMsg only if some task was rejected, after dropping its final newline.
        if (StringUtils.isNotBlank(errorMsg)) {
            errorMsg.deleteCharAt(errorMsg.length() - 1);
            returnDataMap.put("errorMsg", errorMsg.toString());
        }
        String jsonString = JSON.toJSONString(returnDataMap);
        OperationResult operationResult = this.getOperationResult();
        // Counts, digest and errors go back as a JSON string in the result message with display
        // turned off, and the same string is logged.
        operationResult.setMessage(jsonString);
        operationResult.setShowMessage(false);
        log.info(jsonString);
    }
}
