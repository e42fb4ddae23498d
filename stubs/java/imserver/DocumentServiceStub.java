package imserver;

// Stand-in for the IM server's document store: the documents of stubs/data/documents.json, held in memory.

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.document.DocumentService;
import com.netease.nimlib.sdk.InvocationFuture;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentServiceStub implements DocumentService {

    private static Map<String, JSONObject> documents;

    private static synchronized Map<String, JSONObject> documents() {
        if (documents == null) {
            documents = new LinkedHashMap<>();
            try {
                JSONArray list = ImServer.readData("documents.json").getJSONArray("documents");
                for (int i = 0; i < list.size(); i++) {
                    documents.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
                }
            } catch (Exception ignored) {
            }
        }
        return documents;
    }

    @Override
    public InvocationFuture<Void> delete(String docId) {
        StubFuture<Void> future = new StubFuture<>();
        synchronized (DocumentServiceStub.class) {
            if (documents().remove(docId) != null) {
                future.success(null);
            } else {
                future.fail(404);
            }
        }
        return future;
    }

    @Override
    public InvocationFuture<String> queryDocumentList(String docId, int limit) {
        StubFuture<String> future = new StubFuture<>();
        JSONArray result = new JSONArray();
        synchronized (DocumentServiceStub.class) {
            boolean after = docId == null || docId.isEmpty();
            for (Map.Entry<String, JSONObject> entry : documents().entrySet()) {
                if (after && result.size() < limit) {
                    result.add(entry.getValue());
                }
                after |= entry.getKey().equals(docId);
            }
        }
        future.success(result.toJSONString());
        return future;
    }

    @Override
    public InvocationFuture<String> queryDocument(String docId) {
        StubFuture<String> future = new StubFuture<>();
        synchronized (DocumentServiceStub.class) {
            JSONObject document = documents().get(docId);
            if (document != null) {
                future.success(document.toJSONString());
            } else {
                future.fail(404);
            }
        }
        return future;
    }
}
