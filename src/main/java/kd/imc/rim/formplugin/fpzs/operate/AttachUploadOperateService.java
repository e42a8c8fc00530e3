/*
 * Shows the attachment upload form modally over the calling plugin's view, carrying only the
 * restricted-entry event code for the calling page. When the form closes, the plugin is notified
 * under the action id rim_attach_upload. This class's own closedCallBack override is empty.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * 附件上传操作
 */
public class AttachUploadOperateService extends FpzsOperateService {

    public AttachUploadOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        showAttachUpload();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    /**
     * 打开附件上传页面
     */
    private void showAttachUpload() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setFormId("rim_attach_upload");
        Map<String, Object> customParams = new HashMap<>(8);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        showParameter.setCustomParams(customParams);
        // 模态打开
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id equals the form id, so the plugin's close handler can tell this dialog
        // apart from the other forms it opens.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "rim_attach_upload");
        showParameter.setCloseCallBack(closeCallBack);
        // 显示
        plugin.getView().showForm(showParameter);
    }
}
