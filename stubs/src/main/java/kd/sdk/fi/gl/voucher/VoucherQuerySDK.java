// Stand-in for the ledger application's voucher query (kd.sdk); reads stand-in gl_voucher rows, not that application's code.
package kd.sdk.fi.gl.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQuerySDK {

    public DataSet queryByIds(Set<?> ids, QFilter[] filters, String fields, String orderBy) {
        QFilter filter = new QFilter("id", "in", ids);
        for (QFilter more : filters == null ? new QFilter[0] : filters) {
            filter.and(more);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", fields, filter.toArray(), orderBy)) {
            rows.add(row.getValues());
        }
        return new DataSet(rows);
    }
}
