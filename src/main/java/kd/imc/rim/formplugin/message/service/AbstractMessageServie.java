/*
 * Base for the message services. A factory maps a message-type string to a concrete service, each
 * subclass implements doBusiness on the request payload, and shared helpers build a success result
 * and resolve an organization id. Six of the declared types are mapped by the factory. Any other
 * string, including declared ones such as invoiceQuery, yields null, which the callers report as a
 * parameter error.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.formplugin.message.service.v2.BillCreateService;
import kd.imc.rim.formplugin.message.service.v2.BillUpdateService;
import kd.imc.rim.formplugin.message.service.v2.StatusUpdateService;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(AbstractMessageServie.class);
    //业务处理接口
    public static final String MSG_BILL_CREATE = "billCreate";
    public static final String MSG_BILL_UPDATE = "billUpdate";
    public static final String MSG_STATUS_UPDATE = "statusUpdate";
    public static final String MSG_EVENTCODE = "getEventCode";
    public static final String MSG_BILL_SAVE = "billSave";
    public static final String MSG_BILL_DELETE = "billDel";
    public static final String MSG_BILL_SIGN = "billSign";
    public static final String MSG_INVOICE_QYERY = "invoiceQuery";
    public static final String MSG_INVOICE_CHECK = "invoiceCheck";
    public static final String MSG_VOUCHER_SAVE = "voucherSave";
    public static final String MSG_VOUCHER_COVER_SAVE = "saveVoucherCover";
    public static final String MSG_VOUCHER_DELETE = "voucherDel";
    public static final String MSG_PUSH = "queryPushMsg";
    public static final String MSG_EXPENSE_VOUCHER = "expenseVoucherSave";
    // 差旅AI识别接口
    public static final String MSG_RECOGNITIONCHECK = "recognitionCheck";
    //文件上传接口
    public static final String MSG_FILE_UPLOAD = "uploadFile";
    //发票变更
    public static final String MSG_INVOICEEDIT = "invoiceEdit";
    //查重接口
    public static final String MSG_CHECKREPEAT = "checkRepeat";
    public static final String MSG_QUERYTAXPERIOD = "queryTaxPeriod";
    //推送微信扫码确认的加选或者减选信息
    public static final String MSG_DEDUCTSELECT = "deductSelect";
    //推送微信扫码确认，统计操作
    public static final String MSG_STATISTICOPERATE = "statisticOperate";
    //推送微信扫码闪电开票发票信息
    public static final String MSG_SELECTCONFIRM = "selectConfirm";
    //网页登录成功后发送租户信息接口
    public static final String MSG_TAX_LOGIN = "taxLogin";
    //删除附件的接口方法
    public static final String MSG_DELETE_ATTACH = "deleteAttach";
    //支持推送修改修改发票消息
    public static final String MSG_INVOICE_UPDATE = "invoiceUpdate";
    // 支持推送同步费用信息AWS至EAS的接口
    public static final String MSG_SYNC_EXPENSE = "syncExpenseInfo";
    // aws上传时，生成流水号
    public static final String MSG_SYNC_SERIAL = "syncSerial";

    // 删除发票
    public static final String MSG_DELETE_INVOICE = "deleteInvoice";

    //发票流转审批通过接口
    public static final String MSG_INVOICE_RELAY = "invoiceRelay";
    //删除付款单的接口
    public static final String MSG_DEL_PERSONINVOICE = "delPersonInvoice";

    //业务组织变更
    public static final String MSG_CHANGE_ORG = "changeOrg";

    /**
     * Each call builds a new service instance, so no instance is shared between requests. A null
     * type makes the switch throw NullPointerException before any case is tried.
     */
    public static AbstractMessageServie newInstance(String type){
        switch (type){
            case MSG_BILL_CREATE:
                return new BillCreateService();
            case MSG_BILL_UPDATE:
                return new BillUpdateService();
            case MSG_STATUS_UPDATE:
                return new StatusUpdateService();
            case MSG_BILL_SAVE:
                return new BillSaveService();
            case MSG_DELETE_INVOICE:
                return new DeleteInvoiceService();
            case  MSG_BILL_SIGN:
                return new BillSignService();
            default:
                return null;
        }
    }

    /**
     * Implementations receive the raw data value from the request and return a result whose error
     * code decides success, because the callers overwrite the success flag from that code. A
     * thrown MsgException becomes a result with its own code, message and data.
     */
    public abstract ApiResult doBusiness(Object reqObject);

    /**
     * Builds a ready-made success result with the SUCCESS code and that code's name as the
     * message.
     */
    public ApiResult successResult(){
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        return result;
    }


    /**
     * Looks up bos_org primary keys whose number equals the given code, asking for at most two
     * rows and taking the first. An empty code, no match or a failed query each fall back to the
     * current request's organization id, so in those cases the caller gets its own organization.
     */
    public Long getOrgIdByNumber(String orgNumber) {
        if (!StringUtils.isEmpty(orgNumber)) {
            try{
                QFilter filter = new QFilter("number", "=", orgNumber);
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter},
                        null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    // The key is cast to Long, so the organization primary key must be a long
                    // value for this cast to succeed.
                    return (Long) pks.get(0);
                } else {
                    LOGGER.info("组织编码{}不存在", orgNumber);
                }
            } catch (Exception e) {
                LOGGER.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
            }
        }

        return RequestContext.get().getOrgId();
    }
}
