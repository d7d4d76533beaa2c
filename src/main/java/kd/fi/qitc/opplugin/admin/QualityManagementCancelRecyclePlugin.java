/*
 * Implements the cancel-recycle operation on quality inspection tasks. Tasks in the recycled state
 * are sent back to the to-be-allocated process step and the to-be-distributed task state.
 * onPreparePropertys loads the status fields, and the validator rejects any task that is not
 * recycled. beginOperationTransaction then rewrites both status fields, records one trace entry
 * per task through TaskTraceEntityUtil, and saves the whole batch with a single SaveServiceHelper
 * call.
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
 * 取消回收
 *
 */
public class QualityManagementCancelRecyclePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field keys added here are loaded on the entities that the validator and the transaction
        // step later read and write, so a field left off this list is not available to them.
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
                // A single selected task gets a generic message without its name. Several tasks
                // get one message each that names the failing task. An empty selection adds no
                // message.
                if (dataEntities.length == 1){
                    if (!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())){
                        String hint = ResManager.loadKDString("请选择回收的任务。", "QualityManagementCancelRecyclePlugin_0", "fi-qitc-opplugin");
                        addMessage(dataEntities[0],hint, ErrorLevel.Error);
                    }
                } else if (dataEntities.length > 1){
                    //判断是否回收
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity = dataEntity.getDataEntity();
                        // Comparison is against the recycled status value, so any other state,
                        // including to-be-distributed, is rejected.
                        if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
                            String name = entity.getString("name");
                            String hint = String.format(ResManager.loadKDString("%s: 任务状态不是回收，不能取消回收。", "QualityManagementCancelRecyclePlugin_1", "fi-qitc-opplugin"), name);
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
        // An empty batch skips both the trace writes and the save.
        if (entities.length > 0) {
            //更新其他字段
            for (DynamicObject entity : entities) {
                //更新流程环节状态
                entity.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue());
                //更新任务状态
                entity.set("taskstate", QualityTaskStatusEnum.TO_BE_DIS.getValue());

                //更新任务轨迹
                customParams = new HashMap<>();
                // A fresh map is built for each task, so each trace call receives only that task's
                // id, topic and statuses.
                customParams.put("taskid", entity.get("id"));
                String topic = String.valueOf(entity.get("name"));

                customParams.put("topic", topic);
                customParams.put("operation", QualityOperationEnum.CACEL_RECYCLE.getValue());
                customParams.put("newtaskstatus", QualityTaskStatusEnum.TO_BE_DIS.getValue());
                // The old status is written as the recycled constant rather than read from the
                // entity, so it matches only for tasks that passed the recycled-state check above.
                // No current handler is passed here, unlike the suspend operations.
                customParams.put("oldtaskstatus", QualityTaskStatusEnum.RECYCLE.getValue());
                // Trace entries are written one per task inside the loop, before the single batch
                // save that follows it.
                TaskTraceEntityUtil.saveStateChange(customParams);
            }
            // 保存单据
            SaveServiceHelper.save(entities);
        }
    }


}
