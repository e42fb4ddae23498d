package com.netease.nimlib.sdk.document;

import com.netease.nimlib.document.DocumentManagerImpl;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.document.model.DMData;

import java.util.List;

/**
 * 文档模块
 */

public abstract class DocumentManager {

    /**
     * 获取 DocumentManager 实例
     *
     * @return DocumentManager
     */
    public static DocumentManager getInstance() {
        // Every call returns the same INSTANCE field of DocumentManagerImpl.InstanceHolder, so all
        // callers share one manager.
        return DocumentManagerImpl.InstanceHolder.INSTANCE;
    }

    /**
     * 删除云端文档
     *
     * @param token    文档 Token
     * @param callback 接口回调
     */
    public abstract void delete(String token, RequestCallback<Void> callback);

    /**
     * 获取已转码文档列表
     *
     * @param token    文档 Token
     * @param limit    查询数量
     * @param callback 结果回调 DMData 为文档信息
     */
    public abstract void queryDocumentDataList(String token, int limit, RequestCallback<List<DMData>> callback);

    /**
     * 获取单个已转码文档
     *
     * @param token    文档 Token
     * @param callback 结果回调 DMData 为文档信息
     */
    public abstract void querySingleDocumentData(String token, RequestCallback<DMData> callback);

}
