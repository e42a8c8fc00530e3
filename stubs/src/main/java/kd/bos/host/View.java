// Stand-in for the host platform's form view and its page registry; not the platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One open page: its show parameter, model, controls (from the metadata's "controls") and plug-in, and a
 * journal of what the user sees. The pages open now are in OPEN, the last on top; JOURNAL has every
 * page's events in order.
 */
public class View implements IFormView {
    public static final List<JSONObject> JOURNAL = Collections.synchronizedList(new ArrayList<>());
    public static final List<View> OPEN = Collections.synchronizedList(new ArrayList<>());
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.list.", "kd.bos.ext.form.control."};

    public final List<JSONObject> journal = Collections.synchronizedList(new ArrayList<>());
    final String pageId = UUID.randomUUID().toString().replace("-", "");
    final Map<String, Control> controls = new LinkedHashMap<>();
    String formId;
    JSONObject meta;
    FormShowParameter parameter;
    View parent;
    Model model;
    AbstractFormPlugin plugin;
    Object returnData;
    boolean closed;

    /** The form id a parameter opens: a list page (bos_list) opens its bill form's list. */
    static String formOf(FormShowParameter p) {
        return p instanceof ListShowParameter && "bos_list".equals(p.getFormId())
                ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    /** Opens a page as the host does: view, data (row pk, or new), controls, plug-in, then its events. */
    public static View open(FormShowParameter parameter, Object pk, View parent) {
        String formId = formOf(parameter);
        JSONObject meta = Meta.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        String kind = meta.getString("view");
        View view = "bill".equals(kind) ? new BillView() : "list".equals(kind) ? new ListView() : new View();
        view.formId = formId;
        view.meta = meta;
        view.parameter = parameter;
        view.parent = parent;
        long id = pk == null ? 0L : Long.parseLong(pk.toString());
        DynamicObject data = id == 0L ? null : Store.find(view.getEntityId(), id);
        view.model = new Model(view, data == null ? new DynamicObject(view.getEntityId()) : data);
        JSONObject controls = meta.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, type) -> view.addControl(key, (Control) create(CONTROL_PACKAGES, type.toString())));
        }
        if (view instanceof ListView && !view.controls.containsKey("billlistap")) {
            view.addControl("billlistap", new kd.bos.list.BillList());
        }
        String pluginClass = meta.getString("plugin");
        view.plugin = pluginClass == null ? new AbstractFormPlugin()
                : (AbstractFormPlugin) create(new String[]{""}, pluginClass);
        view.plugin.setView(view);
        OPEN.add(view);
        view.log("open", "pageId", view.pageId, "params", parameter.getCustomParams());
        EventObject e = new EventObject(view);
        view.plugin.registerListener(e);
        if (!(view instanceof ListView)) {
            if (data == null) {
                view.plugin.afterCreateNewData(e);
            }
            view.plugin.afterBindData(e);
        }
        return view;
    }

    private static Object create(String[] packages, String name) {
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        throw new IllegalArgumentException("unknown class " + name);
    }

    private void addControl(String key, Control control) {
        control.init(key, this);
        controls.put(key, control);
    }

    /** The top open page, or null. */
    public static View top() {
        synchronized (OPEN) {
            return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
        }
    }

    /** Records what the user sees: {"form", "event", then the key/value pairs}. */
    public JSONObject log(String event, Object... keyValues) {
        JSONObject entry = new JSONObject(true);
        entry.put("form", formId);
        entry.put("event", event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            entry.put((String) keyValues[i], keyValues[i + 1]);
        }
        journal.add(entry);
        JOURNAL.add(entry);
        return entry;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        String entity = meta.getString("entity");
        return entity == null ? formId : entity;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Notifications here only go into the journals as entries; nothing reaches a user, whereas the
     * platform shows them on the page.
     */
    private void notification(String kind, String text, Integer ms) {
        JSONObject entry = log("notification", "kind", kind, "text", text);
        if (ms != null) {
            entry.put("ms", ms);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        notification("tip", msg, null);
    }

    @Override
    public void showTipNotification(String msg, int ms) {
        notification("tip", msg, ms);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notification("success", msg, null);
    }

    @Override
    public void showSuccessNotification(String msg, int ms) {
        notification("success", msg, ms);
    }

    @Override
    public void showErrorNotification(String msg) {
        notification("error", msg, null);
    }

    @Override
    public void showMessage(String title, String msg, MessageTypes type) {
        log("message", "title", title, "body", msg, "type", String.valueOf(type));
    }

    /** Records the form shown; when its metadata names a plug-in it opens for real as this page's child. */
    @Override
    public void showForm(FormShowParameter p) {
        JSONObject entry = log("showForm", "formId", p.getFormId(), "params", p.getCustomParams());
        if (p.getCaption() != null) {
            entry.put("caption", p.getCaption());
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) p;
            entry.put("billFormId", list.getBillFormId());
            entry.put("filters", list.getListFilterParameter().getQFilters().stream()
                    .map(f -> f.getProperty() + " " + f.getCP() + " " + f.getValue()).collect(Collectors.toList()));
        }
        if (p.getCloseCallBack() != null) {
            entry.put("actionId", p.getCloseCallBack().getActionId());
        }
        // Only a form whose metadata names a plug-in opens as a child page here; any other form is
        // only recorded, whereas the platform opens every form it is asked to show.
        JSONObject childMeta = Meta.get(formOf(p));
        if (childMeta != null && childMeta.getString("plugin") != null) {
            open(p, null, this);
        }
    }

    @Override
    public void openUrl(String url) {
        log("openUrl", "url", url);
    }

    @Override
    public void download(String url) {
        log("download", "url", url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible", "visible", visible, "keys", keys);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        log("returnData", "data", data);
    }

    /** beforeClosed, then the page leaves; the plug-in named by the close callback hears of it. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        plugin.beforeClosed(new BeforeClosedEvent(this));
        closed = true;
        OPEN.remove(this);
        log("close");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** beforeDoOperation (may cancel), then the operation ("save" stores the data), then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            log("operation", "key", operateKey, "done", false);
            return null;
        }
        // Only save and refresh do anything here, and every other key just reports success,
        // whereas the platform runs the operation configured for the form, whose validation can
        // fail.
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        } else if ("refresh".equals(operateKey)) {
            model.reload();
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        log("operation", "key", operateKey, "done", true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result));
        return result;
    }
}
