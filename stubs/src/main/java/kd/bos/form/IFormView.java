// Stand-in for the host platform's form view interface (kd.bos); not the platform's code.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int ms);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int ms);

    void showErrorNotification(String msg);

    void showMessage(String title, String msg, MessageTypes type);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);
}
