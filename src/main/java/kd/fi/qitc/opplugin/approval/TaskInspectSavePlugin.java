/*
 * Handles the save (draft) operation of the inspection step of a task, working only on the first
 * data entity of the operation. Inside the transaction it works out whether every inspection row
 * is marked successful. It then records the rows as inspect-type messages and updates the task
 * with the PROCESSING and CHECKING status values and that pass flag. After the transaction phase
 * it saves the page's attachments for the task under the inspect attachment type. The task id,
 * person id and page id are read from operation option variables that the caller must set.
 */
package kd.fi.qitc.opplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理-质检的操作插件（暂存）
 * 
 */
public class TaskInspectSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskInspectSavePlugin.class);

    /**
     * No extra fields are declared, so the rows and fields read below must already be loaded by
     * the form's own field set.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    /**
     * Adds no validators, so a draft can be saved with rows that have no inspection description;
     * the submit operation rejects those.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty operation has nothing to record, and returning here also skips parsing the
        // option variables.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Long.valueOf throws NumberFormatException when the variable is absent or not numeric,
        // which fails the whole operation before anything is written.
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        // 获取数据
        DynamicObject rootEntityDo = dataEntities[0];
        // 根据质检项配置更新质检判断结果
        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentitycheck");// 质检项辑
        // Defaults to true, so a task with no inspection rows counts as passed; for rows marked
        // true, true, false, allMatch gives false.
        boolean isAllPass = true;
        if (CollectionUtils.isNotEmpty(checkCols)) {
            isAllPass = checkCols.stream().allMatch(c -> c.getBoolean("checksuccess"));
        }
        // 保存消息记录
        QualityMessageRecordEntityUtil.saveMessage(checkCols, taskId, ApprovalMsgTypeEnum.INSPECT.getValue());
        // 修改任务
        QualityTaskEntityUtil.saveTask(taskId, personId, QualityTaskStatusEnum.PROCESSING.getValue(),
            QualityTaskStatusEnum.CHECKING.getValue(), personId, isAllPass);
        // Logged only after both writes above return without throwing.
        log.info("任务处理质检，保存成功，任务ID：" + taskId + "，处理人ID：" + personId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Same guard as in the transaction step, so an empty operation stores no attachments.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DynamicObject rootEntityDo = dataEntities[0];
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        // The page id identifies the client page whose uploaded attachments saveAttachments stores
        // for this task.
        String pageId = this.getOption().getVariableValue("pageId");
        // 保存附件
        TaskApprovalHelper.saveAttachments(rootEntityDo, pageId, taskId, AttachmentTypeEnum.INSPECT.getValue());
    }

}
