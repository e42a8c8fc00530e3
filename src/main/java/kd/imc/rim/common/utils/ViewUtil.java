package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ViewUtil {
    public static final String LINE_SEPARATOR = "\n";

    /** Opens formId as a modal dialog with those parameters; its closing calls back plugin with actionId. */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
            String actionId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // With null, the show parameter keeps its own custom params.
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        // The plugin's closedCallBack receives actionId and uses it to tell which dialog closed.
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }

    /** Shows msg under the title followed by the counts, e.g. "title：共5条，成功3条，失败2条". */
    public static void showMessage(AbstractFormPlugin plugin, String title, String msg, int success, int fail) {
        // The pattern is loaded by key ViewUtil_0 with positional arguments, so a translation may
        // reorder them. The total is success + fail, e.g. 3 + 2 = 5.
        String counts = String.format(ResManager.loadKDString("共%1$s条，成功%2$s条，失败%3$s条", "ViewUtil_0",
                "imc-rim-formplugin"), success + fail, success, fail);
        plugin.getView().showMessage(title + "：" + counts, msg, MessageTypes.Default);
    }
}
