/*
 * Implements recycling of tasks that are waiting for inspection. Each task goes back to the
 * to-be-allocated step with a recycled state, and its inspector, person id, assignment time and
 * quality result are cleared. The validator admits only tasks in the checking state.
 * beginOperationTransaction records the former inspector's id in a trace entry per task and saves
 * the batch. It then passes each distinct sample library it touched to
 * SampleLibUtil.changeToAssign.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * Sets tasks to the recycled state, which is the state the cancel-recycle validator requires and
 * one of the three the discard validator accepts.
 */
public class QualityManagementRecyclePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("processstep");
        fieldKeys.add("taskstate");
        fieldKeys.add("inspector");
        // Besides the status fields, the library id and every field cleared in the transaction
        // step are loaded so they can be read and written.
        fieldKeys.add("samplelib.id");
        fieldKeys.add("personid");
        fieldKeys.add("assigntime");
        fieldKeys.add("qualityresult");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                //1.单条校验
                if (dataEntities.length == 1){
                    //任务状态是否待质检
                    if (!dataEntities[0].getDataEntity().getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())){
                        String hint = ResManager.loadKDString("请选择待质检的任务。", "QualityManagementRecyclePlugin_0", "fi-qitc-opplugin");
                        addMessage(dataEntities[0],hint, ErrorLevel.Error);
                    }
                } else if (dataEntities.length > 1){
                //2.多条校验
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity = dataEntity.getDataEntity();
                        //判断任务状态是否待质检
                        if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.CHECKING.getValue())) {
                            String name = entity.getString("name");
                            String hint = String.format(ResManager.loadKDString("%s: 任务状态不是待质检，不能回收。", "QualityManagementRecyclePlugin_1", "fi-qitc-opplugin"), name);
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
        // A set, so each library is handled once even when many of its tasks are recycled
        // together.
        Set<Long> sampleLibIds = new HashSet<Long>();
        if (entities.length > 0) {
            //1.回收质检任务
            for (DynamicObject entity : entities) {
                // The inspector id is captured before inspector is set to null below, because
                // reading it afterwards would lose the handler recorded in the trace. It also
                // means each task needs an inspector at this point.
                long currenthandler= entity.getDynamicObject("inspector").getLong("id");
                sampleLibIds.add(entity.getLong("samplelib.id"));
                //流程环节改为待分配，任务状态改为回收
                entity.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue());
                entity.set("taskstate", QualityTaskStatusEnum.RECYCLE.getValue());
                // Clearing these four fields removes the task's assignment and any prior result,
                // so the task must be reassigned before inspection.
                entity.set("inspector", null);
                entity.set("personid", null);
                entity.set("assigntime", null);
                entity.set("qualityresult", null);

                //更新任务轨迹
                customParams = new HashMap<>();
                customParams.put("taskid", entity.get("id"));
                String topic = String.valueOf(entity.get("name"));

                customParams.put("topic", topic);
                customParams.put("operation", QualityOperationEnum.RECYCLE.getValue());
                customParams.put("newtaskstatus", QualityTaskStatusEnum.RECYCLE.getValue());
                // The old status is the checking constant, matching the only state the validator
                // admits.
                customParams.put("oldtaskstatus", QualityTaskStatusEnum.CHECKING.getValue());
                customParams.put("currenthandler", currenthandler);
                TaskTraceEntityUtil.saveStateChange(customParams);
            }

            // 保存单据
            SaveServiceHelper.save(entities);
            // Runs after the save, once per collected library id. For example, five tasks spread
            // across libraries 3 and 4 give two calls.
            sampleLibIds.forEach(SampleLibUtil::changeToAssign);

        }
    }


}
