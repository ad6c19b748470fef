package io.gitee.milklynk.vo.response;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

import lombok.Data;

/**
 * A whole reply of the chat completions endpoint, or one chunk of a streamed reply.
 */
@Data
public class ChatResponse {
    @JSONField(name = "id")
    private String id;
    @JSONField(name = "object")
    private String object;
    @JSONField(name = "created")
    private Long created;
    @JSONField(name = "model")
    private String model;
    @JSONField(name = "system_fingerprint")
    private String systemFingerprint;
    /**
     * A streamed chunk may hold several choices; the merger keeps them apart by index, giving two
     * choices in its test.
     */
    @JSONField(name = "choices")
    private List<Choice> choices;
    /**
     * Null on most streamed chunks. After merging, the last usage seen wins: 9 in the merger test,
     * not 1 + 9.
     */
    @JSONField(name = "usage")
    private Usage usage;
}
