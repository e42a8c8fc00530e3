package kd.imc.rim.schedule.inputdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/** The board's total over its rim_input_data_board rows. */
public class InputDataBoardJob {
    private static final Log LOGGER = LogFactory.getLog(InputDataBoardJob.class);

    public void run() {
        long num = 0L;
        for (DynamicObject row : QueryServiceHelper.query("rim_input_data_board", "invoice_num", null)) {
            num += row.getLong("invoice_num");
        }
        LOGGER.info("input data board: " + num + " invoices");
    }
}
