/*
 * Receives each parsed stream chunk, the end marker and errors; a non-null executor chooses the
 * thread that runs them.
 */
package io.gitee.milklynk;

import io.gitee.milklynk.vo.response.ChatResponse;

import java.util.concurrent.Executor;

public interface StreamCallback {

    void onResponse(ChatResponse response);

    void onComplete();

    void onError(Exception e);

    default Executor getExecutor() {
        return null;
    }

}
