/*
 * Holds one chat completions request, created through the Lombok builder; the nested StreamOptions
 * and ResponseFormat types supply the stream_options and response_format objects.
 */
package io.gitee.milklynk.vo.request;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/*
   Request body for the chat completions endpoint; fields map to the JSON keys named in @JSONField.
*/

@Data
@Builder
public class ChatRequest {
    @JSONField(name = "model")
    private String model;
    @JSONField(name = "messages")
    private List<Message> messages;
    /**
     * Primitive boolean, so it is false when the builder never sets it, unlike the nullable
     * wrapper fields.
     */
    @JSONField(name = "stream")
    private boolean stream;
    @JSONField(name = "stream_options")
    private StreamOptions streamOptions;
    /**
     * Wrapper types stay null when unset, and fastjson2 by default leaves null fields out of the
     * JSON.
     */
    @JSONField(name = "temperature")
    private Float temperature;
    @JSONField(name = "top_p")
    private Float topP;
    @JSONField(name = "max_tokens")
    private Integer maxTokens;
    @JSONField(name = "frequency_penalty")
    private Float frequencyPenalty;
    @JSONField(name = "presence_penalty")
    private Float presencePenalty;
    @JSONField(name = "response_format")
    private ResponseFormat responseFormat;
    @JSONField(name = "stop")
    private List<String> stop;
    @JSONField(name = "tools")
    private List<Tool> tools;
    /**
     * Declared as Object, so whatever value is set, string or nested object, is serialized as
     * given.
     */
    @JSONField(name = "tool_choice")
    private Object toolChoice;
    @JSONField(name = "logprobs")
    private Boolean logprobs;
    @JSONField(name = "top_logprobs")
    private Integer topLogprobs;


    /**
     * The all-args constructor sits beside the builder so these one-field objects can also be
     * created directly.
     */
    @AllArgsConstructor
    @Data
    @Builder
    public static class StreamOptions {
        @JSONField(name = "include_usage")
        private Boolean includeUsage;
    }

    @AllArgsConstructor
    @Data
    @Builder
    public static class ResponseFormat {
        private String type;
    }
}
