/*
 * Tests the DeepSeek client against an OkHttp MockWebServer. Each test queues canned replies,
 * calls the client, then checks both the parsed result and the request the server recorded. Each
 * test gets a new server and client, so queued replies and recorded requests never carry over
 * between tests. Streamed bodies are built as server-sent events by enqueueStream. The callback
 * tests wait on latches limited to five seconds, so a missing onComplete or onError fails the test
 * instead of hanging.
 */
package io.gitee.milklynk;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.milklynk.vo.enums.Model;
import io.gitee.milklynk.vo.enums.Role;
import io.gitee.milklynk.vo.request.ChatRequest;
import io.gitee.milklynk.vo.request.Message;
import io.gitee.milklynk.vo.response.ChatResponse;
import io.gitee.milklynk.vo.response.Choice;
import io.gitee.milklynk.vo.response.StreamCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeepSeekTest {

    private MockWebServer server;
    private DeepSeek deepSeek;

    @BeforeEach
    void start() throws Exception {
        server = new MockWebServer();
        server.start();
        // The base URL ends in /v1, and the test below expects the request at
        // /v1/chat/completions, so the client must append to the base path rather than replace it.
        deepSeek = new DeepSeek("key", server.url("/v1").toString(), 5, TimeUnit.SECONDS);
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    private static ChatRequest request(Message... messages) {
        return ChatRequest.builder().model(Model.DeepSeek_V3.getName()).messages(List.of(messages)).build();
    }

    private static Message user(String content) {
        return Message.builder().role(Role.USER.getType()).content(content).build();
    }

    private void enqueueStream(String... chunks) {
        // The body starts with an SSE comment line that the client must skip. Each chunk follows
        // as "data: <json>" and a blank line, and the body ends with the "data: [DONE]" marker.
        StringBuilder body = new StringBuilder(": keep-alive\n\n");
        for (String chunk : chunks) {
            body.append("data: ").append(chunk).append("\n\n");
        }
        server.enqueue(new MockResponse().setBody(body.append("data: [DONE]\n\n").toString()));
    }

    @Test
    void chatCompletionPostsRequestAndParsesReply() throws Exception {
        server.enqueue(new MockResponse().setBody("""
                {"id":"c1","object":"chat.completion","created":7,"model":"deepseek-chat",
                 "choices":[{"index":0,"message":{"role":"assistant","content":"Hi"},"finish_reason":"stop"}],
                 "usage":{"prompt_tokens":3,"completion_tokens":1,"total_tokens":4,
                          "completion_tokens_details":{"reasoning_tokens":0}}}"""));
        // This is a reply message with reasoning_content and tool_calls, parsed the way the client
        // parses replies, so its subclass fields are really set.
        Choice.Message earlier = JSON.parseObject(
                "{\"role\":\"assistant\",\"content\":\"a\",\"reasoning_content\":\"r\",\"tool_calls\":[{\"id\":\"t\"}]}",
                Choice.Message.class);
        // This is like earlier, but with prefix true, which changes what is serialized for it.
        Choice.Message prefix = JSON.parseObject(
                "{\"role\":\"assistant\",\"content\":\"b\",\"reasoning_content\":\"p\",\"prefix\":true}",
                Choice.Message.class);
        ChatRequest chatRequest = request(user("Hello"), earlier, prefix);
        chatRequest.setMaxTokens(10);

        ChatResponse response = deepSeek.chatCompletion(chatRequest);

        assertEquals("c1", response.getId());
        assertEquals("Hi", response.getChoices().getFirst().getMessage().getContent());
        assertEquals("stop", response.getChoices().getFirst().getFinishReason());
        assertEquals(4, response.getUsage().getTotalTokens());
        assertEquals(0, response.getUsage().getCompletionTokensDetails().getReasoningTokens());

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("/v1/chat/completions", recorded.getPath());
        assertEquals("Bearer key", recorded.getHeader("Authorization"));
        JSONObject body = JSON.parseObject(recorded.getBody().readUtf8());
        assertEquals("deepseek-chat", body.getString("model"));
        assertEquals(10, body.getIntValue("max_tokens"));
        // getBooleanValue also gives false when stream is absent, so this passes whether the
        // client writes false or leaves the field out.
        assertFalse(body.getBooleanValue("stream"));
        JSONObject sentEarlier = body.getJSONArray("messages").getJSONObject(1);
        // The whole object must equal role plus content, so reasoning_content, tool_calls and the
        // null prefix must not be written.
        assertEquals(JSONObject.of("role", "assistant", "content", "a"), sentEarlier);
        JSONObject sentPrefix = body.getJSONArray("messages").getJSONObject(2);
        // With prefix true, reasoning_content is kept in the request body.
        assertEquals("p", sentPrefix.getString("reasoning_content"));
        assertTrue(sentPrefix.getBooleanValue("prefix"));
    }

    @Test
    void chatCompletionRejectsStreamAndFailedStatus() {
        ChatRequest streamed = request(user("Hello"));
        streamed.setStream(true);
        // A request with stream set to true is refused by the blocking method with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> deepSeek.chatCompletion(streamed));

        server.enqueue(new MockResponse().setResponseCode(401).setBody("invalid key"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> deepSeek.chatCompletion(request(user("Hello"))));
        // The error message must carry both the status code and the response body text.
        assertTrue(e.getMessage().contains("401") && e.getMessage().contains("invalid key"), e.getMessage());
    }

    @Test
    @SuppressWarnings("deprecation")
    void deprecatedStreamReturnsChunksInOrderAndFailsOnBadChunk() throws Exception {
        enqueueStream("{\"id\":\"s\",\"choices\":[{\"delta\":{\"content\":\"A\"}}]}",
                "{\"id\":\"s\",\"choices\":[{\"delta\":{\"content\":\"B\"}}]}");
        ChatRequest chatRequest = request(user("Hello"));

        List<ChatResponse> chunks = deepSeek.chatCompletionStream(chatRequest);

        // The deprecated list form sets stream on the caller's own request object, so the change
        // is visible after the call.
        assertTrue(chatRequest.isStream());
        assertTrue(JSON.parseObject(server.takeRequest().getBody().readUtf8()).getBooleanValue("stream"));
        // Chunks come back in arrival order, and each "delta" is read into getMessage through the
        // alternate name on Choice.
        assertEquals(List.of("A", "B"), chunks.stream().map(c -> c.getChoices().getFirst().getMessage().getContent()).toList());

        // The first chunk parses but the second does not, and the whole call throws instead of
        // returning the chunks read so far.
        enqueueStream("{\"id\":\"s\"}", "{not json");
        assertThrows(RuntimeException.class, () -> deepSeek.chatCompletionStream(request(user("Hello"))));
    }

    @Test
    void streamCallbackGetsChunksErrorsAndCompletion() throws Exception {
        // The bad chunk in the middle goes to onError without ending the stream: the good chunks
        // after it still arrive, and onComplete still runs.
        enqueueStream("{\"id\":\"a\"}", "{not json", "{\"id\":\"b\"}");
        List<String> ids = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        AtomicBoolean executorUsed = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);

        deepSeek.chatCompletionStream(request(user("Hello")), new StreamCallback() {
            public void onResponse(ChatResponse response) {
                ids.add(response.getId());
            }

            public void onComplete() {
                done.countDown();
            }

            public void onError(Exception e) {
                errors.add(e);
            }

            // The client runs the callbacks through this executor, which runs each task at once on
            // the calling thread; the flag only proves the executor was used.
            public java.util.concurrent.Executor getExecutor() {
                return task -> {
                    executorUsed.set(true);
                    task.run();
                };
            }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b"), ids);
        assertEquals(1, errors.size());
        // The parse failure is passed on as the fastjson JSONException itself, not wrapped.
        assertInstanceOf(JSONException.class, errors.getFirst());
        assertTrue(executorUsed.get());
    }

    @Test
    void streamCallbackGetsErrorForFailedStatus() throws Exception {
        // A 500 status with an empty body must still reach onError, with the status code in the
        // message.
        server.enqueue(new MockResponse().setResponseCode(500));
        CountDownLatch failed = new CountDownLatch(1);
        List<Exception> errors = new ArrayList<>();

        deepSeek.chatCompletionStream(request(user("Hello")), new StreamCallback() {
            public void onResponse(ChatResponse response) {
            }

            public void onComplete() {
            }

            public void onError(Exception e) {
                errors.add(e);
                failed.countDown();
            }
        });

        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertTrue(errors.getFirst().getMessage().contains("500"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void mergerFoldsStreamedChunks() throws Exception {
        // Merge rules this data checks: role, reasoning and content pieces of choice 0 concatenate
        // across chunks ("Th" + "ink", "Hel" + "lo"). A tool call entry with an id starts a new
        // call, and an entry without one appends its arguments to the previous call. Choice 1
        // stays separate by index. The model comes from the first chunk, and the finish reason and
        // usage from the last.
        enqueueStream(
                "{\"id\":\"m\",\"model\":\"deepseek-reasoner\",\"choices\":[{\"index\":0,\"delta\":{\"role\":\"assistant\",\"reasoning_content\":\"Th\"}}]}",
                "{\"id\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"reasoning_content\":\"ink\"}},{\"index\":1,\"delta\":{\"content\":\"X\"}}]}",
                "{\"id\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hel\"}}],\"usage\":{\"total_tokens\":1}}",
                "{\"id\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"lo\",\"tool_calls\":[{\"id\":\"t1\",\"type\":\"function\",\"function\":{\"name\":\"f\",\"arguments\":\"{\\\"a\\\":\"}},{\"function\":{\"arguments\":\"1}\"}}]}}]}",
                "{\"id\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"tool_calls\":[{\"id\":\"t2\",\"function\":{\"arguments\":\"{\"}},{\"function\":{\"arguments\":\"}\"}}]},\"finish_reason\":\"tool_calls\"}],\"usage\":{\"total_tokens\":9}}");

        ChatResponse merged = ChatResponseMerger.merge(deepSeek.chatCompletionStream(request(user("Hello"))));

        assertEquals("m", merged.getId());
        assertEquals("deepseek-reasoner", merged.getModel());
        // Choices are grouped by index, so the index 1 delta in chunk two yields a second choice.
        assertEquals(2, merged.getChoices().size());
        Choice first = merged.getChoices().getFirst();
        assertEquals("assistant", first.getMessage().getRole());
        assertEquals("Think", first.getMessage().getReasoningContent());
        assertEquals("Hello", first.getMessage().getContent());
        assertEquals("tool_calls", first.getFinishReason());
        List<Choice.Message.ToolCall> calls = first.getMessage().getToolCalls();
        // There are two calls, t1 and t2, not four, because the entries without an id were folded
        // into the call before them.
        assertEquals(2, calls.size());
        assertEquals("f", calls.getFirst().getFunction().getName());
        assertEquals("{\"a\":1}", calls.getFirst().getFunction().getArguments());
        assertEquals("{}", calls.get(1).getFunction().getArguments());
        assertEquals("X", merged.getChoices().get(1).getMessage().getContent());
        assertEquals(9, merged.getUsage().getTotalTokens());

        // null and an empty list both give an empty ChatResponse instead of throwing; Lombok's
        // equals compares every field, and all of them are null here.
        assertEquals(new ChatResponse(), ChatResponseMerger.merge(null));
        assertEquals(new ChatResponse(), ChatResponseMerger.merge(List.of()));
    }
}
