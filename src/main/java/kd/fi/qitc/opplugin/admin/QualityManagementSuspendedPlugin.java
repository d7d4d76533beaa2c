/*
 * Implements suspending tasks under inspection: tasks in the checking state move to the processing
 * step and the paused-checking state. The validator admits only checking tasks.
 * beginOperationTransaction sets both fields and records a trace entry with the inspector's
 * masterid as current handler. It then saves the batch in one call. The cancel-suspension
 * operation accepts exactly this paused state and returns tasks to checking.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 任务管理-任务监控：暂挂
 *
 */
public class QualityManagementSuspendedPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("processstep");
        fieldKeys.add("taskstate");
        // The inspector is loaded because the transaction step reads its masterid for the trace.
        fieldKeys.add("inspector");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // A single task gets a generic hint, and a multi-task selection gets one named
                // message per task not in the checking state. An empty selection adds none.
                if (dataEntities.length == 1){
                    if (!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())){
                        String hint = ResManager.loadKDString("请选择待质检的任务。", "QualityManagementSuspendedPlugin_0", "fi-qitc-opplugin");
                        addMessage(dataEntities[0],hint, ErrorLevel.Error);
                    }
                } else if (dataEntities.length > 1){
                    //判断是否待质检
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity = dataEntity.getDataEntity();
                        if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())) {
                            String name = entity.getString("name");
                            String hint = String.format(ResManager.loadKDString("%s: 任务状态不是待质检，不能暂挂。", "QualityManagementSuspendedPlugin_1", "fi-qitc-opplugin"), name);
                            addMessage(dataEntity, hint, ErrorLevel.Error);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        Map<String, Object> customParams = null;
        // An empty batch skips the trace writes and the save.
        if (entities.length > 0) {
            for (DynamicObject entity : entities) {
                //更新流程环节状态
                entity.set("processstep", QualityTaskStatusEnum.PROCESSING.getValue());

                //更新任务状态:待质检-->质检暂挂
                entity.set("taskstate", QualityTaskStatusEnum.PAUSE_CHECKING.getValue());

                //更新任务轨迹
                customParams = new HashMap<>();
                // A fresh map per task keeps each trace call's values separate.
                customParams.put("taskid", entity.get("id"));
                String topic = String.valueOf(entity.get("name"));

                customParams.put("topic", topic);
                customParams.put("operation", QualityOperationEnum.PENDING.getValue());
                customParams.put("newtaskstatus", QualityTaskStatusEnum.PAUSE_CHECKING.getValue());
                // The old status is the checking constant rather than read from the entity,
                // matching the only state the validator accepts.
                customParams.put("oldtaskstatus", QualityTaskStatusEnum.CHECKING.getValue());
                // masterid is read from the inspector without a null check, so each suspended task
                // needs an inspector assigned.
                DynamicObject currentHandler = entity.getDynamicObject("inspector");
                customParams.put("currenthandler", currentHandler.get("masterid"));
                // Trace entries are written per task, before the single batch save after the loop.
                TaskTraceEntityUtil.saveStateChange(customParams);
            }

            // 保存单据
            SaveServiceHelper.save(entities);
        }
    }
}
