/*
 * Handles an expense-bill creation request: the request object is serialized to JSON, tagged with
 * the operation name, checked and enriched by checkParam, converted into an ExpenseDTO and handed
 * to ExpenseService to create the bill. checkParam writes resolved values (orgId, applyOrgId,
 * billUser, currencyId, countryId) back into the same JSONObject, so it has to run before
 * getApiExpenseDTO reads that object. After creation, pushImage may attach and push an image cover
 * number, and its non-null result replaces the plain success response. Subclasses reuse this flow
 * and pushImage while overriding checkParam.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 创建报销单接口
 */
public class BillCreateService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(BillCreateService.class);
    /**
     * Any MsgException thrown by checkParam stops the request before a DTO is built or
     * ExpenseService is called, so nothing is created for invalid parameters.
     */
    @Override
    public ApiResult doBusiness(Object reqObject) {
        //1、获取并校验参数
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("创建报销单接口请求参数：" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // The operation marker is added before validation and conversion, so getApiExpenseDTO
        // receives it along with the request fields.
        jsonObj.put("rim_operate_method", "billCreate");
        checkParam(jsonObj);
        //2、转换接口参数
        //解析报文，转换为业务报销单DTO对象
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);

        //3、调用service接口创建单据，返回数据
        ExpenseService service = new ExpenseService();
        // Bill creation comes before pushImage, which reads the expense type, id and number from
        // this same DTO.
        service.billCreate(dto);

        //4.下发影像编号
        ApiResult results = pushImage(jsonObj,dto);
        // A null result means no cover number was requested; any other result already carries the
        // cover number and is returned as is.
        if(results != null)
            return results;

        return successResult();
    }

    /**
     * 参数校验
     */
    protected void checkParam(JSONObject param) {
        //系统单据状态
        String bussinSysBillStatus = param.getString("bussinSysBillStatus");
        // The status must be one that BussinSysBillStatusEnum.isBillCreateStatus accepts; any
        // other value is rejected with a parameter error.
        if(!BussinSysBillStatusEnum.isBillCreateStatus(bussinSysBillStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数系统单据状态数据错误。","BillCreateService_0","imc-rim-formplugin" ));
        }

        //金蝶组织编码/单据所属企业税号
        String orgNumber = param.getString("orgNumber");
        String billTaxNo = param.getString("billTaxNo");
        // The lookup runs when either the org code or the tax number is given; if both are empty,
        // no orgId is added. A result of null or 0 counts as not found, so an unknown tax number
        // that yields 0 raises the parameter error.
        if(StringUtils.isNotEmpty(orgNumber) || StringUtils.isNotEmpty(billTaxNo)) {
            Long orgId = TenantUtils.getOrgByNumberOrTaxNo(orgNumber,billTaxNo);
            if(orgId == null || orgId.longValue() == 0)
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("金蝶组织编码或单据所属企业税号参数错误。","BillCreateService_1","imc-rim-formplugin" ));
            param.put("orgId", orgId);
        }
        //提单金蝶组织编码/提单组织企业税号
        String applyOrgCode = param.getString("applyOrgCode");
        String applyTaxNo = param.getString("applyTaxNo");
        // The same rule applies to the submitting organization, whose id is stored under
        // applyOrgId.
        if(StringUtils.isNotEmpty(applyOrgCode) || StringUtils.isNotEmpty(applyTaxNo)) {
            Long applyOrgId = TenantUtils.getOrgByNumberOrTaxNo(applyOrgCode,applyTaxNo);
            if(applyOrgId == null || applyOrgId.longValue() == 0)
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("提单金蝶组织编码或提单组织企业税号参数错误。","BillCreateService_2","imc-rim-formplugin" ));
            param.put("applyOrgId", applyOrgId);
        }

        //用户ID，查询对应用户
        String userId = param.getString("userId");
        if(StringUtils.isNotEmpty(userId)) {
            // A null pair means the user does not exist. The left value is stored as billUser, and
            // the right value becomes userName only when the request left userName empty.
            Pair<String,String> user = FpzsMainService.getUser(userId, "1");
            if(user == null)
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("用户%1$s不存在。","BillCreateService_3","imc-rim-formplugin" ), userId));
            param.put("billUser", user.getLeft());
            //入参没有传用户名时，设置为查询到的用户名
            if(StringUtils.isEmpty(param.getString("userName")))
                param.put("userName", user.getRight());
        }

        //币别code
        String currencyCode = param.getString("currencyCode");
        if(StringUtils.isNotEmpty(currencyCode)) {
            // The currency is matched on its number, and only its id is copied into the request as
            // currencyId.
            QFilter filter = new QFilter("number", "=", currencyCode);
            DynamicObject currencyObj = BusinessDataServiceHelper.loadSingle("bd_currency", "id,name", new QFilter[] {filter});
            if(currencyObj == null)
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("币别%1$s不存在。","BillCreateService_4","imc-rim-formplugin" ), currencyCode));
            param.put("currencyId", currencyObj.getLong("id"));
        }

        //国别code
        String country = param.getString("country");
        if(StringUtils.isNotEmpty(country)) {
            // The country value matches if it equals either the three-letter code field or the
            // simplespell field, so a value that matches only simplespell is still accepted; its
            // id goes into countryId.
            QFilter filter = new QFilter("threecountrycode", "=", country)
                    .or("simplespell", "=", country);
            DynamicObject countryObj = BusinessDataServiceHelper.loadSingle("bd_country", "id,name", new QFilter[] {filter});
            if(countryObj == null)
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("国别%1$s不存在。","BillCreateService_5","imc-rim-formplugin" ), country));
            param.put("countryId", countryObj.getLong("id"));
        }
    }

    /**
     * Cover handling is enabled only when needCoverNo is "1" or "Y" in any letter case; for
     * example "y" enables it, while "0" or an absent value returns null. An image number already
     * recorded for the expense is reused; otherwise a new one is created with the current
     * request's user id and org id.
     */
    protected ApiResult pushImage(JSONObject jsonObj, ExpenseDTO dto) {
        //下发影像编号
        //1、是否下发影像编号(Y,1-下发，其他不下发）
        if(StringUtils.equals("1", jsonObj.getString("needCoverNo")) || "Y".equalsIgnoreCase(jsonObj.getString("needCoverNo"))) {
            //2、获取已创建影像编号
            String imageNumber = InvoiceImageNotifyService.getImageNumber(dto.getExpenseType(),dto.getExpenseId());
            //3、没有影像编号，则创建影像编号
            if(StringUtils.isBlank(imageNumber)) {
                // The org id is turned into a string by concatenating it with an empty string
                // before it is passed.
                imageNumber = InvoiceImageNotifyService.createImageNumber(dto.getExpenseId(), dto.getExpenseNum(),
                        RequestContext.get().getUserId(),RequestContext.get().getOrgId()+"",dto.getExpenseType());
            }

            // A single cover entry with empty base64 and file type 1 is attached to the DTO only
            // when a non-blank number was obtained; otherwise the DTO's cover list is left as it
            // was.
            if(StringUtils.isNotBlank(imageNumber)) {
                List<ExpenseCoverDTO> coverList = new ArrayList<ExpenseCoverDTO>(1);
                ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                coverList.add(expenseCoverDTO);
                expenseCoverDTO.setCoverNo(imageNumber);
                expenseCoverDTO.setBase64("");
                expenseCoverDTO.setFileType(1);
                dto.setCoverDTOList(coverList);
            }

            //推送影像
            InvoiceImageNotifyService.imageNotify(dto);
            // imageNotify is called whether or not a number was obtained, and the response data is
            // a JSON string that holds the number under the key coveNo.
            ApiResult results = successResult();
            JSONObject obj = new JSONObject();
            obj.put("coveNo",imageNumber);
            results.setData(obj.toJSONString());
            return results;
        }
        return null;
    }

}
