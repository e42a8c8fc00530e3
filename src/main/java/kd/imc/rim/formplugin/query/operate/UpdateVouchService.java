/*
 * Fetches voucher details from the general-ledger services for invoices selected in a list and
 * saves them against their expense bills. operate checks the selection and gets the set of bill
 * entity names allowed to build vouchers. It then loads the invoices, requires each to have both
 * an expense number and a voucher number, and calls validateBill to turn each invoice's serial
 * number into allowed {entityId: expenseId} records. updateVouch groups those ids by entity, asks
 * the ledger service for each bill's voucher ids, and reads voucher rows through a reflectively
 * loaded SDK class. saveVoucher stores each row, and failures are collected by bill number and
 * reported once at the end.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UpdateVouchService extends InvoiceOperateService {

    private static Log LOGGER = LogFactory.getLog(UpdateVouchService.class);

    public UpdateVouchService(String operateType, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = operateType;
    }

    @Override
    public void operate() {
        super.operate();
        if ("update_vouch".equals(type)) {
            // The cast requires the plugin to be a list plugin whose view is an IListView.
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                this.plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0",
                                "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            //获取允许生成凭证的实体单据集合
            Set<String> vouchBill = null;
            try {
                // The remote call returns a plain Object. A failure is only logged and leaves
                // vouchBill null, so the tip below covers both an error and a null result.
                vouchBill = (Set<String>) DispatchServiceHelper
                        .invokeBizService("fi",
                                "ai", "DapQueryDataService",
                                "getCanBuildVoucherBillNames");
            } catch (Exception e) {
                LOGGER.info("DapQueryDataService getCanBuildVoucherBillNames error:", e);
            }
            if (vouchBill == null) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("未找到允许生成凭证实体单据集合", "UpdateVouchService_0",
                                "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }

            //找出发票对应的单据
            Object[] primaryKeyValues = selectCollection.getPrimaryKeyValues();
            DynamicObject[] mainInvoices = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("rim_invoice"));
            // <发票的流水号，对应的单据编号>
            Map<String, String> targetMaps = Maps.newHashMap();
            Set<String> tips = new HashSet<>(8);
            for (DynamicObject mainInvoice : mainInvoices) {
                String expenseNo = mainInvoice.getString("expense_num");
                String vouchNo = mainInvoice.getString("vouch_no");
                // A single invoice lacking either value stops the whole operation. tips collects
                // the invoice numbers without duplicates.
                if (StringUtils.isEmpty(expenseNo) || StringUtils.isEmpty(vouchNo)) {
                    tips.add(mainInvoice.getString("invoice_no"));
                } else {
                    targetMaps.put(mainInvoice.getString("serial_no"), expenseNo);
                }
            }
            if (!tips.isEmpty()) {
                plugin.getView().showTipNotification(
                        String.format(ResManager.loadKDString("所选发票中有未关联单据或凭证数据，请检查后重试： %1$s",
                                "UpdateVouchService_1", "imc-rim-formplugin", new Object[0]),
                                tips.toString()), 2000);
                return;
            }
            //校验单据
            Pair<JSONArray, Boolean> validateResult = validateBill(targetMaps, vouchBill);
            if (!validateResult.getRight()) {
                plugin.getView().showTipNotification(
                        String.format(ResManager.loadKDString("所选发票中有外部单据或外部凭证关联，请检查后重试",
                                "UpdateVouchService_2", "imc-rim-formplugin", new Object[0]),
                                tips.toString()), 2000);
                return;
            }

            //更新发票关联的凭证信息
            updateVouch(validateResult.getLeft());

        }
    }

    /**
     * 更新发票对应凭证信息
     *
     * @param billInfos 单据信息对象数组，例如[{单据类型:单据id}]
     */
    private void updateVouch(JSONArray billInfos) {
        Set<String> failBillNos = new HashSet<>(8);
        //按照单据类型分组
        Map<String, Set<String>> entityExpenseMap = billInfos.stream().map(JSONObject.class::cast)
                .flatMap(
                        (JSONObject jsonObject) -> jsonObject.keySet().stream()
                                .map(key -> new AbstractMap.SimpleEntry<>(key,
                                        jsonObject.getString(key))))
                .collect(
                        Collectors.groupingBy(Map.Entry::getKey,
                                Collectors.mapping(Map.Entry::getValue, Collectors.toSet())));
        for (Map.Entry<String, Set<String>> entityExpenses : entityExpenseMap.entrySet()) {
            LOGGER.info("调用总账微服务获取凭证接口参数：{}, {}", entityExpenses.getKey(), entityExpenses.getValue());
            try {
                // One ledger call is made per entity. The result maps a bill id to its voucher
                // ids; a null or empty result records no failure.
                Map<Long, Set<Long>> result = (Map<Long, Set<Long>>) DispatchServiceHelper
                        .invokeBizService("fi",
                                "ai",
                                "DapQueryDataService", "getVoucherInfoFormBill",
                                new Object[]{entityExpenses.getKey(), entityExpenses.getValue()});
                LOGGER.info("调用总账微服务获取凭证接口结果：{}", result);
                if (result != null && !result.isEmpty()) {
                    for (Map.Entry<Long, Set<Long>> voucherBill : result.entrySet()) {
                        Set<Long> value = voucherBill.getValue();
                        //通过反射调用总账提供的queryByIds方法
                        String className = "kd.sdk.fi.gl.voucher.VoucherQuerySDK";
                        try {
                            // The SDK class is loaded by name at runtime. If it is absent, an
                            // upgrade tip is shown and the whole update stops without the final
                            // summary; other reflection errors fall to the outer catch.
                            Class<?> clazz = Class.forName(className);
                            Object instance = clazz.newInstance();
                            //调用总账提供的queryByIds方法
                            Method m = clazz.getMethod("queryByIds", Set.class, QFilter[].class,
                                    String.class, String.class);
                            // Queries only the listed voucher ids, passing no filters and no
                            // order. try-with-resources closes the DataSet even when a save fails.
                            try (DataSet vouchInfos = (DataSet) m.invoke(instance, value, null,
                                    "id, number, bizdate, bookeddate", null)) {
                                for (Row row : vouchInfos) {
                                    //逐条保存凭证信息
                                    boolean successFlag = saveVoucher(row, voucherBill.getKey());
                                    if (!successFlag) {
                                        // The bill number comes from getBillNo, which adds an
                                        // empty string when the bill cannot be found.
                                        failBillNos.add(getBillNo(voucherBill.getKey()));
                                    }
                                }
                            }
                        } catch (ClassNotFoundException e) {
                            this.plugin.getView().showTipNotification(
                                    ResManager.loadKDString("总账SDK包未更新，未找到VoucherQuerySDK类，请升级后使用",
                                            "UpdateVouchService_4", "imc-rim-formplugin", new Object[0]), 2000);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                this.plugin.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("处理失败", "H5InvoiceUploadPlugin_3",
                                        "imc-rim-formplugin", new Object[0]));

                LOGGER.info("获取凭证接口出错:", e);
                return;
            }
        }
        // Success is shown whenever no save failed, including when no vouchers were found at all.
        if (failBillNos.isEmpty()) {
            this.plugin.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "ClassInvoiceService_4",
                            "imc-rim-formplugin", new Object[0]), 3000);
        } else {
            this.plugin.getView()
                    .showTipNotification(
                            String.format(ResManager.loadKDString("存在凭证更新失败单据： %1$s",
                                    "UpdateVouchService_3", "imc-rim-formplugin", new Object[0]),
                                    failBillNos.toString()), 2000);
        }
    }

    private String getBillNo(Long key) {
        // Looks up the expense number in rim_expense, comparing expense_id against the id
        // converted to a string.
        DynamicObject object = QueryServiceHelper
                .queryOne("rim_expense", "expense_no", new QFilter[]{
                        new QFilter("expense_id", "=", key + "")
                });
        if (object != null) {
            return object.getString("expense_no");
        }
        return "";
    }

    /**
     * Reads the upper-case columns from the voucher row and sends one bill id with that voucher's
     * data to saveVoucher. It returns true only when errcode equals the SUCCESS code; a null
     * result counts as a failure.
     */
    private boolean saveVoucher(Row row, Long billId) {
        Object vouchId = row.get("ID");
        Object vouchNo = row.get("NUMBER");
        Object businessDate = row.get("BIZDATE");
        Object accountDate = row.get("BOOKEDDATE");
        JSONObject vouchInfo = new JSONObject();
        vouchInfo.put("vouchId", vouchId);
        vouchInfo.put("vouchNo", vouchNo);
        vouchInfo.put("businessDate", businessDate);
        vouchInfo.put("accountDate", accountDate);
        JSONArray expenseIdArray = new JSONArray();
        expenseIdArray.add(billId);
        Map<String, Object> param = Maps.newHashMap();
        param.put("expenseIdArray", expenseIdArray);
        param.put("voucherInfo", vouchInfo);
        AbstractFpzsService service = AbstractFpzsService.newInstance();
        Map<String, Object> result = service.saveVoucher(param);

        if (result != null && ErrorType.SUCCESS.getCode().equals(result.get("errcode"))) {
            return true;
        }
        return false;
    }

    /**
     * 校验数据：关联单据需完整，且单据类型在允许生成凭证的实体集合中
     *
     * @param targetMaps 发票流水号与单据编号的对应关系
     * @param vouchBill  允许生成凭证的实体单据集合
     * @return 单据信息数组及校验是否通过
     */
    private Pair<JSONArray, Boolean> validateBill(Map<String, String> targetMaps,
            Set<String> vouchBill) {
        // An empty map counts as a failed check, so operate then shows the external-bill tip.
        if (targetMaps.isEmpty()) {
            return Pair.of(null, false);
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : targetMaps.entrySet()) {
            String expenseNo = entry.getValue();
            int size  = 1;
            QFilter filter;
            // The expense number may be a comma-separated list, and size records how many there
            // are. For example, "E1,E2" gives an "in" filter with size 2.
            if (expenseNo.contains(",")) {
                String[] expenseNos = expenseNo.split(",");
                filter = new QFilter("expense_num", "in", Arrays.asList(expenseNos));
                size = expenseNos.length;
            } else {
                filter = new QFilter("expense_num", "=", expenseNo);
            }
            // Relation rows must match both the expense number(s) and this invoice's serial
            // number.
            QFilter serialFilter  = new QFilter("serial_no", "=", entry.getKey());
            DynamicObjectCollection query = QueryServiceHelper
                    .query("rim_expense_relation",
                            MetadataUtil.getFields("rim_expense_relation"),
                            new QFilter[]{filter, serialFilter});
            // falseNum counts disallowed relation rows, not expense numbers.
            int falseNum = 0;
            for (DynamicObject obj : query) {
                JSONObject billInfo = new JSONObject();
                String entityId = obj.getString("entityid");
                // With one expense number, a single row whose entity is not allowed fails the
                // whole check at once.
                if (size == 1 && !vouchBill.contains(entityId)) {
                    return Pair.of(null, false);
                }
                //对多记录来说，只要有一条符合条件，就不算错误
                if (size > 1 && !vouchBill.contains(entityId)) {
                    falseNum += 1;
                    continue;
                }
                // Each accepted row adds one {entityid: expense_id} object, the shape that
                // updateVouch groups.
                billInfo.put(obj.getString("entityid"), obj.getString("expense_id"));
                result.add(billInfo);
            }
            // With several numbers, the check fails only when disallowed rows equal size. For
            // example, with size 2 and rows X (disallowed) and Y (allowed), falseNum is 1, so Y's
            // record is kept. A single number that matches no rows has falseNum 0 against size 1,
            // so it passes while adding nothing.
            if (falseNum == size) {
                return Pair.of(null, false);
            }
        }
        return Pair.of(result, true);
    }

}
