// A plain stand-in for the DeepSeek chat completions server, for running the library here.
// It is not a language model: each reply is computed from the request.
// Run: java -cp "$(cat target/classpath.txt)" stubs/DeepSeekStub.java [port]

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class DeepSeekStub {

    private static final Set<String> MODELS = Set.of("deepseek-chat", "deepseek-reasoner");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/chat/completions", DeepSeekStub::handle);
        server.start();
        System.out.println("DeepSeek stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("Only POST is served"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank bearer key is accepted here, whereas the DeepSeek service answers 401
            // for a key it does not recognize.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, error("Authentication fails: no API key given"));
                return;
            }
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String model = request.getString("model");
            JSONArray messages = request.getJSONArray("messages");
            if (messages == null || messages.isEmpty() || !MODELS.contains(model)) {
                send(exchange, 400, error("messages must not be empty and model must be one of " + MODELS));
                return;
            }
            reply(exchange, request, model, messages);
        }
    }

    private static void reply(HttpExchange exchange, JSONObject request, String model, JSONArray messages) throws IOException {
        String question = "";
        int promptTokens = 0;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String content = Objects.toString(message.getString("content"), "");
            promptTokens += words(content);
            if ("user".equals(message.getString("role"))) {
                question = content;
            }
        }

        String reasoning = "deepseek-reasoner".equals(model) ? "The user wrote " + words(question) + " words." : null;
        JSONArray tools = request.getJSONArray("tools");
        boolean callTool = tools != null && !tools.isEmpty() && !"none".equals(request.get("tool_choice"));
        String content = callTool ? null : "You said: " + question;
        // The first declared tool is always called and any tool_choice other than "none" is
        // ignored, whereas with the DeepSeek service the model decides whether to call a tool and
        // which one.
        String toolName = callTool ? tools.getJSONObject(0).getJSONObject("function").getString("name") : null;
        String arguments = callTool ? JSONObject.of("text", question).toJSONString() : null;
        String finishReason = callTool ? "tool_calls" : "stop";

        String id = UUID.randomUUID().toString();
        String callId = "call_" + id;
        int reasoningTokens = words(reasoning);
        int completionTokens = reasoningTokens + words(content) + words(arguments);
        // The token counts here are counts of words split by white space, and cache hits are fixed
        // at zero; the DeepSeek service counts model tokens and reports actual cache hits.
        JSONObject usage = JSONObject.of("prompt_tokens", promptTokens, "completion_tokens", completionTokens,
                "total_tokens", promptTokens + completionTokens, "prompt_cache_hit_tokens", 0,
                "prompt_cache_miss_tokens", promptTokens)
                .fluentPut("completion_tokens_details", JSONObject.of("reasoning_tokens", reasoningTokens));

        if (!request.getBooleanValue("stream")) {
            JSONObject message = JSONObject.of("role", "assistant", "content", content, "reasoning_content", reasoning);
            if (callTool) {
                message.put("tool_calls", List.of(toolCall(callId, toolName, arguments)));
            }
            send(exchange, 200, response(id, model, "chat.completion", choice("message", message, finishReason), usage));
            return;
        }

        List<JSONObject> deltas = new ArrayList<>();
        deltas.add(JSONObject.of("role", "assistant"));
        for (String word : pieces(reasoning)) {
            deltas.add(JSONObject.of("reasoning_content", word));
        }
        for (String word : pieces(content)) {
            deltas.add(JSONObject.of("content", word));
        }
        if (callTool) {
            int half = arguments.length() / 2;
            deltas.add(JSONObject.of("tool_calls", List.of(toolCall(callId, toolName, arguments.substring(0, half)))));
            deltas.add(JSONObject.of("tool_calls", List.of(JSONObject.of("id", callId,
                    "function", JSONObject.of("arguments", arguments.substring(half))))));
        }

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (JSONObject delta : deltas) {
            event(out, response(id, model, "chat.completion.chunk", choice("delta", delta, null), null).toJSONString());
        }
        event(out, response(id, model, "chat.completion.chunk", choice("delta", new JSONObject(), finishReason), null).toJSONString());
        JSONObject streamOptions = request.getJSONObject("stream_options");
        if (streamOptions != null && streamOptions.getBooleanValue("include_usage")) {
            event(out, response(id, model, "chat.completion.chunk", new JSONArray(), usage).toJSONString());
        }
        event(out, "[DONE]");
    }

    private static JSONObject toolCall(String id, String name, String arguments) {
        return JSONObject.of("id", id, "type", "function", "function", JSONObject.of("name", name, "arguments", arguments));
    }

    private static JSONArray choice(String key, JSONObject message, String finishReason) {
        return JSONArray.of(JSONObject.of("index", 0, key, message, "finish_reason", finishReason));
    }

    private static JSONObject response(String id, String model, String object, JSONArray choices, JSONObject usage) {
        return JSONObject.of("id", id, "object", object, "created", System.currentTimeMillis() / 1000,
                "model", model, "choices", choices).fluentPut("usage", usage);
    }

    /**
     * Splits text before each run of white space, so the pieces joined give the text back.
     */
    private static List<String> pieces(String text) {
        return text == null ? List.of() : List.of(text.split("(?=\\s)"));
    }

    private static int words(String text) {
        return text == null || text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static JSONObject error(String message) {
        return JSONObject.of("error", JSONObject.of("message", message));
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
