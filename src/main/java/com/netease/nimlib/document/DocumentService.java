/*
 * Request interface obtained through NIMClient.getService. Each method returns an InvocationFuture
 * to which the caller attaches a callback, and list and single results arrive as raw JSON text.
 */
package com.netease.nimlib.document;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.InvocationFuture;

/**
 * The IM server's document requests; documents travel as JSON objects (see DMData).
 */
@ServiceInterface
public interface DocumentService {

    InvocationFuture<Void> delete(String docId);

    /**
     * A JSON array of at most limit documents following docId (all from the first when docId is empty).
     */
    InvocationFuture<String> queryDocumentList(String docId, int limit);

    /**
     * The JSON object of one document.
     */
    InvocationFuture<String> queryDocument(String docId);
}
