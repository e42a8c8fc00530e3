// Stand-in for the host platform's runtime: runs a script of user and API steps; not the platform's code.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.model.openapi.MessageApiV2Request;
import kd.imc.rim.formplugin.message.MessageReceivePlugin;
import kd.imc.rim.formplugin.message.MessageReceiveV2Plugin;

/**
 * A script: {"context": {orgId, userId, cloud (true starts the outside-server stand-in and points setting
 * aws/base_url at it), settings: [{group, key, value}]}, "data": {entity: [rows]},
 * "files": {path: text or "base64:..."}, "steps": [...], "print": [entity...]}. Each step yields the
 * events it caused; form steps act on the top open page. Usage: java kd.bos.host.Runner script.json
 */
public class Runner {
    private static final SerializeFilter PLAIN = (ValueFilter) (o, k, v) -> v instanceof Throwable ? v.toString()
            : v instanceof DynamicObject ? JSON.parse(v.toString()) : v;
    private JSONObject script = new JSONObject();

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (Object line : run(JSON.parseObject(text, Feature.OrderedField))) {
            System.out.println(JSON.toJSONString(line, SerializerFeature.WriteMapNullValue));
        }
        ThreadPools.awaitAll(1000L);
        CloudServer.stop();
    }

    /** Loads the script, runs its steps; one output per step ({step, out}), then {print: {entity: rows}}. */
    public static JSONArray run(JSONObject script) {
        Runner runner = new Runner();
        runner.load(script);
        JSONArray lines = new JSONArray();
        for (Object step : script.getJSONArray("steps") == null ? new JSONArray() : script.getJSONArray("steps")) {
            JSONObject line = new JSONObject(true);
            line.put("step", step);
            line.put("out", runner.step((JSONObject) step));
            lines.add(plain(line));
        }
        lines.add(plain(runner.print()));
        return lines;
    }

    static Object plain(Object value) {
        return JSON.parse(JSON.toJSONString(value, new SerializeFilter[]{PLAIN},
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue), Feature.OrderedField);
    }

    /** A fresh host: empty store and no pages; then the script's context, settings, rows and files. */
    public void load(JSONObject script) {
        this.script = script;
        Store.clear();
        View.OPEN.clear();
        View.JOURNAL.clear();
        JSONObject context = script.getJSONObject("context") == null ? new JSONObject() : script.getJSONObject("context");
        RequestContext request = new RequestContext();
        if (context.containsKey("orgId")) {
            request.setOrgId(context.getLongValue("orgId"));
        }
        if (context.containsKey("userId")) {
            request.setUserId(context.getString("userId"));
        }
        RequestContext.set(request);
        for (Object setting : list(context.getJSONArray("settings"))) {
            Store.put("rim_config", (JSONObject) setting);
        }
        if (context.getBooleanValue("cloud")) {
            CloudServer.RECEIVED.clear();
            try {
                Store.put("rim_config", new JSONObject().fluentPut("group", "aws").fluentPut("key", "base_url")
                        .fluentPut("value", CloudServer.start()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject data = script.getJSONObject("data") == null ? new JSONObject() : script.getJSONObject("data");
        data.forEach((entity, rows) -> list((JSONArray) rows).forEach(row -> Store.put(entity, (JSONObject) row)));
        JSONObject files = script.getJSONObject("files") == null ? new JSONObject() : script.getJSONObject("files");
        files.forEach((path, content) -> FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(bytes(content)))));
    }

    private static List<Object> list(JSONArray array) {
        return array == null ? new ArrayList<>() : array;
    }

    private static byte[] bytes(Object content) {
        String text = String.valueOf(content);
        return text.startsWith("base64:") ? Base64.getDecoder().decode(text.substring(7))
                : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Runs one step; returns the events it caused (the journal's new entries, the API result, or an error). */
    public JSONArray step(JSONObject step) {
        int start = View.JOURNAL.size();
        JSONArray out = new JSONArray();
        try {
            Object result = act(step);
            if (result != null) {
                out.add(new JSONObject(true).fluentPut("event", "result").fluentPut("result", plain(result)));
            }
        } catch (Throwable e) {
            Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.addAll(View.JOURNAL.subList(start, View.JOURNAL.size()));
            out.add(new JSONObject(true).fluentPut("event", "error").fluentPut("error", cause.toString()));
            return out;
        }
        synchronized (View.JOURNAL) {
            out.addAll(0, new ArrayList<>(View.JOURNAL.subList(start, View.JOURNAL.size())));
        }
        return out;
    }

    private Object act(JSONObject step) {
        if (step.containsKey("api")) {
            if ("v2".equals(step.getString("api"))) {
                return new MessageReceiveV2Plugin().service(step.getJSONObject("body").toJavaObject(MessageApiV2Request.class));
            }
            return new MessageReceivePlugin().doCustomService(step.getJSONObject("params"));
        }
        if (step.containsKey("data")) {
            step.getJSONObject("data").forEach((entity, rows) -> list((JSONArray) rows)
                    .forEach(row -> Store.put(entity, (JSONObject) row)));
            return null;
        }
        if (step.containsKey("wait")) {
            return new JSONObject().fluentPut("done", ThreadPools.awaitAll(step.getLongValue("wait")));
        }
        if (step.containsKey("open")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(step.getString("open"));
            if (step.getJSONObject("params") != null) {
                parameter.setCustomParams(step.getJSONObject("params"));
            }
            View parent = step.getBooleanValue("parent") || step.containsKey("callback") ? View.top() : null;
            if (parent != null && step.containsKey("callback")) {
                parameter.setCloseCallBack(new CloseCallBack(parent.plugin, step.getString("callback")));
            }
            View.open(parameter, step.get("pk"), parent);
            return null;
        }
        View top = View.top();
        if (top == null) {
            throw new IllegalStateException("no open form");
        }
        if (step.containsKey("set")) {
            top.model.setValue(step.getString("set"), step.get("value"), step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            control(top, step.getString("click")).click();
        } else if (step.containsKey("item")) {
            boolean heard = false;
            for (Control control : top.controls.values()) {
                heard |= control instanceof Toolbar && ((Toolbar) control).itemClick(step.getString("item"));
            }
            if (!heard) {
                top.plugin.itemClick(new ItemClickEvent(top, step.getString("item")));
            }
        } else if (step.containsKey("select")) {
            ((ListView) top).select(step.getJSONArray("select"));
        } else if (step.containsKey("hyperlink")) {
            ((ListView) top).select(java.util.Collections.singletonList(step.get("row")));
            ((AbstractListPlugin) top.plugin).billListHyperLinkClick(new HyperLinkClickArgs(step.getString("hyperlink")));
        } else if (step.containsKey("operation")) {
            top.invokeOperation(step.getString("operation"));
        } else if (step.containsKey("tick")) {
            for (int i = 0; i < Math.max(1, step.getIntValue("tick")); i++) {
                top.controls.values().stream().filter(c -> c instanceof ProgressBar).forEach(c -> ((ProgressBar) c).tick());
            }
        } else if (step.containsKey("close")) {
            if (step.get("close") != null) {
                top.returnDataToParent(step.get("close"));
            }
            top.close();
        } else if (step.containsKey("attach")) {
            List<Map<String, Object>> attachments = new ArrayList<>();
            for (Object file : list(step.getJSONArray("files"))) {
                String name = ((JSONObject) file).getString("name");
                Map<String, Object> attachment = new HashMap<>();
                attachment.put("name", name);
                attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name,
                        new ByteArrayInputStream(bytes("base64:" + ((JSONObject) file).getString("content"))), 3600));
                attachments.add(attachment);
            }
            ((AttachmentPanel) control(top, step.getString("attach"))).setAttachmentData(attachments);
        } else if (step.containsKey("f7")) {
            ((BasedataEdit) control(top, step.getString("f7"))).f7();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return null;
    }

    private static Control control(View view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.formId);
        }
        return control;
    }

    /** The rows of the entities the script names under "print". */
    public JSONObject print() {
        JSONObject rows = new JSONObject(true);
        for (Object entity : list(script.getJSONArray("print"))) {
            JSONArray array = new JSONArray();
            Store.rows(entity.toString()).forEach(row -> array.add(JSON.parse(row.toString(), Feature.OrderedField)));
            rows.put(entity.toString(), array);
        }
        return new JSONObject().fluentPut("print", rows);
    }
}
