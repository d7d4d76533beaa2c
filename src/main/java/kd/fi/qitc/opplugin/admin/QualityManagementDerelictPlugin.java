/*
 * Implements discarding tasks that are to be distributed, in distribution exception, or recycled;
 * the validator admits only those three states. beginOperationTransaction marks each task as
 * completed and deprecated, stamps the current time as completion time, and writes a trace entry
 * with the state actually read before the change. It also tallies how many tasks each sample
 * library loses. After the batch save, each affected library receives its negative count through
 * SampleLibUtil.updateValidTotalNum and is then passed to changeToComplete.
 */
package kd.fi.qitc.opplugin.admin;

import java.util.Date;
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
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * 任务管理-任务监控：废弃
 *
 */
public class QualityManagementDerelictPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("processstep");
        fieldKeys.add("taskstate");
        fieldKeys.add("inspector");
        // samplelib.id and completiontime are loaded as well, because the transaction step groups
        // tasks by library id and stamps the completion time.
        fieldKeys.add("samplelib.id");
        fieldKeys.add("completiontime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                if (dataEntities.length == 1){
                    DynamicObject entity = dataEntities[0].getDataEntity();
                    // A task passes if its state is any one of the three. The chained negations
                    // reject it only when it matches none of them.
                    if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.TO_BE_DIS.getValue())
                            &&!entity.getString("taskstate").equals(QualityTaskStatusEnum.DIS_EXCEPTION.getValue())
                            &&!entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())){
                        String hint = ResManager.loadKDString("请选择待分配、分配异常、回收的任务。", "QualityManagementDerelictPlugin_0", "fi-qitc-opplugin");
                        addMessage(dataEntities[0],hint, ErrorLevel.Error);
                    }
                } else if (dataEntities.length > 1){
                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity = dataEntity.getDataEntity();
                        //废弃待分配、分配异常、回收的任务
                        if (!entity.getString("taskstate").equals(QualityTaskStatusEnum.TO_BE_DIS.getValue())
                                &&!entity.getString("taskstate").equals(QualityTaskStatusEnum.DIS_EXCEPTION.getValue())
                                &&!entity.getString("taskstate").equals(QualityTaskStatusEnum.RECYCLE.getValue())) {
                            String name = entity.getString("name");
                            // Each failing task gets its own message, with its name substituted
                            // into the %s placeholder.
                            String hint = String.format(ResManager.loadKDString("%s: 任务状态不是待分配、分配异常、回收，不能废弃。", "QualityManagementDerelictPlugin_1", "fi-qitc-opplugin"), name);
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
        // Maps each sample library id to a negative count of tasks discarded from it in this
        // batch.
        Map<Long, Integer> libCount = new HashMap<Long, Integer>();
        if (entities.length > 0) {
            //非任务状态：待分配、分配异常、回收的不能废弃
            for (DynamicObject entity : entities) {
                long sampleLibId = entity.getLong("samplelib.id");
                // The first task of a library stores -1, and each later one subtracts one more.
                // For example, three tasks in library 7 and one in library 9 end as {7: -3, 9:
                // -1}.
                Integer count = libCount.get(sampleLibId);
                if (count == null) {
                    libCount.put(sampleLibId, -1);
                }else {
                    libCount.put(sampleLibId, count-1);
                }

                //流程环节改为完成，任务状态改为废弃
                entity.set("processstep", QualityTaskStatusEnum.COMPLETED.getValue());
                // The old state is read before it is overwritten, because this operation accepts
                // three different starting states and no single constant fits the trace.
                String oldTaskStatus = entity.getString("taskstate");
                entity.set("taskstate", QualityTaskStatusEnum.DEPRECATED.getValue());
                // Each task gets the time at which it is processed in this loop.
                entity.set("completiontime", new Date());
                // Read back after the set, so the trace records the value actually stored on the
                // entity.
                String newTaskStatus = entity.getString("taskstate");

                //更新任务轨迹
                customParams = new HashMap<>();
                customParams.put("taskid", entity.get("id"));
                String topic = String.valueOf(entity.get("name"));

                customParams.put("topic", topic);
                customParams.put("operation", QualityOperationEnum.DESERT.getValue());
                customParams.put("newtaskstatus", newTaskStatus);
                customParams.put("oldtaskstatus", oldTaskStatus);


                TaskTraceEntityUtil.saveStateChange(customParams);
            }
            // 保存单据
            SaveServiceHelper.save(entities);

            // Runs once per distinct library after the tasks are saved. Each library gets its
            // count, e.g. -3 for library 7, and then a changeToComplete call for that library.
            libCount.forEach((key, value) -> {
                SampleLibUtil.updateValidTotalNum(value, key);
                SampleLibUtil.changeToComplete(key);
            });
        }
    }

}
