/*
 * Save operation for task-bill rules: it loads the bound bill field, registers
 * TaskBillRuleSaveValidatorPlugin to check each record, and before the transaction copies the
 * bound bill's number and name onto the rule.
 */
package kd.fi.qitc.opplugin.taskbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class TaskBillRuleSavePlugin  extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // bindbill has to be prepared here because beforeExecuteOperationTransaction reads it from
        // every entity.
        List<String> fieldKeys = e.getFieldKeys();
        // 绑定单据
        fieldKeys.add("bindbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskBillRuleSaveValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 从绑定单据获取编码和名称
            dataEntity.set("number",dataEntity.getDynamicObject("bindbill").getString("number"));
            // Number and name are overwritten from the bound bill on every save, so values entered
            // on the rule itself are replaced.
            dataEntity.set("name",dataEntity.getDynamicObject("bindbill").getString("name"));
        }
    }

}
