/*
 * Lets a user rebuild input-invoice board data for a chosen date range on demand. Clicking the
 * "run" button checks the start and end dates and takes a distributed lock keyed
 * "InputDataBoardJob". It then expands the range into single days with findEveryDay, calls
 * InputInvoiceDataService.init once per day with that day's start and end, and finally runs
 * InputDataBoardJob once. The lock is tried for 500 ms, so a click made while a run holds it gets
 * an error notification instead of starting a second run.
 */
package kd.imc.rim.formplugin.collector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.schedule.inputdata.InputDataBoardJob;

import org.apache.commons.compress.utils.Lists;

/**
 * @Description: 进项数据看板手动刷新插件
 */
public class InputDataBoardCustomPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InputDataBoardCustomPlugin.class);

    @Override
    public void registerListener(EventObject event) {
        // Registers this plugin as the click listener of the "run" button so that click receives
        // its events.
        Button submit = this.getControl("run");
        submit.addClickListener(this);
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("run", key)) {
            Date startDate = (Date) getModel().getValue("startdate");
            Date endDate = (Date) getModel().getValue("enddate");
            // Both dates are required, and a missing one stops here with a tip before any lock is
            // taken.
            if (startDate == null || endDate == null) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u65e5\u671f", "InputDataBoardCustomPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // Equal dates pass and give a one-day range; when the end precedes the start, the end
            // field is cleared so the user must pick it again.
            if (endDate.before(startDate)) {
                getView().showTipNotification(ResManager.loadKDString("\u7ed3\u675f\u65e5\u671f\u4e0d\u5f97\u5927\u4e8e\u5f00\u59cb\u65e5\u671f", "InputDataBoardCustomPlugin_1", "imc-rim-formplugin"));
                getModel().setValue("enddate", "");
                return;
            }
            // The try-with-resources closes the lock on every exit from the block, including the
            // early return in the catch below.
            try (DLock lock = DLock.create("InputDataBoardJob",
                    ResManager.loadKDString("\u5237\u65b0\u5361\u7247\u9501", "InputDataBoardCustomPlugin_2", "imc-rim-formplugin"))){
                // tryLock waits up to 500 ms; false means another holder of the same lock key
                // still owns it.
                if (lock.tryLock(500L)) {
                    // Only the yyyy-MM-dd part is kept, so time of day is dropped and findEveryDay
                    // counts whole calendar days.
                    String startDateStr = DateUtils.format(startDate, "yyyy-MM-dd");
                    String endDateStr = DateUtils.format(endDate, "yyyy-MM-dd");
                    try {
                        List<String> everyDayList = findEveryDay(startDateStr, endDateStr);
                        InputInvoiceDataService service = new InputInvoiceDataService();
                        // One service instance is reused for every day. A failing day is logged
                        // and reported inside the lambda, and the loop carries on with the next
                        // day.
                        everyDayList.forEach(day -> {
                            try {
                                Date date = DateUtils.stringToDate(day, "yyyy-MM-dd");
                                Date dayStart = DateUtils.getDayStart(date);
                                Date dayEnd = DateUtils.getDayEnd(date);
                                service.init(dayStart, dayEnd);
                            } catch (Exception e) {
                                logger.info("\u8fdb\u9879\u6570\u636e\u770b\u677f\u6307\u5b9a\u65e5\u671f\u533a\u95f4\u8fd0\u884c\u5931\u8d25", e);
                                getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u5931\u8d25", "InputDataBoardCustomPlugin_3", "imc-rim-formplugin"));
                            }
                        });
                        // The board job runs once after all days, and only if findEveryDay and the
                        // loop did not throw out of the outer try.
                        InputDataBoardJob idbJob = new InputDataBoardJob();
                        idbJob.run();
                    } catch (Exception e) {
                        logger.info("\u8fdb\u9879\u6570\u636e\u770b\u677f\u6307\u5b9a\u65e5\u671f\u533a\u95f4\u8fd0\u884c\u5931\u8d25", e);
                        getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u5931\u8d25", "InputDataBoardCustomPlugin_3", "imc-rim-formplugin"));
                        return;
                    }
                    // Reached whenever the outer try completes, so per-day failures caught inside
                    // the loop still end with this message.
                    getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u6210\u529f", "InputDataBoardCustomPlugin_4", "imc-rim-formplugin"));
                }else{
                    getView().showErrorNotification(ResManager.loadKDString("\u6b63\u5728\u6267\u884c\u4e2d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5...", "InputDataBoardCustomPlugin_5", "imc-rim-formplugin"));
                }
            }
        }
    }

    /**
     * 返回开始日期到结束日期之间（含首尾）的每一天，格式为 yyyy-MM-dd
     */
    public static List<String> findEveryDay(String beginTime, String endTime) throws ParseException {
        // The result is inclusive at both ends. Begin and end three days apart give four strings,
        // starting with begin. Equal begin and end give one entry, because the loop condition is
        // false from the start.
        List<String> dates = Lists.newArrayList();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dBegin = sdf.parse(beginTime);
        Date dEnd = sdf.parse(endTime);
        // The begin day is added before the loop, so the list is never empty; an end earlier than
        // begin also yields just the begin day.
        dates.add(sdf.format(dBegin));
        Calendar calBegin = Calendar.getInstance();
        calBegin.setTime(dBegin);
        // Both dates are parsed at midnight, so the loop adds days until the calendar equals dEnd,
        // and the last entry equals endTime; Calendar.add rolls over month and year ends.
        while (dEnd.after(calBegin.getTime())) { // 测试此日期是否在指定日期之后
            calBegin.add(Calendar.DAY_OF_MONTH, 1);// 根据日历的规则，为给定的日历字段添加或减去指定的时间量
            dates.add(sdf.format(calBegin.getTime()));
        }
        return dates;
    }
}
