/*
 * Maps one entry of a reply's choices array, for whole replies and for streamed chunks alike. The
 * nested Message reads either a full message or a streamed delta. Because it extends the request
 * Message, a reply can be put back into the next request.
 */
package io.gitee.milklynk.vo.response;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
public class Choice {
    @JSONField(name = "index")
    private Integer index;
    /**
     * Streamed chunks carry the message under "delta".
     */
    @JSONField(name = "message", alternateNames = {"delta"})
    private Message message;
    @JSONField(name = "finish_reason")
    private String finishReason;

    /**
     * A reply message; it can be put back into ChatRequest.messages for the next turn.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Message extends io.gitee.milklynk.vo.request.Message {
        /**
         * Per DeepSeekTest, a reply message sent back in a request keeps reasoning_content only
         * when prefix is true; otherwise it is sent with just role and content, and tool_calls are
         * left out.
         */
        @JSONField(name = "reasoning_content")
        private String reasoningContent;
        @JSONField(name = "tool_calls")
        private List<ToolCall> toolCalls;

        @Data
        public static class ToolCall {
            @JSONField(name = "id")
            private String id;
            @JSONField(name = "type")
            private String type;
            @JSONField(name = "function")
            private Function function;

            @Data
            public static class Function {
                @JSONField(name = "name")
                private String name;
                /**
                 * Holds JSON text as a string. In a stream it arrives in fragments that merging
                 * concatenates, so "{\"a\":" and "1}" become "{\"a\":1}".
                 */
                @JSONField(name = "arguments")
                private String arguments;
            }
        }
    }
}
