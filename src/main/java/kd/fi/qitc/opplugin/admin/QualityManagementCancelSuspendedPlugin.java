/*
 * Implements cancelling a suspension, which puts tasks paused during inspection back into the
 * checking state. The state check runs twice: first in the validator added by onAddValidators,
 * then in beforeExecuteOperationTransaction, which writes its errors straight into
 * operationResult. beginOperationTransaction then sets each task to checking and records a trace
 * entry with the inspector as current handler. It finishes by saving the batch in one call. Only
 * the task state changes; the process step field is loaded but left as it is.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 取消暂挂
 */
public class QualityManagementCancelSuspendedPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // processstep, taskstate and inspector are requested so they are loaded on the entities.
        // The inspector is needed later to read the current handler's masterid.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("processstep");
        fieldKeys.add("taskstate");
        fieldKeys.add("inspector");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // One task gets a generic hint, and several tasks get one named message per
                // failing task. Only the paused-checking state passes.
                if (dataEntities.length == 1){
                    if (!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.PAUSE_CHECKING.getValue())){
                        String hint = ResManager.loadKDString("请选择质检暂挂的任务。", "QualityManagementCancelSuspendedPlugin_0", "fi-qitc-opplugin");
                        addMessage(dataEntities[0],hint, ErrorLevel.Error);
                    }
                } else if (dataEntities.length > 1){
                    //判断是否质检暂挂
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity = dataEntity.getDataEntity();
                        if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.PAUSE_CHECKING.getValue())) {
                            String name = entity.getString("name");
                            String hint = String.format(ResManager.loadKDString("%s: 任务状态不是质检暂挂，不能取消暂挂。", "QualityManagementCancelSuspendedPlugin_1", "fi-qitc-opplugin"), name);
                            addMessage(dataEntity, hint, ErrorLevel.Error);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // With one task, a wrong state cancels the whole operation through setCancel and adds the
        // generic hint. With several tasks, one error naming each failing task is added, but
        // setCancel is not called in that branch.
        if (entities.length==1){
            if (!entities[0].getString("taskstate").equals(QualityTaskStatusEnum.PAUSE_CHECKING.getValue())){
                e.setCancel(true);
                String hint = ResManager.loadKDString("请选择质检暂挂的任务。", "QualityManagementCancelSuspendedPlugin_0", "fi-qitc-opplugin");

                // Only the code "400", the hint and the error level carry content; the other
                // constructor arguments are empty strings, null or zero.
                ValidationErrorInfo errorInfo = new ValidationErrorInfo("", null, 0,0,
                        "400", "", hint, ErrorLevel.Error);
                operationResult.addErrorInfo(errorInfo);
            }
        } else if (entities.length > 1){
            //判断是否质检暂挂
            for (int i = 0; i < entities.length; i++){
                // Loops by index over every entity, so each task in a wrong state produces its own
                // error entry, e.g. two of five failing give two entries.
                if (!entities[i].getString("taskstate").equals(QualityTaskStatusEnum.PAUSE_CHECKING.getValue())) {
                    String name = entities[i].getString("name");
                    String hint = String.format(ResManager.loadKDString("%s: 任务状态不是质检暂挂，不能取消暂挂。", "QualityManagementCancelSuspendedPlugin_1", "fi-qitc-opplugin"), name);
                    ValidationErrorInfo errorInfo = new ValidationErrorInfo("", null, 0,0,
                            "400", "", hint, ErrorLevel.Error);
                    operationResult.addErrorInfo(errorInfo);
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        Map<String, Object> customParams = null;
        // An empty batch skips the trace writes and the save.
        if (entities.length > 0) {
            //更新其他字段
            for (DynamicObject entity : entities) {
                //更新任务状态
                entity.set("taskstate", QualityTaskStatusEnum.CHECKING.getValue());

                //更新任务轨迹
                customParams = new HashMap<>();
                // A new map per task keeps each trace call's values separate.
                customParams.put("taskid", entity.get("id"));
                String topic = String.valueOf(entity.get("name"));

                customParams.put("topic", topic);
                customParams.put("operation", QualityOperationEnum.CANCEL_PENDING.getValue());
                customParams.put("newtaskstatus", QualityTaskStatusEnum.CHECKING.getValue());
                // The old status is the paused-checking constant, not read from the entity, which
                // matches the state both checks above require.
                customParams.put("oldtaskstatus", QualityTaskStatusEnum.PAUSE_CHECKING.getValue());
                // The current handler is the inspector's masterid, read without a null check, so
                // each task reaching here needs an inspector set.
                DynamicObject currentHandler = entity.getDynamicObject("inspector");
                customParams.put("currenthandler", currentHandler.get("masterid"));
                // Each trace is written before the single batch save after the loop.
                TaskTraceEntityUtil.saveStateChange(customParams);
            }

            // 保存单据
            SaveServiceHelper.save(entities);
        }
    }


}
