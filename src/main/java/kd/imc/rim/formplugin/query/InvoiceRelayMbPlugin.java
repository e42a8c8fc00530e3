/*
 * Handles a reassignment dialog for invoice collectors. When the OK button is clicked, it loads
 * the invoices whose ids were passed in by the caller. Each invoice's collector entries held by
 * the caller-supplied user are moved to the chosen relay user. It then reports how many entries
 * changed and closes the dialog. The parent receives "success" only when at least one entry
 * changed.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

public class InvoiceRelayMbPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {

    /**
     * 注册事件监听
     *
     */
    @Override
    public void registerListener(EventObject e) {
        // Toolbar item and click listeners are registered, but click acts only on ok_btn.
        Toolbar toolbar = this.getControl("mtoolbarap");
        toolbar.addItemClickListener(this);
        toolbar.addClickListener(this);
        this.addClickListeners("ok_btn");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Lower-casing the key lets the comparison match ok_btn regardless of how the control key
        // is cased.
        String key = c.getKey().toLowerCase();
        if ("ok_btn".equals(key)) {
            Object relay_user = this.getModel().getValue("relay_user");
            if (relay_user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择指派人员", "InvoiceRelayMbPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // Only the primary key of the chosen user is kept, and it is written into each
            // matching entry's collect_user field.
            Object id= ((DynamicObject) relay_user).get("id");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // ids must be present in the custom params; each id is loaded as an rim_invoice, and
            // the original owner to match is taken from the same params by
            // FpzsMainService.getUserId.
            List<Long> ids = (List<Long>)customParams.get("ids");
            DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            Long userId = FpzsMainService.getUserId(customParams);
            int successNum=0;
            if (invoices.length > 0) {
                for (DynamicObject invoice : invoices) {
                    DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
                    // Entries without a collector are passed over. Each matching entry is saved on
                    // its own, and successNum counts entries, not invoices.
                    for (DynamicObject user : users) {
                        DynamicObject collect_user = user.getDynamicObject("collect_user");
                        if (collect_user == null) {
                            continue;
                        }
                        // Entries are matched by comparing the collector's primary key with the
                        // caller's user id, so entries held by other users stay unchanged.
                        if (userId.equals(collect_user.getPkValue())) {
                            user.set("collect_user", id);
                            SaveServiceHelper.update(new DynamicObject[]{user});
                            successNum+=1;
                        }
                    }
                }
            }
            // The dialog closes in both branches; with zero matches the parent receives no return
            // data.
            if (successNum ==0){
                this.getView().showSuccessNotification(ResManager.loadKDString("指派失败", "InvoiceRelayMbPlugin_2", "imc-rim-formplugin",new Object[]{ successNum}), 2000);
            }else {
                this.getView().showSuccessNotification(ResManager.loadKDString("指派成功[%s]条", "InvoiceRelayMbPlugin_1", "imc-rim-formplugin",new Object[]{ successNum}), 2000);
                this.getView().returnDataToParent("success");
            }
            this.getView().close();
        }
    }
}
