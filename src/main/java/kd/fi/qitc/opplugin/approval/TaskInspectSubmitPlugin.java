/*
 * Handles the submit operation of the inspection step of a task. Before it runs, a validator
 * requires an inspection description on every inspection row. Inside the transaction it derives
 * one pass flag from the rows and uses it in four places: the message record, the task update with
 * the COMPLETED and QUA_CHECK_COMPLETED values, the sample library update and a trace record of
 * the change from CHECKING to QUA_CHECK_COMPLETED. After the transaction phase it stores the
 * page's attachments under the inspect type. The task, person, sample library and page ids come
 * from operation option variables set by the caller.
 */
package kd.fi.qitc.opplugin.approval;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.business.util.QualityMessageRecordEntityUtil;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理-质检的操作插件（提交）
 * 
 */
public class TaskInspectSubmitPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskInspectSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before the transaction step, so a submission with any blank
        // inspection description is stopped before messages, task, sample library or trace are
        // written.
        e.addValidator(new TaskInspectSubmitValidatorPlugin());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            // Returning early also skips parsing the option variables, which an empty operation
            // never needs.
            return;
        }
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        // Unlike save, submit also needs the sample library id; an absent or non-numeric value
        // throws NumberFormatException and fails the operation.
        Long sampleLibId = Long.valueOf(this.getOption().getVariableValue("sampleLibId"));
        // 获取数据
        DynamicObject rootEntityDo = dataEntities[0];
        // 根据质检项配置更新质检判断结果
        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentitycheck");// 质检项辑
        // The flag defaults to true, so submitting with no inspection rows marks the task, the
        // sample and the trace as passed; one row with checksuccess false makes it false.
        boolean isAllPass = true;
        if (CollectionUtils.isNotEmpty(checkCols)) {
            isAllPass = checkCols.stream().allMatch(c -> c.getBoolean("checksuccess"));
        }
        // 保存消息记录
        QualityMessageRecordEntityUtil.saveMessage(checkCols, taskId, ApprovalMsgTypeEnum.INSPECT.getValue());
        // 修改任务状态
        QualityTaskEntityUtil.saveTask(taskId, personId, QualityTaskStatusEnum.COMPLETED.getValue(),
            QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue(), personId, isAllPass);
        // 完成处理任务时，修改样品状态:如果有任一点位质检不合格,则样品标记为质检不合格。所有点位质检合格,则样品标记为质检合格。
        // 更新样本库
        SampleLibUtil.inspectSubmit(isAllPass, sampleLibId);
        // 保存流转记录
        Map<String, Object> customParams = new HashMap<>();
        // These lowercase keys form the map that saveStateChange reads to build the trace record.
        customParams.put("taskid", taskId); // 任务
        customParams.put("operation", QualityOperationEnum.INSPECT_SUBMIT.getValue()); // 提交质检
        customParams.put("newtaskstatus", QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue()); // 新任务状态为质检完成
        // The old status is always recorded as CHECKING, the value the save operation passes to
        // saveTask.
        customParams.put("oldtaskstatus", QualityTaskStatusEnum.CHECKING.getValue()); // 老任务状态为质检中
        String description;
        // The description follows the same pass flag given to saveTask and SampleLibUtil, so the
        // trace text matches the stored result; for rows true and false the "不合格" text is chosen.
        if (isAllPass) {
            description = ResManager.loadKDString("质检任务质检合格", "TaskInspectSubmitPlugin_0", "fi-qitc-opplugin",
                new Object[0]);
        } else {
            description = ResManager.loadKDString("质检任务质检不合格", "TaskInspectSubmitPlugin_1", "fi-qitc-opplugin",
                new Object[0]);
        }
        customParams.put("description", description);
        // The trace is written last, after the task and the sample library have been updated
        // inside the same transaction step.
        TaskTraceEntityUtil.saveStateChange(customParams);
        log.info("任务处理质检，提交成功，任务ID：" + taskId + "，处理人ID：" + personId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            // Same guard as in the transaction step, so an empty operation stores no attachments.
            return;
        }
        DynamicObject rootEntityDo = dataEntities[0];
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        // The page id identifies the client page whose uploaded attachments are stored for this
        // task.
        String pageId = this.getOption().getVariableValue("pageId");
        // 保存附件
        TaskApprovalHelper.saveAttachments(rootEntityDo, pageId, taskId, AttachmentTypeEnum.INSPECT.getValue());
    }

}
