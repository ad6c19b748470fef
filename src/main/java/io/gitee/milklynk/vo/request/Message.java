package io.gitee.milklynk.vo.request;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message of the conversation sent in ChatRequest.messages.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    /**
     * Fields left null are not written to the request JSON; the test expects a plain message to
     * carry only role and content.
     */
    @JSONField(name = "role")
    private String role;
    @JSONField(name = "content")
    private String content;
    /**
     * When true, the model continues this assistant message instead of starting a new one.
     */
    @JSONField(name = "prefix")
    private Boolean prefix;
}
