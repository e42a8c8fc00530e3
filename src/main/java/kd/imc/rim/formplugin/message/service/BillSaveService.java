/*
 * Handles the billSave message. The request data is serialized to JSON and mapped field by field
 * into an ExpenseDTO with its invoice entries and an optional cover. It is then saved through
 * ExpenseService and logged with the original JSON. When needCoverNo is "1", the code finds or
 * creates an image number for the bill, sets it as the bill's single cover, notifies the image
 * service and returns the number in the result data.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.InvoiceImageNotifyService;
import kd.imc.rim.common.service.InvoiceLog;

import org.apache.commons.lang3.StringUtils;

public class BillSaveService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(BillSaveService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // This string stays unchanged and is what gets stored in the expense log, so later edits
        // to jsonObj, such as dropping coverData, do not reach it.
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("报销单保存接口请求参数：" + json);

        JSONObject jsonObj = JSONObject.parseObject(json);

        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(jsonObj.getString("billId"));
        dto.setExpenseNum(jsonObj.getString("billNo"));
        dto.setResource(jsonObj.getString("resource"));
        dto.setEntityId(jsonObj.getString("billType"));
        dto.setExpenseType(jsonObj.getString("billType"));
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        // When an original id is given without its type, the bill type is used instead: originalId
        // "A1" with no originalType and billType "T" yields originalType "T".
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        dto.setStatus(jsonObj.getString("status"));
        // 是否更新发票所属组织
        boolean shouldUpdateOrg = StringUtils.equals(jsonObj.getString("updateInvoiceOrg"), "1");
        dto.setUpdateInvoiceOrg(shouldUpdateOrg);
        Long orgId = getOrgIdByNumber(jsonObj.getString("orgNumber"));
        dto.setOrgId(orgId);

        // invoiceData is required, because fastjson returns null for a missing key and size() on
        // that null throws NullPointerException, which the callers report as FAIL.
        JSONArray array = jsonObj.getJSONArray("invoiceData");
        List<ExpenseInvoiceDTO> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject invoice = array.getJSONObject(i);
            ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
            invoiceDto.setSerialNo(invoice.getString("serialNo"));
            invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
            invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
            invoiceDto.setDeductionFlag(invoice.getString("deductionFlag"));
            invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
            invoiceDto.setRemark(invoice.getString("remark"));
            invoiceDto.setEntryId(invoice.getString("entryId"));
            invoiceDto.setDeductionPurpose(invoice.getString("deductionPurpose"));
            // A useAmount that cannot be read as a number is skipped, which leaves the expense
            // amount unset while the entry is still added.
            if(invoice.get("useAmount") != null){
                try{
                    invoiceDto.setExpenseAmount(invoice.getBigDecimal("useAmount"));
                }catch (Exception e){

                }
            }
            // An extInfo value that is not a JSON object is likewise ignored.
            try{
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
            }catch(Exception ex){

            }


            list.add(invoiceDto);
        }
        dto.setInvoiceList(list);
        dto.setAttachList(jsonObj);
        Object rawCoverData = jsonObj.get("coverData");
        JSONObject coverData = null;
        // coverData may be an array, in which case only its first element is used, or a single
        // object; an empty array or any other value means no cover.
        if (rawCoverData instanceof JSONArray && ((JSONArray)rawCoverData).size() > 0) {
            coverData = ((JSONArray)rawCoverData).getJSONObject(0);
        } else if (rawCoverData instanceof JSONObject) {
            coverData = (JSONObject)rawCoverData;
        }
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            //封面文件类型:1 pdf;2 其他
            String type = coverData.getString("coveType");
            // The type text is matched case-insensitively: "PDF" or "1" give file type 1, while
            // null, "2" or "jpg" give 2.
            if (type != null && (type.equalsIgnoreCase("pdf") || "1".equals(type))) {
                expenseCoverDTO.setFileType(1);
            } else  {
                expenseCoverDTO.setFileType(2);
            }
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);
            // The cover payload is replaced by a coverMsg text formatted with the cover count,
            // which is always 1 here.
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s", "BillSaveService_0",
                    "imc-rim-formplugin", new Object[0]), coverList.size()));
        }

        ExpenseService service = new ExpenseService();
        service.save(dto);
        InvoiceLog.insertExpenseLog("api保存单据", dto.getExpenseId(), dto.getExpenseNum(), json);

        // This step runs only after the save and the log entry have completed without throwing; a
        // new image number is created with the current user and organization.
        if ("1".equals(jsonObj.getString("needCoverNo"))) {
            String imageNumber = InvoiceImageNotifyService.getImageNumber(dto.getExpenseType(), dto.getExpenseId());
            if (StringUtils.isBlank(imageNumber)) {
                imageNumber = InvoiceImageNotifyService.createImageNumber(dto.getExpenseId(), dto.getExpenseNum(),
                        RequestContext.get().getUserId(), RequestContext.get().getOrgId() + "", dto.getExpenseType());
            }
            // A found or created number replaces any cover list built from coverData with one PDF
            // entry that has an empty base64 string.
            if (StringUtils.isNotBlank(imageNumber)) {
                List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
                ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
                coverList.add(expenseCoverDTO);
                expenseCoverDTO.setCoverNo(imageNumber);
                expenseCoverDTO.setBase64("");
                expenseCoverDTO.setFileType(1);//1 pdf
                dto.setCoverDTOList(coverList);
            }
            InvoiceImageNotifyService.imageNotify(dto);

            ApiResult results = successResult();
            JSONObject obj = new JSONObject();
            // The image number found or created; empty when neither gave one.
            obj.put("coveNo", imageNumber);
            results.setData(obj.toJSONString());
            return results;
        }
        return successResult();
    }
}
