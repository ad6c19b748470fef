/*
 * Client for a chat-completion HTTP API, built on OkHttp and fastjson2. Every call goes through
 * buildRequest, which posts the request as JSON to baseUrl plus the chat path with a bearer key.
 * chatCompletion and the deprecated list-returning stream method run synchronously through
 * performRequest. The callback stream method enqueues the call and feeds each server-sent event
 * line to a StreamCallback. processStreamingResponse serves both streaming paths; the list path
 * gives it a callback that collects chunks and turns any error into an exception. Both stream
 * methods set the caller's request to stream before sending.
 */
package io.gitee.milklynk;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.PropertyFilter;

import io.gitee.milklynk.vo.enums.Uri;
import io.gitee.milklynk.vo.request.ChatRequest;
import io.gitee.milklynk.vo.request.Message;
import io.gitee.milklynk.vo.response.ChatResponse;
import io.gitee.milklynk.vo.response.Choice;
import io.gitee.milklynk.vo.response.StreamCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

/**
 * One OkHttpClient per instance, reused by every call.
 */
public class DeepSeek {

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient httpClient;

    /**
     * The same timeout is applied to connect, read, write and the whole call; in OkHttp the call
     * timeout covers the entire exchange, including reading the response body.
     */
    public DeepSeek(String apiKey, String baseUrl, long timeout, TimeUnit unit) {
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.httpClient = new OkHttpClient.Builder()
                .pingInterval(10, TimeUnit.SECONDS)
                .connectTimeout(timeout, unit)
                .callTimeout(timeout, unit)
                .readTimeout(timeout, unit)
                .writeTimeout(timeout, unit)
                .build();
    }

    /**
     * Defaults to five minutes.
     */
    public DeepSeek(String apiKey, String baseUrl) {
        this(apiKey, baseUrl, 5, TimeUnit.MINUTES);
    }

    public DeepSeek(String apiKey) {
        this(apiKey, Uri.DEFAULT_BASE_URL.getUrl(), 5, TimeUnit.MINUTES);
    }

    public ChatResponse chatCompletion(ChatRequest chatRequest) throws Exception {
        // Rejects stream requests because the non-stream path parses the whole body as one JSON
        // object; the single resulting response is returned.
        if (chatRequest.isStream()) {
            throw new IllegalArgumentException("Stream 请求必须使用 chatCompletionStream 方法");
        }
        return performRequest(chatRequest).getFirst();
    }

    /**
     * 调用API补全接口，并将服务端回应转换为对象，最终以列表的形式返回
     */
    @Deprecated
    public List<ChatResponse> chatCompletionStream(ChatRequest chatRequest) throws Exception {
        // Setting the flag makes performRequest choose handleStreamResponse; the list is returned
        // only after the whole stream has been read.
        chatRequest.setStream(true);
        return performRequest(chatRequest);
    }

    /**
     * 流式调用
     */
    public void chatCompletionStream(ChatRequest chatRequest, StreamCallback callback) {
        chatRequest.setStream(true);
        Request httpRequest = buildRequest(chatRequest);
        // enqueue runs the call asynchronously, so this method returns at once and all results
        // arrive through the callback.
        httpClient.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                // Without an executor, Runnable::run reads the stream on OkHttp's callback thread
                // and blocks it until the stream ends.
                Executor executor = callback.getExecutor() != null ? callback.getExecutor() : Runnable::run;

                executor.execute(() -> {
                    // try-with-resources closes the response on every exit, including the early
                    // return for a failed status.
                    try (response) {
                        if (!response.isSuccessful()) {
                            // Only the status code is reported here, unlike performRequest, which
                            // also includes the body text.
                            callback.onError(new RuntimeException("请求失败: " + response.code()));
                            return;
                        }
                        processStreamingResponse(response, callback);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Connection and timeout failures go straight to onError on OkHttp's thread, not
                // through the callback's executor.
                callback.onError(e);
            }
        });
    }


    private List<ChatResponse> performRequest(ChatRequest request) throws Exception {
        Request httpRequest = buildRequest(request);

        try (Response response = httpClient.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                throw new RuntimeException("API request failed: " + response.code() + " - " + Objects.requireNonNull(response.body()).string());
            }

            // The request's stream flag alone decides how the body is read.
            return request.isStream() ? handleStreamResponse(response) : handleNonStreamResponse(response);
        }
    }

    private Request buildRequest(ChatRequest request) {
        // Recomputed by reflection on every request build.
        Set<String> messageNames = selectClassFieldNames(Message.class);

        // Message objects taken from responses are written with only the property names the
        // request Message class serializes; reasoning_content is kept only when prefix is TRUE.
        // All other objects are written in full.
        PropertyFilter filter = (object, name, value) -> {
            if (object instanceof Choice.Message message) {
                if ("reasoning_content".equals(name)) {
                    return Boolean.TRUE.equals(message.getPrefix());
                }
                return messageNames.contains(name);
            }
            return true;
        };

        String jsonRequest = JSON.toJSONString(request, filter);
        RequestBody body = RequestBody.create(jsonRequest, MediaType.get("application/json"));

        return new Request.Builder()
                .url(baseUrl + Uri.CHAT_URI.getUrl())
                .addHeader("Authorization", "Bearer " + apiKey)
                .post(body)
                .build();
    }

    private void processStreamingResponse(Response response, StreamCallback callback) throws IOException {
        // InputStreamReader is built without a charset, so bytes are decoded with the platform
        // default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(response.body()).byteStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without the "data: " prefix, such as blank separators, are skipped.
                if (line.startsWith("data: ")) {
                    // Drops the six-character prefix: "data: {...}" becomes "{...}".
                    String json = line.substring(6).trim();
                    // onComplete fires only on this marker; a stream that ends without it never
                    // calls onComplete.
                    if ("[DONE]".equals(json)) {
                        callback.onComplete();
                        break;
                    }

                    if (!json.isEmpty()) {
                        try {
                            ChatResponse chatResponse = JSON.parseObject(json, ChatResponse.class);
                            callback.onResponse(chatResponse);
                        } catch (Exception e) {
                            // A bad line is reported and reading continues, unless onError itself
                            // throws, as the collecting callback does.
                            callback.onError(new JSONException("Failed to parse: " + json, e));
                        }
                    }
                }
            }
        }
    }

    private List<ChatResponse> handleStreamResponse(Response response) throws Exception {
        List<ChatResponse> responses = new ArrayList<>();
        processStreamingResponse(response, new StreamCallback() {
            @Override
            public void onResponse(ChatResponse response) {
                responses.add(response);
            }

            @Override
            public void onError(Exception e) {
                // Throwing here stops the read and propagates out of performRequest.
                throw new RuntimeException("流式响应处理异常", e);
            }

            @Override
            public void onComplete() {
            }
        });
        return responses;
    }

    private List<ChatResponse> handleNonStreamResponse(Response response) throws Exception {
        // The whole body is read into memory before parsing.
        String jsonResponse = Objects.requireNonNull(response.body()).string();
        ChatResponse chatResponse = JSON.parseObject(jsonResponse, ChatResponse.class);
        return Collections.singletonList(chatResponse);
    }

    private static Set<String> selectClassFieldNames(Class<?> clazz) {
        try {
            // Needs an accessible no-arg constructor; WriteMapNullValue makes null fields appear,
            // so the key set covers every serialized property.
            Object instance = clazz.getDeclaredConstructor().newInstance();
            String jsonStr = JSON.toJSONString(instance, JSONWriter.Feature.WriteMapNullValue);
            return JSON.parseObject(jsonStr).keySet();
        } catch (Throwable throwable) {
            // The throw keyword lets the compiler see that the method ends here.
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
