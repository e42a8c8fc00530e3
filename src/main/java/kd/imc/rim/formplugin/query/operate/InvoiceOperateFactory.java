/*
 * Maps a button type string to the operation service that handles it, giving that service the type
 * and the calling form plugin. Types it does not recognise yield null.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceOperateFactory {

    /**
     * 功能描述: 按钮操作服务工厂
     *
     * @param type          按钮对应类型
     * @param currentOrgId  当前组织id
     * @param currentPlugin 当前操作插件
     * @return 对应的操作服务，未匹配时返回null
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin currentPlugin) {
        if ("download_invoice".equals(type)) {
            return new DownloadOperateService(type, currentPlugin);
        }
        if ("download_xml".equals(type)) {
            return new DownloadElectricOperateService(type, currentPlugin);
        }
        if ("update_vouch".equals(type)) {
            return new UpdateVouchService(type, currentPlugin);
        }
        // "close" closes the parent view but creates no service, so the remaining checks run and
        // the method returns null.
        if ("close".equals(type)) {
            currentPlugin.getView().getParentView().close();
        }
        if ("down_tax_file".equals(type)) {
            return new DownTaxFileOperateService(type, currentPlugin);
        }
        if ("rim_progress_window".equals(type)) {
            return new RimProgressOperateService(type , currentPlugin);
        }
        return null;
    }

}
