package io.gitee.milklynk.vo.response;

import java.util.concurrent.Executor;

/**
 * StreamCallback 流式调用回调
 * <p>
 * 
 * 该接口用于处理流式交互中的各种事件，包括数据响应、完成和错误处理。
 */
public interface StreamCallback {
    
    /**
     * 接收到数据时的回调
     *
     * @param response 聊天响应数据
     */
    void onResponse(ChatResponse response);
    
    /**
     * 流式传输完成时的回调
     */
    void onComplete();
    
    /**
     * 发生异常时的回调
     *
     * @param e 异常信息
     */
    void onError(Exception e);
    
    /**
     * 获取回调函数使用的线程池
     *
     * @return 执行回调的线程池，可以为 null
     */
    default Executor getExecutor() {
        // Defaults to null, so implementations that do not override this method report no executor
        // of their own for running these callbacks.
        return null;
    }
}
