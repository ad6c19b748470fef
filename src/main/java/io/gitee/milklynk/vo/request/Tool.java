package io.gitee.milklynk.vo.request;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * A tool the model may call, sent in ChatRequest.tools.
 */
@AllArgsConstructor
@Data
@Builder
public class Tool {
    /**
     * Entries of ChatRequest.tools; type names what the object under "function" describes.
     */
    @JSONField(name = "type")
    private String type;
    @JSONField(name = "function")
    private Function function;

    @AllArgsConstructor
    @Data
    @Builder
    public static class Function {
        @JSONField(name = "name")
        private String name;
        @JSONField(name = "description")
        private String description;
        /**
         * The JSON schema of the function's arguments.
         */
        @JSONField(name = "parameters")
        private Object parameters;
    }
}
