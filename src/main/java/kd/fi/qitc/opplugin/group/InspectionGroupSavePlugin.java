/*
 * Saves an inspection user group only when at least one member row is both filled and enabled. It
 * declares the member entry fields so they are loaded for the operation, and adds an inline
 * validator that counts rows with a non-null member and memberstatus true. A group with no such
 * row gets an error message and is not saved.
 */
package kd.fi.qitc.opplugin.group;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 用户组保存逻辑
 */
public class InspectionGroupSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The entry and its member and status fields are declared here so the validator below can
        // read them on each data entity.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.member");
        e.getFieldKeys().add("entryentity.memberstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dataObj = dataEntity.getDataEntity();
                    // Rows with no member are not counted even when enabled; for rows (no member,
                    // enabled), (member, disabled) and (member, enabled) the count is 1, so the
                    // save passes.
                    long memberSize = dataObj.getDynamicObjectCollection("entryentity").stream()
                        .filter(m -> m.getDynamicObject("member") != null && m.getBoolean("memberstatus")).count();
                    // A group whose entry is empty gives a count of 0 and is rejected as well.
                    if (memberSize < 1L) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请至少启用一名用户组成员。", "InspectionGroupSavePlugin_0",
                            "fi-qitc-opplugin", new Object[] {}));
                    }
                }
            }
        });
    }

}
