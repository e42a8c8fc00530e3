/*
 * Drives a bill form that sets up invoice downloads per taxpayer organization and, after a
 * successful save, queues the first download applications in the background. A new bill gets the
 * current org, a begin date twelve months back and a default frequency. When a bill is shown, it
 * gets a number if unsaved, and a snapshot of its row tax numbers goes into the page cache. Field
 * changes set a page-cache flag that dealData reads after save to decide whether all rows get
 * initial downloads or only rows whose tax number is new since the snapshot. The save also evicts
 * each row's cached download entries.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.InvoiceApplyLogService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class DownInitBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(DownInitBillPlugin.class);
    /**
     * Key passed to UUID.getNumber along with the entity id when the bill number is generated.
     */
    private static final String CACHE_KEY="DownInitBillPluginNumber";
    private static final String ORG="org";
    private static final String TAXNO="taxNo";
    private static final String BF_TAXNO="bf_taxNo";
    private static final String BEGIN="begin";

    /**
     * Page-cache key for the pending-download flag: "1" when a download setting changed, "2" when
     * only a row tax number changed, absent when nothing relevant changed; dealData reads and then
     * removes it.
     */
    private static final String INIT_FLAG_CACHE="init_flag";
    /**
     * A change to any of these fields affects every row, so it sets flag "1" and overrides an
     * earlier "2".
     */
    private static final String[] INIT_FIELDS ={"output_download","invoice_type","begin"};
    @Override
    public void registerListener(EventObject e) {
        // The org picker is filtered in beforeF7Select, and both labels are routed to click to
        // expand or collapse the tips text.
        BasedataEdit base = this.getView().getControl("taxpayer_org");
        base.addBeforeF7SelectListener(this);
        Label openflex = this.getControl("openflex");
        openflex.addClickListener(this);
        Label closeflex = this.getControl("closeflex");
        closeflex.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue(ORG, orgId);
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Subtracting 12 from the month field relies on lenient Calendar normalisation: month
        // index 2 (March) minus 12 gives -10, which rolls back to March of the previous year with
        // the same day.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 12);
        date = calendar.getTime();
        this.getModel().setValue(BEGIN, date);
        // 默认下载频率
        this.getModel().setValue("down_frequency", "5;10;15;20;26");
    }

    private void setNumber() {
        String numberPre = "FPYDW" + DateUtils.format(new Date(), "yyyyMMdd");
        // The prefix is a fixed string plus today's date as yyyyMMdd; the cache key and entity id
        // go to UUID.getNumber to produce the full number.
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    @Override
    public void click(EventObject evt) {
        // openflex shows the tips and the close label while hiding itself; closeflex does the
        // reverse, so exactly one toggle label is visible.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("openflex".equals(key)) {
            this.getView().setVisible(true, new String[] { "text_tips", "closeflex" });
            this.getView().setVisible(false, new String[] { "openflex" });
        } else if ("closeflex".equals(key)) {
            this.getView().setVisible(false, new String[] { "text_tips", "closeflex" });
            this.getView().setVisible(true, new String[] { "openflex" });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // With permission on every org, no filter is added; otherwise the F7 list is limited to
        // the ids of orgs the user holds this permission item for on rim_down_init.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_down_init", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxpayer_org".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first change entry is used, and its row index tells setOrgTaxNo which entry
            // row to fill.
            ChangeData changeDatum = changeData[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject newValue = (DynamicObject) changeDatum.getNewValue();
            // Clearing the org fills nothing, so that row's name and tax number stay as they were.
            if (newValue != null) {
                setOrgTaxNo(newValue, rowIndex);
            }
        } else if ("output_download".equals(name)){
            setMustInput();
        }
        // A tax-number change sets "2" only when no flag exists yet, so it never downgrades an
        // earlier "1".
        if("taxpayer_tax_no".equals(name)&&StringUtils.isEmpty(getPageCache().get(INIT_FLAG_CACHE))){
            getPageCache().put(INIT_FLAG_CACHE,"2");
        }
        if(Arrays.asList(INIT_FIELDS).contains(name)){
            getPageCache().put(INIT_FLAG_CACHE,"1");
        }
    }

    private void setMustInput() {
        String outputDownload = (String) this.getModel().getValue("output_download");
        // Only ever turns the is_check requirement on; beforeDoOperation repeats the same "3"
        // check on save.
        if(StringUtils.isNotEmpty(outputDownload)&&outputDownload.contains("3")) {
            ComboEdit control = this.getControl("is_check");
            if(control!=null) {
                control.setMustInput(true);
            }
        }
    }

    private void setOrgTaxNo(DynamicObject org,int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // Name and tax number are both cleared when the org has no mapping or no tax number, so a
        // row never keeps another org's values.
        if(companyNameAndTaxNo==null||StringUtils.isEmpty(companyNameAndTaxNo.get(TAXNO))){
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        }else{
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get(TAXNO), rowIndex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A primary key of zero or less marks an unsaved bill, and only then is a number
        // generated.
        Long pkValue = (Long) dataEntity.getPkValue();
        if (pkValue <= 0L) {
            setNumber();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载频率请查看帮助页面。", "DownInitBillPlugin_26", "imc-rim-formplugin"))
                .append("\n");
        // The form opens with the tips expanded, so openflex is hidden and closeflex stays the
        // visible toggle.
        this.getView().setVisible(false, new String[] {"openflex"});
        Label label = this.getControl("text_tips");
        label.setText(sb.toString());
        // Runs at load so a stored output_download containing "3" makes is_check required without
        // a field change.
        setMustInput();
        // This snapshots the tax numbers at load, and dealData uses the snapshot for flag "2".
        cacheTaxnos();
    }

    private void cacheTaxnos() {
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObjectCollection taxNosItems = entity.getDynamicObjectCollection("userorg");
        // Example: rows with tax numbers A and B store "A,B"; an empty entry removes the key, so
        // dealData then reads no snapshot.
        if(!CollectionUtils.isEmpty(taxNosItems)) {
            String taxNos = taxNosItems.stream().map(s -> s.getString("taxpayer_tax_no")).collect(Collectors.joining(","));
            getPageCache().put(BF_TAXNO, taxNos);
        }else{
            getPageCache().remove(BF_TAXNO);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
            String outputDownload = (String) this.getModel().getValue("output_download");
            // Saving with "3" in output_download but no is_check value shows an error and cancels
            // the save.
            if(StringUtils.isNotEmpty(outputDownload)&&outputDownload.contains("3")) {
                if(ObjectUtils.isEmpty(this.getModel().getValue("is_check"))) {
                    getView().showErrorNotification(ResManager.loadKDString("请选择\"进项状态更新是否查验\"。", "DownInitBillPlugin_13", "imc-rim-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful save continues, and the view is switched to edit status before the
        // download work starts.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            DynamicObject dynamicObject = this.getModel().getDataEntity();
            // dealData must read the page cache before anything else changes the flag or the
            // tax-number snapshot.
            dealData(dynamicObject);
            // 移除缓存
            DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
            // Each saved row evicts three cache entries: one keyed by its org id and two keyed by
            // its tax number.
            for (DynamicObject object : orgList) {
                CacheHelper.remove("down_check_config_key" + DynamicObjectUtil.getDynamicObjectLongValue(object.get("taxpayer_org")));
                CacheHelper.remove("down_org_taxno_key" + object.getString("taxpayer_tax_no"));
                CacheHelper.remove("down_file_taxno_key" + object.getString("taxpayer_tax_no"));
            }
        }
    }

    private void dealData(DynamicObject dynamicObject) {
        boolean usestate = dynamicObject.getBoolean("usestate");
        // When usestate is off, the method returns before touching the flag or snapshot, so both
        // carry over to the next save.
        if(!usestate){
            return;
        }
        // Both values are read before cacheTaxnos replaces the snapshot; reversed, flag "2" would
        // compare rows against the new tax numbers and skip every row.
        String flag = getPageCache().get(INIT_FLAG_CACHE);
        String bfTaxNos= getPageCache().get(BF_TAXNO);
        cacheTaxnos();
        // Clearing the flag means a later save with no relevant change queues no downloads.
        getPageCache().remove(INIT_FLAG_CACHE);
        // 异步下载
        if(StringUtils.isNotEmpty(flag)){
            // The task runs once on a pool thread with the request context carried over, and it
            // reads the same data entity object the form holds.
            ThreadPools.executeOnceIncludeRequestContext("DownInitBillPlugin.dealData", () -> {
                DynamicObjectCollection orgList = dynamicObject.getDynamicObjectCollection("userorg");
                // 生成下载记录
                List<Map<String, Date>> initDateList = Lists.newArrayList();
                List<String> outputDownloads = CommonUtils.getMultiValues(dynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(dynamicObject.getString("invoice_type"));
                Date begin = dynamicObject.getDate(BEGIN);
                // 最快时间大于一年时修改掉
                Date oneYearDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -12));
                if(begin.compareTo(oneYearDate)<0){
                    begin=oneYearDate;
                }


                InvoiceApplyLogService service=new InvoiceApplyLogService();
                for (DynamicObject orgObj : orgList) {
                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj.get("taxpayer_org"));
                    String taxNo = orgObj.getString("taxpayer_tax_no");
                    // With flag "2", a row whose tax number was already in the pre-save snapshot
                    // is skipped, so only newly added tax numbers get logs; flag "1" processes
                    // every row.
                    if("2".equals(flag) && CommonUtils.getMultiValues(bfTaxNos).contains(taxNo)) {
                        continue;
                    }
                    InputOutInvoiceApplyService applyService = InvoiceDownServiceFactory.newInstanceForApply(taxNo);
                    // The month groups from begin are built on the first row that gets this far
                    // and are reused for all later rows.
                    if(CollectionUtils.isEmpty(initDateList)) {
                        DateUtils.getMonthGroup(begin, initDateList);
                    }
                    for(String outputDownload:outputDownloads){
                        for(String invoiceType:invoiceTypes){
                            // A download direction and invoice type pair that fails
                            // checkDownCustom for this tax number gets no log.
                            if(!applyService.checkDownCustom(outputDownload,invoiceType,taxNo)){
                                continue;
                            }
                            service.saveInitApplyLog(orgId,taxNo,outputDownload,invoiceType,initDateList);
                        }
                    }
                }
                // Runs once, after logs for every row and combination have been saved.
                service.executeApply();
            });
        }
    }
}
