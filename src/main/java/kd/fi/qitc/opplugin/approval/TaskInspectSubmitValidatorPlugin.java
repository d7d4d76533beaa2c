/*
 * Validates submissions of the bfqc_taskapproval_inspect entity by requiring an inspection
 * description on each inspection row. For each data entity it builds one localized line, ending in
 * a newline, for every row whose checkinfo is blank, naming the row's point. It reports all of
 * those lines together as a single Error message, so one entity yields at most one message.
 */
package kd.fi.qitc.opplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @describe: 提交校验插件
 */
public class TaskInspectSubmitValidatorPlugin extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binding the entity key limits this validator to that entity's data.
        this.setEntityKey("bfqc_taskapproval_inspect");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            // 检查质检意见是否必填
            String checkInfoMsg = validatorCheckInfo(dataEntity);
            // A blank result means every row has a description, or there are no rows at all.
            if (StringUtils.isNotBlank(checkInfoMsg)) {
                errorMsg.append(checkInfoMsg);
            }
            if (StringUtils.isNotBlank(errorMsg)) {
                // Each appended line ends in "\n", and a non-blank builder holds at least one
                // line, so deleting the last character drops only the final newline; rows "A" and
                // "B" blank give two lines with one newline between them.
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    private String validatorCheckInfo(ExtendedDataEntity dataEntity) {
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntity = dataEntity.getDataEntity();
        DynamicObjectCollection checkCols = rootEntity.getDynamicObjectCollection("entryentitycheck");// 质检项辑
        for (DynamicObject item : checkCols) {
            // The point name is read through the row's point reference and is used only to fill
            // the message.
            String name = item.getString("point.name");
            String checkInfo = item.getString("checkinfo");
            if (StringUtils.isBlank(checkInfo)) {
                String str =
                    ResManager.loadKDString("请给名称为“%s”的质检点填写质检说明。", "TaskInspectSubmitValidatorPlugin_0", "fi-qitc-opplugin",
                        new Object[0]);
                errorMsg.append(String.format(str, name)).append("\n");
            }
        }
        // Returns an empty string when no row is blank, which validate treats as no error.
        return errorMsg.toString();
    }

}
