/*
 * Tests the custom board form on a scripted host. The first test sets dates and clicks run,
 * checking the messages, the rebuilt board rows and the totals table. The second test holds the
 * "InputDataBoardJob" distributed lock itself, and the form must then report that it is busy and
 * write no totals.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.host.View;

class InputDataBoardCustomPluginTest {

    /**
     * Fixture: org 1 invoices on 05-01 and 05-03, an org 2 invoice one second after midnight of
     * 05-04, and two old board rows, one on 05-02 inside the later range and one on 04-30 outside
     * it.
     */
    private static Runner open() {
        Runner r = new Runner();
        r.load(JSONObject.parseObject("{data:{rim_invoice:[{org:1,total_amount:10,create_time:'2024-05-01 09:00:00'},"
                + "{org:1,total_amount:5,create_time:'2024-05-03 23:00:00'},{org:2,total_amount:7,create_time:'2024-05-04 00:00:01'}],"
                + "rim_input_data_board:[{org:9,data_date:'2024-05-02',invoice_num:3,total_amount:30},"
                + "{org:1,data_date:'2024-04-30',invoice_num:4,total_amount:40}]},steps:[]}"));
        step(r, "{open:'rim_input_data_board_custom'}");
        return r;
    }

    private static String step(Runner r, String step) {
        return r.step(JSONObject.parseObject(step)).toString();
    }

    @Test
    void rebuildsTheDaysOfTheRangeAndTheTotals() {
        Runner r = open();
        // Running with no dates is refused with the select-a-date prompt.
        assertTrue(step(r, "{click:'run'}").contains("请选择日期"));
        step(r, "{set:'startdate',value:'2024-05-03'}");
        step(r, "{set:'enddate',value:'2024-05-01'}");
        // A start date after the end date is refused, and the end date is cleared, as the next
        // assertion shows.
        assertTrue(step(r, "{click:'run'}").contains("结束日期不得大于开始日期"));
        assertNull(View.top().getModel().getValue("enddate"));
        step(r, "{set:'startdate',value:'2024-05-01'}");
        step(r, "{set:'enddate',value:'2024-05-03'}");
        // The range 05-01 to 05-03 is accepted; the org 2 invoice falls on 05-04 and is left out.
        assertTrue(step(r, "{click:'run'}").contains("执行成功"));
        // 05-02 was rebuilt (its old row is gone), 05-04 is outside the range, 04-30 is kept
        assertEquals("[[1,2024-04-30,4,40], [1,2024-05-01,1,10], [1,2024-05-03,1,5]]", Store.rows("rim_input_data_board")
                .stream().sorted((a, b) -> a.getDate("data_date").compareTo(b.getDate("data_date")))
                .map(d -> "[" + d.getLong("org") + "," + String.format("%tF", d.getDate("data_date")) + ","
                        + d.getLong("invoice_num") + "," + d.getBigDecimal("total_amount") + "]")
                .collect(java.util.stream.Collectors.toList()).toString());
        // Only org 1 has a total: the org 9 board row was inside the rebuilt range and is gone.
        // That leaves 4 + 1 + 1 = 6 invoices and 40 + 10 + 5 = 55 in amount.
        assertEquals(1, Store.rows("rim_input_data_total").size());
        assertEquals(6L, Store.rows("rim_input_data_total").get(0).getLong("invoice_num"));
        assertEquals(55, Store.rows("rim_input_data_total").get(0).getBigDecimal("total_amount").intValue());
    }

    @Test
    void busyWhileAnotherHolderHasTheLock() {
        Runner r = open();
        step(r, "{set:'startdate',value:'2024-05-01'}");
        step(r, "{set:'enddate',value:'2024-05-01'}");
        // The lock is taken under the same name the run uses, with zero wait, and
        // try-with-resources releases it after the click.
        try (DLock lock = DLock.create("InputDataBoardJob", "test")) {
            assertTrue(lock.tryLock(0L));
            assertTrue(step(r, "{click:'run'}").contains("正在执行中，请稍后再试..."));
        }
        // The refused run wrote no totals.
        assertTrue(Store.rows("rim_input_data_total").isEmpty());
    }
}
