package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.BatchDeductLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * Maps a button or hyperlink type to the service that handles it. Each type is tested once, so
 * only one branch can match, and any other type, including null, yields null.
 */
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
        if ("add_expense".equals(type)) {
            return new ExpenseOperateService(type, currentPlugin);
        }
        if ("mul_class_name".equals(type)) {
            return new ClassInvoiceHyperLinkService(type, currentPlugin);
        }
        if ("download_invoice".equals(type)) {
            return new DownloadOperateService(type, currentPlugin);
        }
        if ("download_xml".equals(type)) {
            return new DownloadElectricOperateService(type, currentPlugin);
        }
        if ("add_vouch".equals(type)) {
            return new VouchOperateService(type, currentPlugin);
        }
        // Some services serve several related types. The type is passed through so the service can
        // tell which button fired.
        if ("export".equals(type) || "export_head".equals(type)) {
            return new ExportOperateService(type, currentPlugin);
        }
        // Only the deduction and login services receive currentOrgId. All other services are built
        // from the type and plugin alone.
        if ("deduction_select".equals(type) || "deduction_unselect".equals(type)) {
            return new DeductOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduction_tax".equals(type) || "undeduction_tax".equals(type)) {
            return new DeductTaxOperateService(type, currentPlugin);
        }
        if ("invoice_sign".equals(type)) {
            return new SignOperateService(type, currentPlugin);
        }
        if ("invoice_unsign".equals(type)) {
            return new SignOperateService(type, currentPlugin);
        }
        if ("change_org".equals(type) || "change_taxorg".equals(type)) {
            return new ChangeOrgOperateService(type, currentPlugin);
        }
        if ("delete_invoice".equals(type)) {
            return new DeleteOperateService(type, currentPlugin);
        }
        if ("download_template".equals(type)
                || "import_invoice".equals(type)
                || "import_result".equals(type)
                || "item_import".equals(type)) {
            return new ImportOperateService(type, currentPlugin);
        }
        if ("invoice_detail".equals(type)) {
            return new InvoiceDetailOperateService(type, currentPlugin);
        }
        if ("invoice_no".equals(type) || "total_amount".equals(type)) {
            return new InvoiceDetailHyperLinkService(type, currentPlugin);
        }
        if ("sequence_no".equals(type)) {
            return new InvoiceDetailHyperLinkService(type, currentPlugin);
        }
        if ("eticket_no".equals(type)) {
            return new InvoiceDetailHyperLinkService(type, currentPlugin);
        }
        if ("audit_result".equals(type)) {
            return new AuditResultHyperLinkService(type, currentPlugin);
        }
        if ("vouch_no".equals(type)) {
            return new VoucherDetailHyperLinkService(type, currentPlugin);
        }
        if ("expense_num".equals(type)) {
            return new ExpenseDetailHyperLinkService(type, currentPlugin);
        }
        if ("invoice_tag".equals(type)) {
            return new EditTagOperateService(type, currentPlugin);
        }
        if ("invoice_check".equals(type)) {
            return new CheckOperateService(type, currentPlugin);
        }
        if ("delete_person_invoice".equals(type)) {
            return new DelPersonInvoiceService(type, currentPlugin);
        }
        if ("update_vouch".equals(type)) {
            return new UpdateVouchService(type, currentPlugin);
        }
        if ("class_invoice".equals(type)) {
            return new ClassInvoiceService(type, currentPlugin);
        }
        // "close" closes the parent view and returns no service. It falls through the remaining
        // tests and ends with null, so callers must accept null here.
        if ("close".equals(type)) {
            currentPlugin.getView().getParentView().close();
        }
        if ("export_config".equals(type)) {
            return new ExportConfigOperateService(type, currentPlugin);
        }
        if ("deduct_login".equals(type)) {
            return new DeductionLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduct_login_batch_deduct".equals(type)) {
            return new BatchDeductLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduct_login_down_invoice".equals(type)) {
            return new DownInvoiceLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduct_login_get_async_result".equals(type)) {
            return new GetAsyncResultLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, currentPlugin);
        }
        if ("excel_select".equals(type)
                || "excel_select_upload".equals(type)
                || "excel_select_result".equals(type)) {
            return new SelectInvoiceExcelService(type, currentPlugin);
        }
        if ("collect_invoice".equals(type)) {
            return new CollectInvoiceService(type, currentPlugin);
        }
        if ("relay_invoice".equals(type)) {
            return new RelayInvoiceService(type, currentPlugin);
        }
        if ("down_tax_file".equals(type)) {
            return new DownTaxFileOperateService(type, currentPlugin);
        }
        if ("agric_handle".equals(type)) {
            return new AgricHandleConfirmOperateService(type, currentPlugin);
        }
        if ("recorded_commit".equals(type)
                || "recorded_update".equals(type)
                || "recorded_revoke".equals(type)
                || "maintain_recorded_purpose".equals(type)
                || "recorded_etax_callback".equals(type)
                || "maintain_recorded_time".equals(type)) {
            return new TaxRecordedOperateService(type, currentPlugin);
        }
        if ("rim_progress_window".equals(type)) {
            return new RimProgressOperateService(type , currentPlugin);
        }
        // Reached for any unlisted type, and also after "close".
        return null;
    }

    /**
     * 带日志回调的勾选登录类操作服务工厂
     *
     * @param type          按钮对应类型
     * @param currentOrgId  当前组织id
     * @param currentPlugin 当前操作插件
     * @param logCallBack   日志回调
     * @return 对应的操作服务，未匹配时返回null
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin currentPlugin, Consumer<String> logCallBack) {
        if ("deduct_login_batch_deduct".equals(type)) {
            return new BatchDeductLoginOperateService(type, currentOrgId, currentPlugin, logCallBack);
        }
        if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, currentPlugin, logCallBack);
        }
        if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, currentPlugin, logCallBack);
        }
        return null;
    }

}
